/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package com.valvirio.android_googleplay.IF.resources;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.valvirio.android_googleplay.IF.permission.C2D_MESSAGE";
    }
}
