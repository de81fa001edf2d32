/*
 * Plain serializable holder of one profile's name, credentials, server and port. ProfileManager
 * stores each instance in a file named after getUUIDString and looks it up by that string, while
 * checkProfile gates starting on a server name being present.
 */
package com.dalronex.secure.free.vpn.proxy.unblock.hotspot;

import android.content.Context;

import java.io.Serializable;
import java.util.UUID;

/**
 * One OpenVPN profile. MainActivity fills the user and server from the sign-in before each start.
 */
public class VpnProfile implements Serializable {
    public String mName;
    public String mUsername;
    public String mPassword;
    public String mServerName;
    public String mServerPort;
    public boolean mAntiDPI;
    /**
     * Drawn once per new VpnProfile. Deserialization restores the saved value instead of running
     * this initializer, so a profile keeps its UUID across files and processes.
     */
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name) {
        mName = name;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }

    /**
     * Returns a string resource id: R.string.no_error_found when the profile can be started.
     */
    public int checkProfile(Context context) {
        // Only the server name is checked: a profile with a null port still passes.
        if (mServerName == null || mServerName.isEmpty())
            return R.string.no_server_found;
        return R.string.no_error_found;
    }
}
