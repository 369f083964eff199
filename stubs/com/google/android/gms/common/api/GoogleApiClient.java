// Stand-in for Google Play services' sign-in client (the sign-in service is not rebuilt): connect()
// answers later on the main looper. Without Play services it fails with SERVICE_MISSING; without a
// Google account on the device it fails with SIGN_IN_REQUIRED, resolved by the account chooser;
// otherwise it connects. disconnect() also drops a connection that has not answered yet.
package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected;

    private GoogleApiClient(Builder builder)
    {
        mContext = builder.mContext;
        mCallbacks = builder.mCallbacks;
        mFailedListener = builder.mFailedListener;
    }

    public void connect()
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                int available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
                if (available != ConnectionResult.SUCCESS)
                {
                    mFailedListener.onConnectionFailed(new ConnectionResult(available, null, "Google Play services is missing"));
                }
                else if (AccountManager.get(mContext).getAccountsByType("com.google").length == 0)
                {
                    Intent chooser = AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null);
                    PendingIntent resolution = PendingIntent.getActivity(mContext, 0, chooser, PendingIntent.FLAG_IMMUTABLE);
                    mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution, "Sign-in required"));
                }
                else
                {
                    mConnected = true;
                    mCallbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect()
    {
        mHandler.removeCallbacksAndMessages(null);
        mConnected = false;
    }

    public boolean isConnected()
    {
        return mConnected;
    }

    public static final class Builder
    {
        private final Context mContext;
        private ConnectionCallbacks mCallbacks;
        private OnConnectionFailedListener mFailedListener;

        public Builder(Context context)
        {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            // This replaces any earlier callbacks, where Play services keeps every one added; the
            // failed listener below behaves the same.
            mCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            mFailedListener = listener;
            return this;
        }

        public Builder addApi(Api api)
        {
            // The API is ignored, where Play services registers it with the client.
            return this;
        }

        public Builder addScope(Scope scope)
        {
            // The scope is ignored too, so no scope is ever requested.
            return this;
        }

        public GoogleApiClient build()
        {
            // There is no check for an added API, where Play services' build() throws without one.
            return new GoogleApiClient(this);
        }
    }
}
