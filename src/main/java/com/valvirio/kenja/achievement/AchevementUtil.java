/*
 * Wraps a single GoogleApiClient for Play Games achievements behind static methods that native
 * code can call. Initialize must run first: it takes the activity from NativeActivity, registers
 * the instance as a utility class and builds the client, unless manifest meta-data disables it.
 * Every static entry point dereferences the singleton without a null check, so it needs Initialize
 * and must not follow dispose. Sign-in is asynchronous: connect() moves the state to CONNECTING,
 * the callbacks settle it, and a failed connection may open a resolution activity whose result
 * comes back through requestAction.
 */
package com.valvirio.kenja.achievement;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.valvirio.kenja.Debug;
import com.valvirio.kenja.IUtilityInterface;
import com.valvirio.kenja.NativeActivity;

public class AchevementUtil implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, IUtilityInterface {

    /**
     * Request codes for the activities this class starts; requestAction tells its two results
     * apart by these values, so they must stay distinct.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_SHOW_ACHIEVE = 9002;

    /**
     * Sign-in states: SignInInline moves to CONNECTING, onConnected to SIGNIN, and failure,
     * suspension, SignOutInline or a reconnect-required achievements result back to SIGNOUT.
     */
    static final int GAME_SERVICE_SIGNOUT = 0;
    static final int GAME_SERVICE_CONNECTING = 1;
    static final int GAME_SERVICE_SIGNIN = 2;
    private int mGameServiceSigninState;
    /**
     * Set when SignInInline starts a connect, so that onConnectionFailed runs its resolution flow
     * for that attempt.
     */
    private boolean mIsPushSignInButton;
    /**
     * True while a resolution activity is pending; requestAction clears it when the RC_SIGN_IN
     * result arrives.
     */
    private boolean mResolvingConnectionFailure;
    /**
     * True only until the first connection failure, which it lets run resolution even without a
     * SignIn call.
     */
    private boolean mAutoStartSignInFlow;

    private Activity mCurrentActivity;
    /**
     * Single shared instance; null before Initialize and after dispose.
     */
    private static AchevementUtil gInstances = null;
    private GoogleApiClient mGoogleApiClient;
    

    private AchevementUtil(Activity activity){
        mCurrentActivity= activity;
        mAutoStartSignInFlow = true;
        mGameServiceSigninState = GAME_SERVICE_SIGNOUT;
    }

    /**
     * A null client means services were disabled in the manifest, so this reports signed out
     * however the state field stands.
     */
    public static int GetSigninStatus(){
        if(gInstances.mGoogleApiClient == null){
            return GAME_SERVICE_SIGNOUT;
        }
        return gInstances.mGameServiceSigninState;
    }

    /**
     * Later calls do nothing until dispose clears the singleton, and no connection starts here;
     * SignIn has to be called.
     */
    public static void Initialize(){
        if(gInstances == null){
            final Activity activity = NativeActivity.getInstances();
            gInstances = new AchevementUtil(activity);
            NativeActivity.addUtilityClass(gInstances);
            gInstances.setupGoogleServices();
        }
    }
 
    public static boolean IsOKAchievement(){
        return (gInstances.mGoogleApiClient != null  && gInstances.mGoogleApiClient.isConnected());
    }

    public static void ShowAchievements(){
        gInstances.ShowAchievementsInline();
    }

    public static boolean SignIn(){
        return gInstances.SignInInline();
    }

    public static boolean SignOut(){
        return gInstances.SignOutInline();
    }

    public static void UnlockAchievement(String achievementId){
        gInstances.UnlockAchievementInline(achievementId);
    }

    /**
    * マニフェストファイルに定義した、ゲームサービス無効化のフラグを取得する。
    */
    private boolean isDisableAchivement(){
        // With no meta-data block, metaData is null; the exception is caught and logged, and false
        // keeps services enabled, as does a missing key.
        try{
            String pkgName = mCurrentActivity.getPackageName();
            final PackageManager pm = mCurrentActivity.getPackageManager();
            final ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);

            return appInfo.metaData.getBoolean("DisableGooglePlayGameService");
        }catch(Exception e){
            Debug.logError(e.toString());
        }

