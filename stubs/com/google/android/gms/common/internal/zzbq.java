// Stand-in for Google Play services' internal precondition helper (not served here): the member
// that zzv calls.
package com.google.android.gms.common.internal;

public final class zzbq
{
    public static <T> T checkNotNull(T reference, Object errorMessage)
    {
        if (reference == null)
        {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
}
