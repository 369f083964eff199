/*
 * Declares a public static int A and a static method a whose body is empty.
 */
package com.google.android.gms.common.api;

public class GoogleApiActivitya
{
    public static int A;

    public static void a()
    {
    }
}
