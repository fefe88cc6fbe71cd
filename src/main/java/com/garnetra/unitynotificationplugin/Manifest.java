/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.garnetra.unitynotificationplugin;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="com.dornetor.hero101.permission.C2D_MESSAGE"; 
    } 
}
