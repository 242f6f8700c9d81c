/*
 * Stand-in for the ads SDK's banner (com.google.android.gms.ads), which is not rebuilt here: an
 * empty frame that layouts can hold, as high as its content (none). No ad is ever requested or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
