/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant; the value is the same as in
 * the other Manifest classes.
 */
package com.dornetor.sdk.base;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="com.dornetor.hero101.permission.C2D_MESSAGE"; 
    } 
}
