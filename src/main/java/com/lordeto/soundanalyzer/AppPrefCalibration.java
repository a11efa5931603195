/*
 * Holds 30 calibration floats in one static array that every instance shares, and moves them
 * between SharedPreferences, Intent extras and callers under the keys "0" to "29". PutPreferences
 * is the only path that checks incoming values.
 */
package com.lordeto.soundanalyzer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AppPrefCalibration {
    public static final int ERROR_VALUE = -1;
    public static final int PREF_INT_NUMBER = 30;
    public static final String APP_PREF_CALIBR = "prefCalibr";

    /**
     * Because this is static, values loaded or put through one instance are seen by every other
     * instance in the process.
     */
    private static float[] pref = new float[PREF_INT_NUMBER];

    private Context mContext;

    public AppPrefCalibration(Context context){
        mContext = context;
    }

    public void SavePreferences(SharedPreferences mPreferences){
        SharedPreferences.Editor editor = mPreferences.edit();
        for (int i = 0; i < pref.length; i++) {
            editor.putFloat(String.format("%d", i), pref[i]);
        }
        editor.apply();
    }

    public void IntentPutPreferences(Intent intent){
        for (int i = 0; i < pref.length; i++)
            intent.putExtra(String.format("%d", i), pref[i]);
    }

    public void LoadPreferences(SharedPreferences mPreferences){
        for (int i = 0; i < pref.length; i++)
            pref[i] = mPreferences.getFloat(String.format("%d", i), 0.0f);
    }

    public float[] GetPreferences(){ return pref; }

    public boolean PutPreferences(float[] newPref){
        if (newPref.length != PREF_INT_NUMBER) return false;

        for (int i = 0; i < PREF_INT_NUMBER; i++) {
            // An out-of-range entry is also overwritten in the caller's array; for example, 60.0
            // is stored as 0.0, while -50.0 is kept as is.
            if (newPref[i] > 50.0f || newPref[i] < -50.0f) newPref[i] = 0.0f;
            pref[i] = newPref[i];
        }

        return true;
    }
}
