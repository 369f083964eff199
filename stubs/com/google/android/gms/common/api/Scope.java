// Stand-in for Google Play services' OAuth scope (not served here): its uri, read through zzaie().
package com.google.android.gms.common.api;

/**
 * Not Parcelable here, unlike Play services' Scope.
 */
public final class Scope
{
    private final String mScopeUri;

    public Scope(String scopeUri)
    {
        mScopeUri = scopeUri;
    }

    public String zzaie()
    {
        return mScopeUri;
    }
}
