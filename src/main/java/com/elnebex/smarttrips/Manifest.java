package com.elnebex.smarttrips;

/**
 * Holds the custom permission name as a constant so it can be referred to from code.
 */
public final class Manifest {
    public final static class permission {
        /** Permission to receive remote notifications from Google Play Services */
        public static final String C2D_MESSAGE="com.elnebex.smarttrips.permission.C2D_MESSAGE";
    }
}
