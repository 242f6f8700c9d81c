/*
 * Stand-in for the ads SDK's AdListener (com.google.android.gms.ads), which is not rebuilt here:
 * the stand-in ads never call it.
 */
package com.google.android.gms.ads;

public class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }
}
