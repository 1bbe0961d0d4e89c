package com.amoad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the AMoAd ad service's banner view (not served): a plain, empty View that the
 * layouts can hold. It fetches and shows no ads.
 */
public class AMoAdView extends View {

    public AMoAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSid(String sid) {
    }

    public void requestFreshAd() {
    }
}
