// Plain stand-in for the maker's client of its sign-in service, which cannot be had here. The
// system properties vpnhelper.server, vpnhelper.user, vpnhelper.rate and vpnhelper.timeout play
// the service's answer; with no server set, login fails as an unreachable service would.
package com.dalronex.vpnhelper;

import android.content.Context;

import java.io.IOException;

public class helper {
    public String vpnUsername;
    public String serverIp;
    public String rate;
    public String vpnTimeout;
    public int timeout;

    public helper(String apiKey, Context context) {
    }

    public String login() throws IOException {
        String server = System.getProperty("vpnhelper.server");
        if (server == null)
            throw new IOException("sign-in service unreachable");
        serverIp = server;
        vpnUsername = System.getProperty("vpnhelper.user", "user");
        rate = System.getProperty("vpnhelper.rate", "0");
        vpnTimeout = System.getProperty("vpnhelper.timeout", "0");
        return "OK";
    }
}
