package com.dalronex.secure.free.vpn.proxy.unblock.hotspot;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import de.blinkt.openvpn.core.ProfileManager;

/**
 * Imports the OpenVPN config named by the intent's Uri as a profile named after the file; a
 * config that cannot be read imports nothing.
 */
public class ConfigConverter extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if ("vpn.openvpn.IMPORT_PROFILE".equals(getIntent().getAction()) && uri != null) {
            // Only a trailing .ovpn is dropped: .../vpn.ovpn gives the name vpn, while
            // config.ovpn.bak keeps its whole name.
            String name = uri.getLastPathSegment().replaceFirst("\\.ovpn$", "");
            VpnProfile profile = new VpnProfile(name);
            try (InputStream in = open(uri)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                for (String line; (line = reader.readLine()) != null; ) {
                    String[] words = line.trim().split("\\s+");
                    // A later remote line overwrites an earlier one, so the last one wins. "remote
                    // localhost 443" gives server localhost and port "443", and a bare "remote
                    // host" leaves the port null. A blank line splits to one empty word and
                    // matches nothing.
                    if (words[0].equals("remote") && words.length > 1) {
                        profile.mServerName = words[1];
                        if (words.length > 2)
                            profile.mServerPort = words[2];
                    }
                }
                // The profile is saved only after the whole file has been read, so an IOException
                // from opening, reading or saving leaves no profile behind.
                ProfileManager.getInstance(this).saveProfile(this, profile);
            } catch (IOException e) {
            }
        }
        finish();
    }

    private InputStream open(Uri uri) throws IOException {
        // file:///android_asset/ names a file in the app's own assets.
        if ("file".equals(uri.getScheme()) && uri.getPath().startsWith("/android_asset/"))
            return getAssets().open(uri.getPath().substring("/android_asset/".length()));
        return getContentResolver().openInputStream(uri);
    }
}
