/*
 * Drives the banner's close button inside MainActivity's ad layout and checks the time, kept in
 * the ad preferences, until which the banner stays hidden. Each test starts an accepted app
 * without the microphone, so nothing records, and then answers the close dialog with one button.
 */
package com.lordeto.soundanalyzer;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Through MainActivity's ad layout, with the ads stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AdMobServiceTest {
    private final SharedPreferences adShared = MainActivityTest.shared(AdMobService.AD_MOB_PREFERENCES);
    private ActivityController<MainActivity> controller;
    private LinearLayout adLayout;

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Starts the app, checks the banner and its close button, clicks it and answers the dialog. */
    private void closeBanner(int button) {
        controller = MainActivityTest.startAccepted(false, 0);
        adLayout = controller.get().findViewById(R.id.adLayout);
        // The layout's first child holds the AdView and, after it, the close button.
        LinearLayout container = (LinearLayout) adLayout.getChildAt(0);
        assertTrue(container.getChildAt(0) instanceof AdView);
        ((Button) container.getChildAt(1)).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Runs the work the click posted before the layout is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adLayout.getChildCount());
    }

    private void assertHiddenFor(long ms) {
        // The 60 s tolerance absorbs the time between storing and reading, and the default of 0
        // makes a missing key fail.
        assertEquals(System.currentTimeMillis() + ms, adShared.getLong(AdMobService.TIME_PERMIT_BANNER, 0), 60000);
    }

    @Test
    public void watchingTheVideoHidesTheBannerForTwoDays() {
        closeBanner(DialogInterface.BUTTON_POSITIVE);
        assertEquals(controller.get().getString(R.string.toastWaitLoadedVideo), ShadowToast.getTextOfLatestToast());
        assertHiddenFor(AdMobService.TIME_LONG_DISABLE_ADMOB_MS);
    }

    @Test
    public void cancelHidesItForTenMinutesAndResumeBringsItBackOnlyAfterThat() {
        closeBanner(DialogInterface.BUTTON_NEGATIVE);
        assertHiddenFor(AdMobService.TIME_SHORT_DISABLE_ADMOB_MS);
        // A resume before the stored time keeps the banner away.
        controller.pause().resume();
        assertEquals(0, adLayout.getChildCount());

        // Moving the time into the past makes the next resume put the banner back.
        adShared.edit().putLong(AdMobService.TIME_PERMIT_BANNER, System.currentTimeMillis() - 1).commit();
        controller.pause().resume();
        assertEquals(1, adLayout.getChildCount());
    }
}
