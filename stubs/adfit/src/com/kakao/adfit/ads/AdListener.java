/*
 * Stand-in for Kakao AdFit's banner listener (an ad service that is not served here): only what
 * BaseAdActivity calls.
 */
package com.kakao.adfit.ads;

public interface AdListener {
    void onAdLoaded();

    void onAdFailed(int errorCode);

    void onAdClicked();
}
