/*
 * Unity player activity that keeps a static reference to its live instance, so static entry points
 * can reach a list of IUtilityInterface helpers registered through addUtilityClass. onCreate
 * creates the list, publishes the instance and checks Google Play services availability; onDestroy
 * disposes every helper and clears both. Activity results are forwarded to each helper, except a
 * failed Play services resolution, which closes the activity instead. Static calls also switch
 * debug logging for Debug and all helpers together, and report whether ad tracking is allowed.
 */
package com.valvirio.kenja;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public class NativeActivity extends UnityPlayerActivity
{
	static final int REQUEST_GOOGLE_PLAY_SERVICES = 9000;
	/**
	 * Copy-on-write list: each loop walks a snapshot, so a helper added during a loop is not
	 * visited in that loop and causes no ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<IUtilityInterface> mUtilityList;
    /**
     * Set in onCreate and cleared in onDestroy; the static methods dereference it, so they rely on
     * being called while an instance exists.
     */
    private static NativeActivity gThisActivity;

    public static
    boolean
    addUtilityClass(IUtilityInterface value)
    {
		// contains uses equals, so registering the same helper twice keeps one entry and still
		// returns true; any Throwable, such as from a null instance, returns false.
		try
		{
            if(!gThisActivity.mUtilityList.contains(value))
            {
			    gThisActivity.mUtilityList.add(value);	
            }

            return true;
		}
		catch(Throwable e)
		{
			Debug.log("AddUtilityClass() :" + e.toString());
		}
		return false;
    }

    public static
    void
    sqexEnableDebugLog(boolean enable)
    {
        Debug.Enable = enable;
        
        // Debug.Enable is set before any instance access, so it changes even when the helpers are
        // not reached.
        if(gThisActivity.mUtilityList != null)
        {
            for(IUtilityInterface utility : gThisActivity.mUtilityList)
            {
                utility.setEnableDebugLog(enable);
            }
        }
    }

    public static
    boolean
    sqexIsAdTrackingEnable()
    {
        boolean result = (0x13 * 0x5) > (0x1001 - 0xD05); // false;
        try
        {
            // True when the user has not limited ad tracking; on any Exception the initial value
            // is returned unchanged.
            result = !AdvertisingIdClient.getAdvertisingIdInfo(gThisActivity).isLimitAdTrackingEnabled();
        }
        catch (Exception e)
        {
            return result;
        }
        return result;
    }

    public static NativeActivity getInstances() { return gThisActivity; }
    
    private
    boolean
    checkGooglePlayServices()
    {
        Debug.log("checkGooglePlayServices");
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int result = apiAvailability.isGooglePlayServicesAvailable(this);
        // A user-resolvable error shows a dialog with request code 9000, whose outcome arrives in
        // onActivityResult; cancelling it, or any unresolvable error, finishes the activity.
        if (result != ConnectionResult.SUCCESS)
        {
            if (apiAvailability.isUserResolvableError(result))
            {
                apiAvailability.getErrorDialog(this, result, REQUEST_GOOGLE_PLAY_SERVICES, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        finish();
                    }
                }).show();
            }
            else
            {
                finish();
            }
            return false; 
        }
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        Debug.log("onActivityResult:" + requestCode + ":" + responseCode);

        switch (requestCode)
        {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                // close when the Play services problem was not resolved
                if(Activity.RESULT_OK != responseCode)
                {
                    // Returning here skips the helpers and super for this result; other request
                    // codes and an OK result reach both.
                    finish();
                    return;
                }
        }
        doActivityResultOfUtility(requestCode, responseCode,intent);
        super.onActivityResult(requestCode, responseCode,intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Debug.log("onResume");
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        Debug.log("onPause");
    }
    
    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);        

                                 String result = "libSqexKenja          : v2.1.0\n";
        result = result + "[need]google.firebase : 11.8.+\n";
        result = result + "[need]play-service-lib: 11.8.+\n";
        result = result + "[need]support-lib     : 26.1.+";
        // Log.d is called directly, so this banner is written regardless of Debug.Enable.
        Log.d("libSqexKenja" , result);

        Debug.log("onCreate");
        // The list must exist before the instance is published on the next line, so
        // addUtilityClass never reaches a null list.
        mUtilityList = new CopyOnWriteArrayList<IUtilityInterface>();

        NativeActivity.gThisActivity = this;

        if(gThisActivity == null)
        {
            Debug.logError("This Null");
        }
        checkGooglePlayServices();
    }

	@Override protected void onDestroy()
	{
        super.onDestroy();
		Debug.log("onDestroy");
		// Helpers are disposed before gThisActivity is cleared, so static calls made during
		// dispose still find the instance.
		disposeUtilityClass();
        gThisActivity = null;
	}

    private
    void
    disposeUtilityClass()
    {
        if(null == mUtilityList)
        return;
        
        for(IUtilityInterface utility : mUtilityList)
        {
            utility.dispose();
        }
        mUtilityList.clear();
        // A null list turns later forwarding and disposal into no-ops through their null checks.
        mUtilityList = null;
    }
	
    private
    void
    doActivityResultOfUtility(int requestCode, int responseCode,Intent intent)
    {
        if(null == mUtilityList)
        return;
        
        for(IUtilityInterface utility : mUtilityList)
        {
            // Every helper receives every request code, so filtering by code is left to each
            // helper's requestAction.
            utility.requestAction(requestCode,responseCode,intent);
        }
    }  
}