        return false;
    }

    /**
     * ゲーム実績画面を表示します。
     */
    public void ShowAchievementsInline()
    {
        try
        {
            // When not connected this does nothing, and the caller gets no error.
            if(null != mCurrentActivity &&
               IsOKAchievement())
            {
                Debug.log("ShowAchievemnts");
                mCurrentActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), RC_SHOW_ACHIEVE);
            }
        }
        catch(Exception e)
        {
            Debug.logError(e.toString());
        }
    }

    /**
     * ゲームサービスにログインします。
     */
    public boolean SignInInline() {
        Debug.log("call SignIn()");
        // False when disabled or while a connect or resolution is pending, so repeated taps issue
        // no second connect; true also means only that a connect began.
        if(mGoogleApiClient == null || mGameServiceSigninState == GAME_SERVICE_CONNECTING) return false;
        if(IsOKAchievement())return true;

        mIsPushSignInButton = true;
        mResolvingConnectionFailure = false;
        mGoogleApiClient.connect();
        mGameServiceSigninState = GAME_SERVICE_CONNECTING;
        return true;
    }

    /**
     * ゲームサービスからログアウトします。
     */
    public boolean SignOutInline() {
        Debug.log("call SignOut()");
        if(mGoogleApiClient == null) return false;
        // Sign out is issued only while the client is connected, then the client is disconnected.
        if(mGoogleApiClient.isConnected()) Games.signOut(mGoogleApiClient);
        mGoogleApiClient.disconnect();
        mGameServiceSigninState = GAME_SERVICE_SIGNOUT;
        return true;
    }

    /**
     * 実績のロックを解除します。
     */
    public void UnlockAchievementInline(String achievementId) {
        // An unlock made while disconnected is dropped, not queued for later.
        if(mGoogleApiClient == null)return;
        try
        {
            if(IsOKAchievement())
            {
                Games.Achievements.unlock(mGoogleApiClient, achievementId);
                Debug.log("UnlockAchievement:"+achievementId);
            }
        }
        catch(Exception e)
        {
            Debug.logError("UnlockAchievement Error :"+e.toString());
        }
    }

    /**
     * GoogleApiClient のセットアップ処理です。
     */
    public void setupGoogleServices(){
        // When disabled, mGoogleApiClient stays null, so sign-in, unlock and the status checks all
        // behave as signed out.
        if(isDisableAchivement()){
            Debug.log("isDisableAchivement is true!");
            return;
        }

        mGoogleApiClient = new GoogleApiClient.Builder(mCurrentActivity)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(Games.API).addScope(Games.SCOPE_GAMES)
        .build();
    }
    
    @Override
    public void dispose() {
        // Disconnecting drops a pending connection, whose callbacks would need the activity.
        // Clearing the static lets a later Initialize build a fresh instance.
        if(mGoogleApiClient != null) mGoogleApiClient.disconnect();
        gInstances = null;
        mCurrentActivity = null;
    }

    @Override
    public void setEnableDebugLog(boolean enableFlag) {
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Debug.log("onConnected");
        mGameServiceSigninState = GAME_SERVICE_SIGNIN;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Debug.logError("onConnectionFailed" + connectionResult.getErrorCode() + ":" + connectionResult.getErrorMessage());
        final int other_error = mCurrentActivity.getResources().getIdentifier("signin_other_error", "string", mCurrentActivity.getPackageName());
        // Example: a tap sets CONNECTING, the connect fails, and resolution starts with both flags
        // cleared, so later failures are only logged until requestAction resets them.
        if(mResolvingConnectionFailure){
            // すでに他の場所で解決中の場合は処理しない。
            Debug.logError("Connection Failure");
            return;
        }else if(mAutoStartSignInFlow || mIsPushSignInButton){
            // GoogleApiClient.connect() が呼ばれた場合に処理している。 
            mAutoStartSignInFlow = false;
            mIsPushSignInButton = false;
            if(mGoogleApiClient != null){
                // 接続解決を行う
                mResolvingConnectionFailure = BaseGameUtils.resolveConnectionFailure(
                                                mCurrentActivity,
                                                mGoogleApiClient,
                                                connectionResult,
                                                RC_SIGN_IN,
                                                mCurrentActivity.getString(other_error));
            }
        }
        // A pending resolution leaves the state at CONNECTING, so SignInInline refuses; a
        // successful RC_SIGN_IN result reconnects, and onConnected then sets SIGNIN.
        if(!mResolvingConnectionFailure) {
            mGameServiceSigninState = GAME_SERVICE_SIGNOUT;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Debug.log("onConnectionSuspended");
        mGameServiceSigninState = GAME_SERVICE_SIGNOUT;
    }

    /**
     * シグインインなど別のActivityからの応答を処理します。
     */
    @Override
    public boolean requestAction(int requestCode, int resultCode, Intent intent) {
        // Returns true for the two request codes this class owns and false for any other code, or
        // when services are disabled.
        if(mGoogleApiClient == null) return false;
        if (requestCode == RC_SIGN_IN) { 
            mResolvingConnectionFailure = false;
            mIsPushSignInButton = false;
            if (resultCode == Activity.RESULT_OK) {
                // The state stays CONNECTING here; onConnected or onConnectionFailed settles it.
                mGoogleApiClient.connect();
            } else {
                BaseGameUtils.showActivityResultError(mCurrentActivity,requestCode,resultCode,
                        mCurrentActivity.getResources().getIdentifier("signin_failure", "string", mCurrentActivity.getPackageName()),
                        mCurrentActivity.getResources().getIdentifier("signin_other_error", "string", mCurrentActivity.getPackageName()));
                mGameServiceSigninState = GAME_SERVICE_SIGNOUT;
            }
            return true;
        } else if(requestCode == RC_SHOW_ACHIEVE) {
            // Any other result from the achievements screen leaves the connection and state
            // unchanged.
            if(resultCode == 10001){
                // 再接続が必要な結果が返された場合は切断する。
                mGoogleApiClient.disconnect();
                mGameServiceSigninState = GAME_SERVICE_SIGNOUT;
            }
            return true;
        }
        return false;
    }
}
