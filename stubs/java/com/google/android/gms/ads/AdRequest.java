/*
 * Stand-in for the ads SDK's AdRequest (com.google.android.gms.ads), which is not rebuilt here:
 * it holds nothing and requests nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
