/*
 * Exposes the package-scoped C2D_MESSAGE permission name as a compile-time string constant for
 * code to reference.
 */
package com.valvirio.android_googleplay.IF;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.valvirio.android_googleplay.IF.permission.C2D_MESSAGE";
    }
}
