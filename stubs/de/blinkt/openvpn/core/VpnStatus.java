// Stand-in for the OpenVPN library's VpnStatus: hands each state report to every listener.
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_WAITING_FOR_USER_INPUT,
        LEVEL_NOTCONNECTED,
        LEVEL_AUTH_FAILED,
        UNKNOWN_LEVEL
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    // Reports come from the connection's own thread while listeners come and go on the UI thread.
    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The OpenVPN library skips a listener already added and hands a new one the last state at
     * once; this stub only appends it.
     */
    public static void addStateListener(StateListener listener) {
        listeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        for (StateListener listener : listeners)
            listener.updateState(state, msg, resid, level);
    }

    public static void logError(int resourceId) {
        Log.e("OpenVPN", "error, string resource 0x" + Integer.toHexString(resourceId));
    }
}
