/*
 * Holds the fully qualified name of a custom permission as a string constant.
 */
package com.dalronex.secure.free.vpn.proxy.unblock.hotspot;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dalronex.secure.free.vpn.proxy.unblock.hotspot.permission.C2D_MESSAGE";
    }
}
