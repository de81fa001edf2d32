// Plain stand-in for the ad service's AdListener.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdClosed() {
    }
}
