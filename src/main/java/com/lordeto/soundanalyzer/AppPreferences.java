/*
 * Keeps five list-style settings (audio source, frequency weighting, time weighting, band and FFT
 * size) as indexes into string arrays read from resources, and converts between those indexes and
 * the strings shown to the user. Values and string arrays live in static fields, so constructing
 * one instance loads the arrays that CheckPreference, GetListPreference and the string conversions
 * rely on. Values are checked before they are stored, saved to SharedPreferences under the keys
 * "0" to "4", and can be copied into Intent extras under the same keys.
 */
package com.lordeto.soundanalyzer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AppPreferences {
    public enum PREF_TYPE {LIST, EDIT, CHECK}

    /**
     * These are the indexes into pref, prefType and prefDefault, and, written as decimal text, the
     * storage keys.
     */
    public static final int PREF_SRC = 0;
    public static final int PREF_FRQ_WEIGHING = 1;
    public static final int PREF_TIME_WEIGHING = 2;
    public static final int PREF_BAND = 3;
    public static final int PREF_FFT_SIZE = 4;
    public static final int PREF_INT_NUMBER = 5;

    public static final int ERROR_VALUE = -1;

    /**
     * Value constants are list positions; for example, the default NONE_WEIGHT = 3 selects
     * strArrayFrqWeigh[3].
     */
    public static final int SRC_DEFAULT = 0;
    public static final int SRC_MIC = 1;
    public static final int SRC_CAMERA_MIC = 2;
    public static final int SRC_BT_MIC = 3;
    public static final int A_WEIGHT = 0;
    public static final int C_WEIGHT = 1;
    public static final int IRUT468_WEIGHT = 2;
    public static final int NONE_WEIGHT = 3;
    public static final int F_TIME_CORR = 0;
    public static final int S_TIME_CORR = 1;
    public static final int BAND_OCTAVE = 0;
    public static final int BAND_OCTAVE3 = 1;
    public static final int FFT_4096 = 0;
    public static final int FFT_8192 = 1;

    /**
     * Static, so all instances share it; it holds the current list index for each PREF_* key.
     */
    private static long[] pref = new long[PREF_INT_NUMBER];

    /**
     * GetPreferenceString, StringToValuePreference and the settings screen read this to decide how
     * a key is handled; all five keys are LIST.
     */
    public static PREF_TYPE[] prefType = { PREF_TYPE.LIST,
                                           PREF_TYPE.LIST,
                                           PREF_TYPE.LIST,
                                           PREF_TYPE.LIST,
                                           PREF_TYPE.LIST};

    /**
     * Defaults in PREF_* order.
     */
    private static final long[] prefDefault = {SRC_DEFAULT, NONE_WEIGHT, F_TIME_CORR, BAND_OCTAVE3, FFT_4096};

    public static final String APP_PREFERENCES = "preferences";

    /**
     * These are null until an instance has been constructed, so an instance must exist before
     * CheckPreference or GetListPreference is used on keys 0..4.
     */
    private static String[] strArraySrcSel;
    private static String[] strArrayFrqWeigh;
    private static String[] strArrayTimeWeigh;
    private static String[] strArrayBand;
    private static String[] strArrayFFTsize;

    private Context mContext;

    public AppPreferences(Context context){
        mContext = context;

        strArraySrcSel = context.getResources().getStringArray(R.array.source_select);
        strArrayFrqWeigh = context.getResources().getStringArray(R.array.frq_weigh_select);
        strArrayTimeWeigh = context.getResources().getStringArray(R.array.time_weigh_select);
        strArrayBand = context.getResources().getStringArray(R.array.band_select);
        strArrayFFTsize = context.getResources().getStringArray(R.array.fft_size_select);
    }

    /**
     * Writes each value as a long under its index as the key; apply() commits asynchronously.
     */
    public void SavePreferences(SharedPreferences mPreferences){
        SharedPreferences.Editor editor = mPreferences.edit();
        for (int i = 0; i < pref.length; i++) {
            editor.putLong(String.format("%d", i), pref[i]);
        }
        editor.apply();
    }

    public void IntentPutPreferences(Intent intent){
        for (int i = 0; i < pref.length; i++) intent.putExtra(String.format("%d", i), pref[i]);
    }

    /**
     * Missing keys fall back to prefDefault, so a first run yields the defaults; loaded values are
     * not range-checked here.
     */
    public void LoadPreferences(SharedPreferences mPreferences){
        for (int i = 0; i < pref.length; i++)
            pref[i] = mPreferences.getLong(String.format("%d", i), prefDefault[i]);
    }

    /**
     * Returns the static array itself, so a caller who changes it also changes the stored values.
     */
    public long[] GetPreferences(){ return pref; }

    public boolean PutPreferences(long[] newPref){
        if (newPref.length != PREF_INT_NUMBER) return false;

        // Every value is checked before any is copied, so a single bad entry leaves all stored
        // values unchanged.
        for (int i = 0; i < PREF_INT_NUMBER; i++){
            if (!CheckPreference(i, newPref[i])) return false;
        }

        for (int i = 0; i < PREF_INT_NUMBER; i++){
            pref[i] = newPref[i];
        }

        return true;
    }

    /**
     * An out-of-range key yields ERROR_VALUE (-1) instead of throwing.
     */
    public long GetPreferenceValue(int prefKey){
        if (prefKey >= pref.length || prefKey < 0) return ERROR_VALUE;
        return pref[prefKey];
    }

    public String GetPreferenceString(int prefKey){
        String prefString = null;

        if (prefKey >= prefType.length || prefKey < 0) return prefString;

        if (prefType[prefKey] == PREF_TYPE.LIST) {
            String[] listString = GetListPreference(prefKey);
            // The stored value is used as a list index with no range check; for example,
            // pref[PREF_BAND] = 1 returns strArrayBand[1]. EDIT and CHECK keys return null.
            prefString = listString[(int) pref[prefKey]];
        } else if (prefType[prefKey] == PREF_TYPE.EDIT) {
            //edit preference
        } else if (prefType[prefKey] == PREF_TYPE.CHECK) {
            //check box preference
        }

        return prefString;
    }

    public boolean PutPreferenceValue(int prefKey, long prefValue){
        if (prefKey >= pref.length || prefKey < 0) return false;

        // A rejected value leaves the previous value in place.
        if (CheckPreference(prefKey, prefValue)){
            pref[prefKey] = prefValue;
            return true;
        } else
            return false;
    }

    public long StringToValuePreference(int prefKey, String prefValue){
        long valuePref = ERROR_VALUE;

        if (prefKey >= prefType.length || prefKey < 0) return valuePref;

        if (prefType[prefKey] == PREF_TYPE.LIST) {
            String[] listString = GetListPreference(prefKey);

            // Scans the whole list, so when strings repeat the last match wins; if nothing
            // matches, the result stays -1.
            for (int k = 0; k < listString.length; k++){
                if (listString[k].equals(prefValue)) valuePref = k;
            }
        } else if (prefType[prefKey] == PREF_TYPE.EDIT) {
            //edit preference
        } else if (prefType[prefKey] == PREF_TYPE.CHECK) {
            //check box preference
        }

        return valuePref;
    }

    /**
     * A value below zero or at or above the list length fails. A key outside 0..4 always passes.
     */
    public boolean CheckPreference(int prefKey, long prefValue){
        boolean checkResult = true;

        if (prefKey >= PREF_SRC && prefKey <= PREF_FFT_SIZE && prefValue < 0) checkResult = false;

        // Each upper bound is the resource array length; for example, a three-entry band list
        // accepts 0, 1 and 2 and rejects 3.
        if (prefKey == PREF_SRC && prefValue >= strArraySrcSel.length) checkResult = false;
        if (prefKey == PREF_FRQ_WEIGHING && prefValue >= strArrayFrqWeigh.length) checkResult = false;
        if (prefKey == PREF_TIME_WEIGHING && prefValue >= strArrayTimeWeigh.length) checkResult = false;
        if (prefKey == PREF_BAND && prefValue >= strArrayBand.length) checkResult = false;
        if (prefKey == PREF_FFT_SIZE && prefValue >= strArrayFFTsize.length) checkResult = false;

        return checkResult;
    }

    /**
     * Restores one key from prefDefault; the settings screen calls this when a stored index fails
     * CheckPreference.
     */
    public void SetDefaultPreference(int prefKey){
        if (prefKey >= pref.length || prefKey < 0) return;

        pref[prefKey] = prefDefault[prefKey];
    }

    /**
     * Returns the static array itself, and null for any key outside 0..4.
     */
    public String[] GetListPreference(int prefKey){
        String[] sArray;

        switch (prefKey){
            case PREF_SRC:{
                sArray = strArraySrcSel;
                break;
            }

            case PREF_FRQ_WEIGHING:{
                sArray = strArrayFrqWeigh;
                break;
            }

            case PREF_TIME_WEIGHING:{
                sArray = strArrayTimeWeigh;
                break;
            }

            case PREF_BAND:{
                sArray = strArrayBand;
                break;
            }

            case PREF_FFT_SIZE:{
                sArray = strArrayFFTsize;
                break;
            }

            default:
                sArray = null;
        }

        return sArray;
    }
}
