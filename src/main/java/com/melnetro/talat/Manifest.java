/*
 * Holds the C2D_MESSAGE permission name as a constant.
 */
package com.melnetro.talat;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.melnetro.talat.permission.C2D_MESSAGE";
    }
}
