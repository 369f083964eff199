// Stand-in for Google Play services' advertising id client (not served here): it refuses the main
// thread and a device without Play services, as the real one does, and reads the device's
// limit_ad_tracking setting (1 = limited).
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;

public class AdvertisingIdClient
{
    public static Info getAdvertisingIdInfo(Context context) throws IOException
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS)
        {
            // Play services throws GooglePlayServicesNotAvailableException here, not IOException.
            throw new IOException("Google Play services is not available");
        }
        // The flag is read from a secure setting here, where Play services asks its own
        // advertising id service.
        return new Info(Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) == 1);
    }

    public static final class Info
    {
        private final boolean mLimitAdTrackingEnabled;

        Info(boolean limitAdTrackingEnabled)
        {
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public boolean isLimitAdTrackingEnabled()
        {
            return mLimitAdTrackingEnabled;
        }
    }
}
