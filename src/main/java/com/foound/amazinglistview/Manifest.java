package com.foound.amazinglistview;

/**
 * Wrapper class for the application manifest.
 */
public final class Manifest {
    /**
     * Holds the permission name only as a string constant, and that string points to the
     * com.belroria.android.g package, not to this one.
     */
    public static final class permission {
        /**
         * The permission used for C2DM communications.
         */
        public static final String C2D_MESSAGE = "com.belroria.android.g.permission.C2D_MESSAGE";
    }
}
