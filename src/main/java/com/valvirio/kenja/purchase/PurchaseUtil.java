/*
 * Wraps an in-app billing helper in a single shared instance whose static methods forward to it.
 * CreateHelper must run first: it builds the instance and helper, and starts an asynchronous setup
 * whose outcome lands in two flags. StartPurchaseInApp or StartPurchaseSubscription then launch a
 * purchase flow whose listener records the result. The inventory query and consume calls work the
 * same way, storing their outcome in shared fields. Callers learn results by polling getters such
 * as GetBillingCode, GetRequestCode, GetPurchase and GetSignature rather than through callbacks.
 */
package com.valvirio.kenja.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.RemoteException;

import com.example.util.IabHelper;
import com.example.util.IabResult;
import com.example.util.Inventory;
import com.example.util.Purchase;
import com.valvirio.kenja.Debug;
import com.valvirio.kenja.IUtilityInterface;
import com.valvirio.kenja.NativeActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseUtil implements IUtilityInterface {
	static final String TAG = "PurchaseUtil";
	/**
	 * Set by CreateHelper and cleared by dispose; every static accessor dereferences it without a
	 * null check, so CreateHelper must have run first.
	 */
	private static PurchaseUtil gPurchase = null;		//Singleton instance.
	/**
	 * Codes used in this class: 0 idle, 1 purchasing, 2 purchased, 3 consuming, 4 consumed, 5
	 * consume error, 6 querying, 7 query succeeded, 8 query failed.
	 */
	private int mBillingState;							//Billing state.
	/**
	 * Holds -1 while a purchase is pending or after a full reset, 1 when setup had failed,
	 * otherwise the last purchase-flow response code.
	 */
	private int mRequestCode;							//Request code.
	private String mPurchase;							//Purchase description.
	private String mSignature;							//Purchase signature.
	private String mProductId;							//Product id.
	private IabHelper mHelper;							//Helper class for billing.
	/**
	 * Set from the setup callback once setup has finished, whether it succeeded or not;
	 * mHelperError tells which.
	 */
	boolean mIsCreatedHelper;							//Created helper ?
	boolean mHelperError;								//Helper error ?
	private Activity mCurrentActivity;					//Current activity.
	private PURCHASE_TYPE mItemType;					//Product type.
	/**
	 * Used both to launch either flow and, in requestAction, to pick out the matching activity
	 * result.
	 */
	public static final int CONSUMABLE_ITEM_REQUEST_CODE = 10001;		//Request code for the purchase flow.
	private enum PURCHASE_TYPE {
		E_PURCHASE_INAPP,								//In-app item.
		E_PURCHASE_SUBS,								//Subscription item.
	}

	//Purchase finished listener.
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener 
	= new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished( IabResult result, Purchase info ) {
			// State is set to 2 first and the raw response kept; on failure the state drops back
			// to 0 and the purchase fields keep their previous values.
			Debug.log( "OnIabPurchaseFinishedListener :" + result.getResponse() );
			mBillingState	= 2;		// Purchased.
			mRequestCode	= result.getResponse();
			if ( result.isFailure() ) {
				mBillingState	= 0;	// None of action.
				Debug.logError( "error." + mRequestCode );
				// The listed codes, and 99, pass through unchanged; any other failure code, e.g.
				// 2, collapses to 1, the same value as a user cancel.
				switch( mRequestCode ) {
				case 1:		// User canceled
				case 3:		// Billing API version is not supported for the type requested
				case 4:		// Requested product is not available for purchase
				case 5:		// Invalid arguments provided to the API
				case 6:		// Fatal error during the API action
				case 7:		// Failure to purchase since item is already owned
				case 8:		// Failure to consume since item is not owned
				case 99:
					break;
				default:	// Unknown
					mRequestCode	= 1;
					break;
				}
				return;
			}
			// mProductId is not touched here; it still holds the id passed to StartPurchaseInline.
			mPurchase	= info.getOriginalJson();
			mSignature	= info.getSignature();
			Debug.log( "OnIabPurchaseFinishedListener:" + mRequestCode );
			Debug.log( mPurchase );
			Debug.log( mSignature );
		}
	};
	
	//Consume finished listener.
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// The purchase argument is never read, so ConsumeAsyncInline can call this directly
			// with null for subscriptions.
			if ( result.isSuccess() ) {
				Debug.log( "onConsumeFinished:Success" );
				mBillingState	= 4;	// Consumed.
			} else {
				Debug.logError( "onConsumeFinished(" + result.getResponse() + "):" + result.getMessage() );
				mBillingState	= 5;	// Consume error.
			}
		}
	};
	
	//Query finished listener.
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener 
		= new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished( IabResult result, Inventory inventory ) {
			// Runs once; the break skips the success branch, leaving mLastInventory null as
			// CheckSubscriptionStateAsyncInline set it.
			do {
				if ( result.isFailure() ) {
				    mBillingState	= 8;	// Query error.
				    Debug.logError( "error.onQueryInventoryFinished:" + result.getResponse() );
					break;
				}
				mBillingState	= 7;	// Succeed to query inventory.
				// The subscription getters read this inventory; until a query succeeds it stays
				// null and they return empty arrays.
				mLastInventory	= inventory;							// ここでinventoryを保持する
				Debug.log( "success.onQueryInventoryFinished" );
			} while (false);
		}
	};
	private Inventory mLastInventory;
	
	//ユーティリティクラスを作る
	private PurchaseUtil( Activity activity ) {
		// Reset(true) gives every state field its starting value before the activity is stored.
		this.Reset( true );
		this.mCurrentActivity = ( new WeakReference<Activity>( activity ) ).get();
	}
	
	public static boolean AlreadyOwnedInfo() {
		return gPurchase.AlreadyOwnedInfoInline();
	}

	public static void CheckSubscriptionStateAsync() {
		gPurchase.CheckSubscriptionStateAsyncInline();
	}

	public static void ConsumeAsync() {
		gPurchase.ConsumeAsyncInline();
	}

	//Create helper
	public static void CreateHelper( String base64 ) {
		// The first call builds the instance around NativeActivity's current instance and
		// registers it; later calls reuse it and only rebuild the helper.
		if ( gPurchase == null) {
			NativeActivity activity = NativeActivity.getInstances();
			gPurchase	= new PurchaseUtil( activity );
			NativeActivity.addUtilityClass( gPurchase );
		}
		gPurchase.CreateHelperInline( base64 );
	}

	//SKUデータリストを作って買い物に備える
	public static void CreateSkuValueList(String skuListJson) {
		gPurchase.CreateSkuValueListInline(skuListJson);
	}

	//Get currency code of the sku.
	public static String GetPriceCurrencyCode(String sku) {
		// The three price getters go straight to mHelper, so they need CreateHelper to have run
		// and dispose not to have cleared it.
		return gPurchase.mHelper.GetPriceCurrencyCode(sku);
	}

	//Get price of the sku in micros.
	public static String GetPriceMicro(String sku) {
		return gPurchase.mHelper.GetSkuItemValueMicro(sku);
	}

	//Get price of the sku.
	public static String GetSkuValue(String sku) {
		return gPurchase.mHelper.GetSkuItemValue(sku);
	}
	
	//過去に購入して未消費のアイテムがあるか調べる
	public boolean AlreadyOwnedInfoInline() {
		String packageName	= mCurrentActivity.getPackageName();
		Debug.log( "already_owned_info[" + packageName + "]" );

		// The loop never repeats: every path ends in a break, which returns false, or in the
		// return true.
		do {
			if ( packageName == null ) {
				break;
			}
	
			// The restore data is fetched first so that the receipt read below reads it for the
			// same package.
			mHelper.getRestoreData( packageName );
			// Get Receipt data from restore data.
			String[] receiptData = mHelper.getReceiptData( packageName );
			if ( receiptData == null ) {
				break;
			}
			if ( receiptData.length <= 0 ) {
				break;
			}
			Debug.log( "length." + receiptData.length );
			// Element 0 is treated as the purchase JSON and element 1 as the signature, as in
			// restore(); both stay stored even when the empty checks below return false.
			mPurchase	= receiptData[ 0 ];
			mSignature	= receiptData[ 1 ];
			Debug.log( "purchase :" + mPurchase );
			Debug.log( "signature:" + mSignature );

			if ( mPurchase.isEmpty() ) {
				break;
			}
			if ( mSignature.isEmpty() ) {
				break;
			}

			return true;				// 既に購入済のアイテムがある
		} while ( true );
		
		// 購入済のアイテムはない
		return false;
	}

	//サブスクリプションの状況をできるだけ最新にする
	public void CheckSubscriptionStateAsyncInline() {
		// Clearing the old inventory before the query keeps HasInventory false until the listener
		// reports success.
		mBillingState	= 6;	// Query.
		mLastInventory	= null;
		mHelper.queryInventoryAsync( mGotInventoryListener );
	}

	//Do consume.
	public boolean Consume() {
		do {
			// If no purchase token is found for mProductId, the loop breaks and the method returns
			// true with the state still at 3.
			mBillingState	= 3;	// Consuming.

			String purchaseTokens = mHelper.getPurchaseTokens(
				mCurrentActivity.getPackageName(), mProductId );
			if ( purchaseTokens == null ) {
				break;
			}

			try {
				// Consume this items with purchase tokens.
				mHelper.consume( mCurrentActivity.getPackageName(), purchaseTokens );
				mBillingState	= 4;	// Consumed.
			} catch (RemoteException e) {
				mBillingState	= 5;	// Consume error.
				Debug.logError( "Purchase.Consume:" + e.toString() );
				return false;
			}

		} while( false );
		
		return true;
	}

	//Do consume async.
	public boolean ConsumeAsyncInline() {
		do {
			mBillingState	= 3;	// Consuming.
			try {
				Purchase info;
				// In-app items are consumed asynchronously from the stored JSON and signature.
				// Subscriptions are not consumed; the listener is called directly with response 0,
				// which IabResult counts as success, so the state becomes 4 at once.
				if ( mItemType == PURCHASE_TYPE.E_PURCHASE_INAPP ) {
					info = new Purchase( "inapp", mPurchase, mSignature );
					mHelper.consumeAsync( info, mConsumeFinishedListener );
					return true;
				}

				// For subscription.
				mConsumeFinishedListener.onConsumeFinished( null, new IabResult( 0, null ) );
			} catch ( JSONException e ) {
				// The Purchase constructor parses mPurchase, so an empty or malformed JSON string
				// ends here with the state left at 3.
				Debug.logError( "Purchase.Consume:" + e.toString() );
				return false;
			}
		} while( false );
		
		return true;
	}

	//ヘルパークラスを作って使えるようにする
	public void CreateHelperInline( String base64 ) {
		do {
			Debug.log( "CreateHelper:" + base64 );
			// Disposing and fully resetting first means a repeated CreateHelper discards earlier
			// purchase data, inventory and both flags.
			this.DisposeHelper();
			this.Reset( true );

			mHelper	= new IabHelper( mCurrentActivity, base64 );
			mHelper.enableDebugLogging( false );

			// セットアップをする
			mHelper.startSetup( new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					do {
						// You don't succeed to set up.
						if ( !result.isSuccess() ) {
							Debug.logError( "error.in-appBilling([" + result.getResponse() + "]:[" + result.getMessage() + "]" );
							mHelperError	= true;
							break;
						}
						// Successfully set up.
						Debug.log( "succes.in-appBilling" );
						mHelperError	= false;
						break;
					} while ( true );
					// Set after the error flag on both paths, so by the time it is true the
					// callback has already written mHelperError.
					mIsCreatedHelper = true;
				}
			});
		} while ( false );
	}
	
	//SKUデータリストを作って買い物に備える
	public void CreateSkuValueListInline(String skuListJson) {
		Debug.log( "CreateSkuValueListInline" );
		// For example, "gold,silver" becomes {"gold", "silver"}; entries are not trimmed, so
		// spaces around commas stay part of each sku.
		String[] skuArray = skuListJson.split(",");
		mHelper.CreateSkuValueList(skuArray, mCurrentActivity.getPackageName());
	}

	//Start in-app purchase.
	public static void StartPurchaseInApp( String productId ) {
		gPurchase.StartPurchaseInline( productId, PURCHASE_TYPE.E_PURCHASE_INAPP );
	}

	//Start subscription purchase.
	public static void StartPurchaseSubscription( String productId ) {
		gPurchase.StartPurchaseInline( productId, PURCHASE_TYPE.E_PURCHASE_SUBS );
	}

	//Start purchase.
	private void StartPurchaseInline( String productId, PURCHASE_TYPE type ) {
		do {
			// Now you don't use Helper.
			if ( mHelperError ) {
				mRequestCode	= 1;		// Billing error.
				break;
			}
			mProductId	= productId;
			mItemType	= type;
			mBillingState	= 1;	// Purchasing.
			// -1 marks the outcome as pending until the purchase listener overwrites it.
			mRequestCode	= -1;
			Debug.log( "startPurchase :" + productId );

			// 購入フローを起動する
			if ( type == PURCHASE_TYPE.E_PURCHASE_INAPP ) {
				// Both flows share the request code and listener; the mItemType recorded above
				// later decides whether ConsumeAsyncInline really consumes.
				mHelper.launchPurchaseFlow( mCurrentActivity, productId, CONSUMABLE_ITEM_REQUEST_CODE, mPurchaseFinishedListener );
			} else {
				mHelper.launchSubscriptionPurchaseFlow( mCurrentActivity, productId, CONSUMABLE_ITEM_REQUEST_CODE, mPurchaseFinishedListener );
			}
		} while ( false );
	}

	//Is created helper?
	public static boolean IsCreatedPurchaseHelper() {
		return gPurchase.mIsCreatedHelper;
	}

	//Get purchase description.
	public static String GetPurchase() {
		return gPurchase.mPurchase;
	}

	//Get product id of the purchase.
	public static String GetPurchaseProductId() {
		return gPurchase.GetPurchaseProductIdInline();
	}

	//Get product id from the purchase description.
	public String GetPurchaseProductIdInline() {
		String productId = "";
		try {
			// Returns "" when mPurchase is not valid JSON or lacks productId, e.g. after Reset,
			// which leaves mPurchase as "".
			productId = new JSONObject( mPurchase ).getString( "productId" );
		} catch ( JSONException e ) {
		}
		return productId;
	}

	//Get purchase signature.
	public static String GetSignature() {
		return gPurchase.mSignature;
	}

	//Get latest request code.
	public static int GetRequestCode() {
		return gPurchase.mRequestCode;
	}

	//Get purchase state.
	public static int GetBillingCode() {
		return gPurchase.mBillingState;
	}

	//Check helper error,
	public static boolean IsPurchaseHelperError() {
		return gPurchase.mHelperError;
	}

	//Is subscription supported ?
	public boolean IsSubscriptionsSupported(){
		return mHelper.subscriptionsSupported(); 
	}
	
	//ストアから情報をゲットしているか
	public boolean HasInventory() {
		return (mLastInventory != null);
	}
	
	//サブスクリプションの購入状況から購入してるアイテムのproductIdを取得する
	public static String[] GetSubscriptionProductIds() {
		return gPurchase.GetSubscriptionProductIdsInline();
	}
	public String[] GetSubscriptionProductIdsInline() {
		List<String> FilteredPrchaseItems = new ArrayList<String>();
		do {
			// The three subscription getters share this guard: without subscription support or a
			// successful query they return an empty array.
			if ( !IsSubscriptionsSupported() ) {
				break;
			}
			// ストアからinventoryを取得してるか
			if ( !HasInventory() ) {
				break;
			}
			// Each sku owned under type "subs" is looked up in the same inventory, and output
			// order follows getAllOwnedSkus.
			for ( String item : mLastInventory.getAllOwnedSkus( "subs" ) ) {
				Purchase purtemp = mLastInventory.getPurchase( item );
				FilteredPrchaseItems.add( purtemp.getSku() );
			}
		} while( false );

		return FilteredPrchaseItems.toArray( new String[ FilteredPrchaseItems.size() ] );
	}

	//サブスクリプションの購入状況からpurchaseを取得する
	public static String[] GetSubscriptionPurchases()
	{
		return gPurchase.GetSubscriptionPurchasesInline();
	}
	public String[] GetSubscriptionPurchasesInline() {
		List<String> FilteredPrchaseItems = new ArrayList<String>();
		do {
			if ( !IsSubscriptionsSupported() ) {
				break;
			}
			// ストアからinventoryを取得してるか
			if ( !HasInventory() ) {
				break;
			}
			for ( String item : mLastInventory.getAllOwnedSkus( "subs" ) ) {
				Purchase purtemp = mLastInventory.getPurchase( item );
				FilteredPrchaseItems.add( purtemp.getOriginalJson() );
			}
		} while( false );

		return FilteredPrchaseItems.toArray( new String[ FilteredPrchaseItems.size() ] );
	}

	//サブスクリプションの購入状況からsignatureを取得する
	public static String[] GetSubscriptionSignatures() {
		return gPurchase.GetSubscriptionSignaturesInline();
	}
	public String[] GetSubscriptionSignaturesInline() {
		List<String> FilteredPrchaseItems = new ArrayList<String>();
		do {
			if ( !IsSubscriptionsSupported() ) {
				break;
			}
			// ストアからinventoryを取得してるか
			if ( !HasInventory() ) {
				break;
			}
			for ( String item : mLastInventory.getAllOwnedSkus( "subs" ) ) {
				Purchase purtemp = mLastInventory.getPurchase( item );
				FilteredPrchaseItems.add( purtemp.getSignature() );
			}
		} while( false );

		return FilteredPrchaseItems.toArray( new String[ FilteredPrchaseItems.size() ] );
	}

	//購入情報を得るためにrestore処理を行う
	boolean restore()
	{
		// Restore transaction.
		Debug.log( "restore" );

		// As in AlreadyOwnedInfoInline, the restore data must be fetched before the receipt data
		// is read.
		mHelper.getRestoreData( mCurrentActivity.getPackageName() );

		// Get Receipt data from restore data.
		String[] RecipetItems = mHelper.getReceiptData( mCurrentActivity.getPackageName() );

		// No receipt data is treated as nothing to restore and reported as success.
		if ( RecipetItems == null )
		{
			return true;
		}

		mPurchase	= RecipetItems[0];
		mSignature	= RecipetItems[1];
		Debug.log( "purchase :" + mPurchase );
		Debug.log( "signature:" + mSignature );

		// We restore.
		try {
			// After the first receipt is stored, every purchase of the package is consumed; only a
			// RemoteException makes the result false.
			mHelper.consumeAll( mCurrentActivity.getPackageName() );
		} catch (RemoteException e) {
			Debug.logError( "PurchaseUtil.restore:" + e.toString() );
			return false;
		}

		return true;
	}

	//Reset purchase state.
	public static void ResetPurchaseState() {
		gPurchase.Reset( false );
	}

	//Reset purchase state, and all members if isAll.
	public void Reset( boolean isAll ) {
		do {
			// A partial reset clears only the purchase JSON, signature and product id; the state,
			// request code, helper flags and inventory survive.
			if ( !isAll ) {
				break;
			}
			mBillingState	= 0;	// None of action.
			mRequestCode	= -1;
			mIsCreatedHelper= false;
			mHelperError	= false;
			mLastInventory	= null;
		} while( false );
		// Empty strings rather than null let the isEmpty checks in AlreadyOwnedInfoInline run
		// without a null test.
		mPurchase	= "";
		mSignature	= "";
		mProductId	= "";
	}

	//Dispose helper.
	public void DisposeHelper() {
		if ( mHelper != null )	 {
			mHelper.dispose();
		}
		// After this, every method that uses mHelper needs a new CreateHelper first.
		mHelper = null;
	}

	//Dispose all.
	public void dispose() {
		this.DisposeHelper();
		this.Reset( true );
		// Clearing the singleton lets the next CreateHelper build a fresh instance; any other
		// static call before that dereferences null.
		gPurchase		= null;
		mCurrentActivity= null;
	}

	//Set debug log
	public void setEnableDebugLog(boolean enable) {
		if(mHelper != null) {
			mHelper.enableDebugLogging(enable);
		}
	}

	//Procedure listener for purchase returns.
	public boolean requestAction(int requestCode, int resultCode, Intent data) {
		do {
			// Only results carrying CONSUMABLE_ITEM_REQUEST_CODE and arriving while a helper
			// exists are passed to handleActivityResult; anything else returns false.
			if ( requestCode != CONSUMABLE_ITEM_REQUEST_CODE ) {
				break;
			}
			if ( mHelper == null ) {
				break;
			}
			if ( this.mHelper.handleActivityResult( requestCode, resultCode, data ) ) {
				break;
			}
			Debug.logError( "onActivityResult: handle " );
			return true;
		} while ( false );
		return false;
	}

}
