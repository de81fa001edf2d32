// Stand-in for the OpenVPN library's VPNLaunchHelper: remembers the profile as connected and starts
// OpenVPNService for it.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import com.dalronex.secure.free.vpn.proxy.unblock.hotspot.VpnProfile;

public class VPNLaunchHelper {

    public static void startOpenVpn(VpnProfile profile, Context context) {
        ProfileManager.setConnectedVpnProfile(context, profile);
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUUIDString());
        context.startService(intent);
    }
}
