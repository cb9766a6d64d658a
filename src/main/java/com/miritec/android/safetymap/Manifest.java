/*
 * Holds one permission-name string constant in a nested permission class.
 */
package com.miritec.android.safetymap;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.belroria.android.g.permission.C2D_MESSAGE";
    }
}
