// Stand-in for Google Play services' connection result (not served here): the codes this library
// meets, with an error message and an optional resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class ConnectionResult
{
    /**
     * Only three result codes are defined in this stub, with the same values as in Play services,
     * whose class defines many more, such as SERVICE_VERSION_UPDATE_REQUIRED.
     */
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int mErrorCode;
    private final PendingIntent mResolution;
    private final String mErrorMessage;

    public ConnectionResult(int errorCode, PendingIntent resolution, String errorMessage)
    {
        mErrorCode = errorCode;
        mResolution = resolution;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }

    public String getErrorMessage()
    {
        return mErrorMessage;
    }

    public boolean hasResolution()
    {
        return mErrorCode != SUCCESS && mResolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
    {
        if (hasResolution())
        {
            activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }
}
