// Stand-in for Google Play services' availability check (not served here): Play services counts as
// available when its package is installed on the device.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

public class GoogleApiAvailability
{
    static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance()
    {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context)
    {
        try
        {
            // Only installation is checked here, while Play services also reports an outdated,
            // disabled or invalid package.
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public boolean isUserResolvableError(int errorCode)
    {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    /** Null where the user can't resolve the error, as in Play services. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener)
    {
        if (!isUserResolvableError(errorCode))
        {
            return null;
        }
        // The dialog has no button to install and ignores requestCode, unlike Play services'
        // dialog.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is missing (error " + errorCode + ").")
                .setOnCancelListener(cancelListener)
                .create();
    }
}
