/*
 * Holds the app's custom message permission name as a single constant.
 */
package com.valvazo.Autowash;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.valvazo.Autowash.permission.C2D_MESSAGE";
    }
}
