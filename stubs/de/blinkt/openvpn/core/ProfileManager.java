// Stand-in for the OpenVPN library's ProfileManager: one per process, its profiles kept as files in
// the app's private storage, and the connected profile's UUID in its preferences.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalronex.secure.free.vpn.proxy.unblock.hotspot.VpnProfile;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class ProfileManager {
    private static final String CONNECTED = "connectedProfile";
    private static ProfileManager instance;
    private final HashMap<String, VpnProfile> profiles = new HashMap<>();

    private ProfileManager(Context context) {
        for (String file : context.fileList()) {
            if (!file.endsWith(".vp"))
                continue;
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(file))) {
                VpnProfile profile = (VpnProfile) in.readObject();
                profiles.put(profile.getUUIDString(), profile);
            } catch (IOException | ClassNotFoundException e) {
                // An unreadable file is no profile.
            }
        }
    }

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null)
            instance = new ProfileManager(context);
        return instance;
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values())
            if (name.equals(profile.mName))
                return profile;
        return null;
    }

    public static VpnProfile get(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    public void saveProfile(Context context, VpnProfile profile) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(profile.getUUIDString() + ".vp", Context.MODE_PRIVATE))) {
            out.writeObject(profile);
        }
        profiles.put(profile.getUUIDString(), profile);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("openvpn", Context.MODE_PRIVATE);
    }

    static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(CONNECTED, profile.getUUIDString()).commit();
    }

    /**
     * The profile started last and not disconnected since, or null.
     */
    public static VpnProfile getConnectedVpnProfile(Context context) {
        String uuid = prefs(context).getString(CONNECTED, null);
        return uuid == null ? null : get(context, uuid);
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        prefs(context).edit().remove(CONNECTED).commit();
    }
}
