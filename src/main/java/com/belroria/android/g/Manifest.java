package com.belroria.android.g;

/**
 * Wrapper class for the application manifest.
 */
public final class Manifest {
    /**
     * The same permission string also appears in the other Manifest class; change both together.
     */
    public static final class permission {
        /**
         * The permission used for C2DM communications.
         */
        public static final String C2D_MESSAGE = "com.belroria.android.g.permission.C2D_MESSAGE";
    }
}
