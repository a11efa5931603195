/*
 * Checks that the three preference classes keep their values through a SharedPreferences save and
 * load, and reject bad input. AppPreferences starts from defaults, accepts a five-value array only
 * when every value is in its list, and maps values to and from display strings. AppPrefCalibration
 * takes exactly PREF_INT_NUMBER floats, and values beyond ±50 dB come back as zero. EULAPreference
 * counts starts only after the EULA is accepted and asks for a rating once after more than a
 * hundred of them.
 */
package com.lordeto.soundanalyzer;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoredPreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appPreferencesSaveLoadAndRejectValuesOutsideTheirLists() {
        AppPreferences pref = new AppPreferences(context);
        // A store with nothing saved yields the defaults.
        pref.LoadPreferences(MainActivityTest.shared(AppPreferences.APP_PREFERENCES));
        assertArrayEquals(new long[]{0, 3, 0, 1, 0}, pref.GetPreferences());

        long[] chosen = {AppPreferences.SRC_BT_MIC, AppPreferences.IRUT468_WEIGHT, AppPreferences.S_TIME_CORR,
                AppPreferences.BAND_OCTAVE, AppPreferences.FFT_8192};
        // A copy is passed so chosen stays the expected value whatever PutPreferences does with
        // its argument.
        assertTrue(pref.PutPreferences(chosen.clone()));
        pref.SavePreferences(MainActivityTest.shared(AppPreferences.APP_PREFERENCES));
        // Rejected: 4 is outside the second preference's list, then an array one value short, then
        // 2 as an FFT size.
        assertFalse(pref.PutPreferences(new long[]{0, 4, 0, 0, 0}));
        assertFalse(pref.PutPreferences(new long[]{0, 0, 0, 0}));
        assertFalse(pref.PutPreferenceValue(AppPreferences.PREF_FFT_SIZE, 2));
        // Rejected puts leave the earlier values unchanged.
        assertArrayEquals(chosen, pref.GetPreferences());

        // Overwriting with zeros first proves the load below restores the saved values rather than
        // keeping the in-memory ones.
        assertTrue(pref.PutPreferences(new long[]{0, 0, 0, 0, 0}));
        pref.LoadPreferences(MainActivityTest.shared(AppPreferences.APP_PREFERENCES));
        assertArrayEquals(chosen, pref.GetPreferences());

        assertEquals("ITU-R 468", pref.GetPreferenceString(AppPreferences.PREF_FRQ_WEIGHING));
        assertEquals(AppPreferences.C_WEIGHT, pref.StringToValuePreference(AppPreferences.PREF_FRQ_WEIGHING, "C"));
        // "C" is a valid weighting string but not a band string.
        assertEquals(AppPreferences.ERROR_VALUE, pref.StringToValuePreference(AppPreferences.PREF_BAND, "C"));
        // PREF_INT_NUMBER used as a preference index gives ERROR_VALUE.
        assertEquals(AppPreferences.ERROR_VALUE, pref.GetPreferenceValue(AppPreferences.PREF_INT_NUMBER));
    }

    @Test
    public void calibrationSavesLoadsAndZeroesValuesBeyondFiftyDb() {
        AppPrefCalibration calibration = new AppPrefCalibration(context);
        float[] values = new float[AppPrefCalibration.PREF_INT_NUMBER];
        values[0] = 12.5f;
        values[1] = -50f;
        // 12.5 and -50 lie within ±50 dB; 50.5 and -51 lie beyond it.
        values[2] = 50.5f;
        values[3] = -51f;
        assertTrue(calibration.PutPreferences(values));
        // Three values are fewer than PREF_INT_NUMBER, so the array is refused.
        assertFalse(calibration.PutPreferences(new float[]{1, 2, 3}));
        calibration.SavePreferences(MainActivityTest.shared(AppPrefCalibration.APP_PREF_CALIBR));

        // Zeroes the in-memory values so the assertions below see only what was loaded.
        calibration.PutPreferences(new float[AppPrefCalibration.PREF_INT_NUMBER]);
        calibration.LoadPreferences(MainActivityTest.shared(AppPrefCalibration.APP_PREF_CALIBR));
        float[] loaded = calibration.GetPreferences();
        // By the time they are loaded, the two values beyond ±50 dB have become 0.
        assertArrayEquals(new float[]{12.5f, -50f, 0f, 0f}, java.util.Arrays.copyOf(loaded, 4), 0f);
    }

    @Test
    public void eulaCountsStartsOnlyOnceAcceptedAndAsksForARatingAfterAHundred() {
        SharedPreferences shared = MainActivityTest.shared(EULAPreference.NAME_PREFERENCES);
        EULAPreference eula = new EULAPreference(context);
        eula.LoadPreferences(shared);
        // Starts before acceptance are not counted, so 200 of them still give no rating request.
        for (int i = 0; i < 200; i++) eula.CounterStarts();
        assertFalse(eula.StateEULA());
        assertFalse(eula.RespondAssessment());

        eula.AcceptedEULA();
        for (int i = 0; i < 100; i++) eula.CounterStarts();
        // A hundred counted starts are not yet enough; the 101st follows.
        assertFalse(eula.RespondAssessment());
        eula.CounterStarts();
        eula.SavePreferences(shared);

        eula = new EULAPreference(context);
        eula.LoadPreferences(shared);
        assertTrue(eula.StateEULA());
        // The request is given once and then cleared.
        assertTrue(eula.RespondAssessment());
        assertFalse(eula.RespondAssessment());

        for (int i = 0; i < 101; i++) eula.CounterStarts();
        // Marking the app as rated stops further requests even after another 101 starts.
        eula.SetEstimatedState();
        assertFalse(eula.RespondAssessment());
    }
}
