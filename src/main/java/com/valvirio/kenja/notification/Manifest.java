/*
 * Holds the name of a custom C2D_MESSAGE permission as a string constant.
 */
package com.valvirio.kenja.notification;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.valvirio.android_googleplay.IF.permission.C2D_MESSAGE";
    }
}
