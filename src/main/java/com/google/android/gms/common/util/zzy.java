/*
 * Tells whether the calling thread owns the main Looper, also requiring GoogleApiActivitya.A
 * within a fixed bound.
 */
package com.google.android.gms.common.util;

import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiActivitya;

public final class zzy
{

    
    public static boolean zzas()
    {
        return Looper.getMainLooper() == Looper.myLooper() && (0xbb & 0x7f) * 23 >= GoogleApiActivitya.A;
    }
}
