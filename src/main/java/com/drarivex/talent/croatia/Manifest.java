/*
 * Holds the application's C2D_MESSAGE permission name as a string constant.
 */
package com.drarivex.talent.croatia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.drarivex.talent.croatia.permission.C2D_MESSAGE";
    }
}
