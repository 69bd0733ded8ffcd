/*
 * Checks the store-rating offer that leaving the write screen triggers, and which ad network the
 * banner of BaseAdActivity asks, per locale.
 */
package com.dordalio.couplediary2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class AppraisalAndBannerTest extends AppTest {

    @Test
    public void leavingTheWriteScreenOnceThirtyVisitsAreCountedOffersTheStorePage() {
        WriteActivity write = start(WriteActivity.class);
        // Thirty back presses count visits without offering anything; the dialog appears only on
        // the next press.
        for (int i = 0; i < 30; i++) write.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());

        write.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-thread tasks so the store intent is started before it is read.
        idleFor(0);
        Intent store = shadowOf(write).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=com.dordalio.couplediary2"));

        // Reset clears the earlier dialog so that null is meaningful: after the offer was
        // accepted, a further leave shows no dialog.
        ShadowDialog.reset();
        write.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void bannerAsksAdMobForAnAd() {
        AdView adView = start(BaseAdActivity.class).findViewById(R.id.adView);
        assertNotNull(adView.getAdListener());
        assertEquals(View.VISIBLE, adView.getVisibility());
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanBannerTriesAdFitFirstAndFallsBackToAdMob() {
        // A hidden AdView is taken as the sign that AdFit was tried. A single start may not pick
        // AdFit, so up to 40 starts are tried.
        boolean triedAdFit = false;
        for (int i = 0; i < 40 && !triedAdFit; i++) {
            AdView adView = start(BaseAdActivity.class).findViewById(R.id.adView);
            assertNotNull(adView.getAdListener());
            triedAdFit = adView.getVisibility() == View.GONE;
        }
        assertTrue(triedAdFit);
    }
}
