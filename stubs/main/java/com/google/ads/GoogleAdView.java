/*
 * Stand-in for the ad SDK's ad view, which is not available here: a plain, empty View that the
 * layouts inflate. It shows no ads.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GoogleAdView extends View {

    public GoogleAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
