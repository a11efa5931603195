/*
 * Runs MainActivity end to end under Robolectric. startAccepted writes the EULA preferences
 * directly and can grant the microphone before setup, so onResume can begin recording at once.
 * feedTone pushes frames of a 1 kHz tone through ShadowMicrophone, waits for the app to read them
 * and runs the posted handler messages. Band values are read from the graph's static yValueLine.
 * @After tears down whatever controller a test left, so no recording thread outlives it.
 */
package com.lordeto.soundanalyzer;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.MotionEvent;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The microphone is ShadowMicrophone where a test says so, else Robolectric's own AudioRecord shadow. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The band that holds 1000 Hz, as in GraphFrequencyTest's octave test.
     */
    private static final int BAND_1000 = 16;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    static SharedPreferences shared(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Starts the app with the EULA accepted, after the given number of counted starts. */
    static ActivityController<MainActivity> startAccepted(boolean microphone, long starts) {
        // ACCEPT_EULA skips the EULA dialog, and NUMBER_OF_STARTS is the count that CounterStarts
        // advances.
        shared(EULAPreference.NAME_PREFERENCES).edit().putBoolean("ACCEPT_EULA", true).putLong("NUMBER_OF_STARTS", starts).commit();
        if (microphone) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // setup runs create, start and resume, so recording starts here when the microphone is
        // granted.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private MainActivity start(boolean microphone, long starts) {
        controller = startAccepted(microphone, starts);
        return controller.get();
    }

    @After
    public void stopRecording() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Lets frames of a 1 kHz tone through the microphone, and the app take them. */
    static void feedTone(int frames) throws InterruptedException {
        short[] second = new short[44100];
        // One second at 44100 Hz with an amplitude of 8000.
        for (int i = 0; i < second.length; i++) second[i] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 44100));
        // Frames of 4096 samples, the default FFT size.
        ShadowMicrophone.feed(second, frames * 4096);
        ShadowMicrophone.awaitRead();
        // Delivers the data messages that the recording thread posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static float[] graphBands() throws Exception {
        // A copy, since later frames keep changing the static array.
        return ((float[]) GraphFrequencyTest.field(null, "yValueLine")).clone();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(shadows = ShadowMicrophone.class)
    public void eulaDeclineFinishesAcceptMeasuresAndIsRemembered() throws Exception {
        // Granted first, so that accepting later starts measuring at once.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(dialog().isShowing());
        click(DialogInterface.BUTTON_NEGATIVE);
        // Declining finishes the activity and stores no acceptance.
        assertTrue(controller.get().isFinishing());
        assertFalse(shared(EULAPreference.NAME_PREFERENCES).contains("ACCEPT_EULA"));
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Accept on a resumed activity that has permission starts the recording thread from the
        // dialog's listener.
        click(DialogInterface.BUTTON_POSITIVE);
        feedTone(10);
        assertTrue(graphBands()[BAND_1000] > 40);
        controller.pause().stop().destroy();

        // Clears the recorded dialogs, so a null shows that the third start asked nothing.
        ShadowDialog.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(dialog());
    }

    @Test
    public void ratingIsAskedOnTheStartPastAHundred() {
        // With 100 starts stored the rating prompt shows, and Yes opens the store page.
        MainActivity activity = start(true, 100);
        click(DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.lordeto.soundanalyzer", market.getDataString());
        assertTrue(shared(EULAPreference.NAME_PREFERENCES).getBoolean("ESTIMATED", false));
    }

    @Test
    @Config(shadows = ShadowMicrophone.class)
    public void toneRaisesItsBandAboveTheOthers() throws Exception {
        start(true, 0);
        feedTone(30);
        float[] bands = graphBands();
        // Every other band must be at least 20 dB below the tone's band.
        for (int i = 0; i < bands.length; i++) if (i != BAND_1000) assertTrue("band " + i, bands[BAND_1000] > bands[i] + 20);
    }

    @Test
    @Config(shadows = ShadowMicrophone.class)
    public void hdSpectrumPutsTheMaxLevelAtTheTone() throws Exception {
        MainActivity activity = start(true, 0);
        shadowOf(activity).clickMenuItem(R.id.mode_spectrum_hd);
        feedTone(5);
        // The readout must fall within one bin width, 44100 / 4096 ≈ 10.77 Hz, of the tone.
        assertEquals(1000f, (float) GraphFrequencyTest.field(activity.findViewById(R.id.graph), "maxLevelFrequency"), 44100f / 4096);
    }

    @Test
    public void settingsOpenWithTheCurrentValuesAndAChangeIsSavedAndApplied() {
        MainActivity activity = start(false, 0);
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
        // The defaults of the five settings, in AppPreferences index order.
        assertArrayEquals(new long[]{0, 3, 0, 1, 0}, intent.getLongArrayExtra("Preferences"));
        // Paused as when another activity comes on top.
        controller.pause();

        ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class, intent).setup();
        // The band-division entry, stored under key 3.
        ListPreference band = (ListPreference) settings.get().findPreference("3");
        assertEquals("1/3 octave", band.getSummary());
        // Calls the change listener as the settings screen would, and sets the value only if the
        // listener accepts it.
        if (band.getOnPreferenceChangeListener().onPreferenceChange(band, "Octave")) band.setValue("Octave");
        settings.pause().stop().destroy();

        // Resuming reruns applySettings, which picks up the saved band division.
        controller.resume();
        assertEquals(AppPreferences.BAND_OCTAVE, shared(AppPreferences.APP_PREFERENCES).getLong("3", -1));
        assertEquals(GraphFrequency.RangeDivision.OCTAVE_RANGE, ((GraphFrequency) activity.findViewById(R.id.graph)).getRangeDivision());
    }

    @Test
    @Config(shadows = ShadowMicrophone.class)
    public void calibrationOffsetIsSavedAndChangesTheMeasuredLevel() throws Exception {
        MainActivity activity = start(true, 0);
        feedTone(30);
        float before = graphBands()[BAND_1000];

        shadowOf(activity).clickMenuItem(R.id.mode_calibration_t);
        GraphFrequency graph = activity.findViewById(R.id.graph);
        // One draw gives the graph its geometry before the touches.
        graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        float x = graph.getWidth() / 2f, y = graph.getHeight() / 2f;
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // An upward drag of 90 px in the middle raises the correction at the 1000 Hz band.
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y - 90, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y - 90, 0));
        float offset = graph.getyValueUserCorection()[BAND_1000];
        assertTrue(offset > 1);

        // Leaving calibration mode stores the curve, with band 16 under key 16.
        shadowOf(activity).clickMenuItem(R.id.mode_spectrum);
        assertEquals(offset, shared(AppPrefCalibration.APP_PREF_CALIBR).getFloat("16", 0), 0.001f);
        feedTone(30);
        // The same tone now reads higher by the stored offset.
        assertEquals(before + offset, graphBands()[BAND_1000], 0.1f);
    }

    @Test
    public void refusedPermissionAndRecordingErrorShowTheirToasts() throws Exception {
        MainActivity activity = start(false, 0);
        // Without the permission, onCreate asked for it.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_refused), ShadowToast.getTextOfLatestToast());

        // Robolectric's own shadow reports a minimum buffer too big for the default FFT size of 4096
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Now granted, recording starts on Robolectric's AudioRecord shadow, whose failure the
        // thread reports as an error message.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Polls for up to about 5 s for the second toast, running the main looper each time.
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() < 2; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The first error code is shown as error 1.
        assertEquals(activity.getString(R.string.record_error, 1), ShadowToast.getTextOfLatestToast());
    }
}
