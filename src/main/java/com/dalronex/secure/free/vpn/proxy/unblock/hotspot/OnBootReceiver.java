/*
 * Reacts to the boot-completed broadcast by looking up the connected VPN profile and, when one is
 * found, opening the main activity with that profile's UUID as an extra.
 */
package com.dalronex.secure.free.vpn.proxy.unblock.hotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.core.ProfileManager;

public class OnBootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		// Any other broadcast action is ignored.
		if (!"android.intent.action.BOOT_COMPLETED".equals(action))
			return;
		VpnProfile profile = ProfileManager.getConnectedVpnProfile(context);
		if (profile != null)
			lauchVPN(profile, context);
	}
	
	void lauchVPN(VpnProfile profile, Context context){
		Intent startVpnIntent = new Intent("android.intent.action.MAIN");
		
		startVpnIntent.setClass(context, com.dalronex.secure.free.vpn.proxy.unblock.hotspot.MainActivity.class);
		startVpnIntent.putExtra("vpn.openvpn.shortcutProfileUUID", profile.getUUIDString());
		// Required because the activity is started from a receiver context, which has no task of
		// its own.
		startVpnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startVpnIntent.putExtra("vpn.openvpn.showNoLogWindow", true);
		context.startActivity(startVpnIntent);
	}
}
