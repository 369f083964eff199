/*
 * Turns a failed sign-in into something the user sees. resolveConnectionFailure either starts Play
 * services' own resolution, whose outcome returns to the activity under requestCode, or falls back
 * to a dialog. showActivityResultError picks one of two string resources from an activity result
 * code. Both build their fallback dialogs through makeSimpleDialog.
 */
package com.valvirio.kenja.achievement;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.valvirio.kenja.Debug;

/**
 * Sign-in helpers for AchevementUtil.
 */
public class BaseGameUtils {

    /** Result code of a sign-in that failed, as Play Games returns it. */
    static final int RESULT_SIGN_IN_FAILED = 10002;

    /**
     * Starts the result's resolution for requestCode and returns true. Without a resolution it
     * shows Play services' error dialog for the code, or fallbackMessage where there is none, and
     * returns false.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
            ConnectionResult result, int requestCode, String fallbackMessage) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                // The resolution is gone; try connecting again.
                Debug.logError(e.toString());
                client.connect();
                return false;
            }
        }
        // Play services gives null for error codes it has no dialog for, which is when the
        // fallback text is used.
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, result.getErrorCode(), requestCode, null);
        if (dialog == null) {
            dialog = makeSimpleDialog(activity, fallbackMessage);
        }
        dialog.show();
        return false;
    }

    /**
     * Shows why a sign-in activity did not succeed: failureId's text for a failed sign-in,
     * otherErrorId's for any other result.
     */
    public static void showActivityResultError(Activity activity, int requestCode, int resultCode,
            int failureId, int otherErrorId) {
        // Written through logError, so it is logged even with debug logging off.
        Debug.logError("showActivityResultError:" + requestCode + ":" + resultCode);
        // For example, resultCode 10002 shows failureId's text, while RESULT_CANCELED (0) or any
        // other code shows otherErrorId's.
        int messageId = (resultCode == RESULT_SIGN_IN_FAILED) ? failureId : otherErrorId;
        makeSimpleDialog(activity, activity.getString(messageId)).show();
    }

    private static Dialog makeSimpleDialog(Activity activity, String text) {
        // With a null listener, the OK button only closes the dialog.
        return new AlertDialog.Builder(activity).setMessage(text)
                .setNeutralButton(android.R.string.ok, null).create();
    }
}
