// Stand-in for the OpenVPN library's OpenVPNService. The OpenVPN engine (a native program with a tun
// device, and a VPN server behind it) cannot run here: in its place the service opens a TCP
// connection to the profile's server and port, and reports the state of that connection.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import com.dalronex.secure.free.vpn.proxy.unblock.hotspot.VpnProfile;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    private final IBinder mBinder = new LocalBinder();
    private volatile Connection mManagement;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (START_SERVICE.equals(intent.getAction()))
            return mBinder;
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        mManagement = new Connection(profile.mServerName, Integer.parseInt(profile.mServerPort));
        new Thread(mManagement).start();
        return START_NOT_STICKY;
    }

    /**
     * The running connection, or null when none runs.
     */
    public Connection getManagement() {
        return mManagement;
    }

    public class Connection implements Runnable {
        private final String mHost;
        private final int mPort;
        private final Socket mSocket = new Socket();

        Connection(String host, int port) {
            mHost = host;
            mPort = port;
        }

        @Override
        public void run() {
            try {
                mSocket.connect(new InetSocketAddress(mHost, mPort));
                VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
            } catch (IOException e) {
                if (mManagement == this)
                    mManagement = null;
                VpnStatus.updateStateString("NOPROCESS", e.toString(), 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        }

        public void stopVPN() {
            mManagement = null;
            try {
                mSocket.close();
            } catch (IOException e) {
            }
            VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }
}
