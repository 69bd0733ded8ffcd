/*
 * Chooses and shows one banner per start, either a Kakao AdFit banner or an AdMob banner, both
 * looked up by id in the current layout. onStart picks the network, each load listener shows the
 * loaded view and hides the other, and an AdFit failure falls back to AdMob. The AdFit view gets
 * the resume, pause and destroy calls and is dropped on destroy; missing views are skipped by null
 * checks.
 */
package com.dordalio.couplediary2;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.kakao.adfit.ads.ba.BannerAdView;

public class BaseAdActivity extends AppCompatActivity {

    private BannerAdView kakaoAdView = null;
    private AdView mAdView= null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets a default layout. Subclasses that call setContentView again replace it, and the ad
        // views are looked up later in onStart, so they come from whichever layout is current.
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
    }

    @Override
    protected void onStart() {
        super.onStart();

        kakaoAdView = findViewById(R.id.kakaoAdView);
        mAdView = findViewById(R.id.adView);

        // Korean locale: AdFit for most requests, AdMob otherwise
        if ("ko".equals(getString(R.string.language)) && (int)(Math.random() * 6) != 0) {
            initAdFit();
        }
        else {
            initAdmobBanner();
        }

    }

    private void initAdmobBanner() {
        // AdMob
        if (mAdView != null) {
            AdRequest adRequest = new AdRequest.Builder().build();

            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    mAdView.setVisibility(View.VISIBLE);

                    if (kakaoAdView != null) {
                        kakaoAdView.setVisibility(View.GONE);
                    }

                }
            });

            mAdView.loadAd(adRequest);
        }
    }

    private void initAdFit() {
        // Ad Fit
        if (mAdView != null) {
            mAdView.setVisibility(View.GONE);
        }


        if (kakaoAdView != null) {
            kakaoAdView.setAdListener(new com.kakao.adfit.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    kakaoAdView.setVisibility(View.VISIBLE);

                    if (mAdView != null) {
                        mAdView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdFailed(int i) {
                    // Falls back to AdMob, whose onAdLoaded then makes the AdMob view visible and
                    // hides this one.
                    initAdmobBanner();
                }

                @Override
                public void onAdClicked() {

                }
            });
            kakaoAdView.setRequestInterval(30);
            kakaoAdView.loadAd();

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (kakaoAdView != null) {
            kakaoAdView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (kakaoAdView != null) {
            kakaoAdView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (kakaoAdView != null) {
            kakaoAdView.destroy();
            // Nulling the field makes the later null checks skip the destroyed view.
            kakaoAdView = null;
        }
    }

}
