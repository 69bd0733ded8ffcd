/*
 * Stand-in for Kakao AdFit's banner view (an ad service that is not served here): only what
 * BaseAdActivity calls. With no ad service to reach, every request fails, so the app falls back
 * to AdMob as it does on a real failure.
 */
package com.kakao.adfit.ads.ba;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.kakao.adfit.ads.AdListener;

public class BannerAdView extends FrameLayout {

    private static final int NO_AD_SERVICE = -1;

    private AdListener adListener;

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setRequestInterval(int seconds) {
    }

    public void loadAd() {
        if (adListener != null) {
            adListener.onAdFailed(NO_AD_SERVICE);
        }
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
