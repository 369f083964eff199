// Stand-in for a Google Play services API key (not served here): names the API a client adds.
package com.google.android.gms.common.api;

public final class Api
{
    private final String mName;

    public Api(String name)
    {
        mName = name;
    }

    @Override
    public String toString()
    {
        return mName;
    }
}
