/*
 * Tracks whether the licence was accepted, counts app starts after acceptance, and decides when to
 * ask for a rating. The state lives in static fields, and the constructor resets them to first-run
 * defaults. LoadPreferences must therefore follow construction, and SavePreferences must be called
 * to keep any change.
 */
package com.lordeto.soundanalyzer;

import android.content.Context;
import android.content.SharedPreferences;

public class EULAPreference {
    public static final int ERROR_VALUE = -1;
    private static final long REQUEST_ASSESSMENT = 100;

    public static final String NAME_PREFERENCES = "EULA PREFERENCE";
    private static final String FIRST_START = "FIRST_START";
    private static final String ACCEPT_EULA = "ACCEPT_EULA";
    private static final String ESTIMATED = "ESTIMATED";
    private static final String NUMBER_OF_STARTS = "NUMBER_OF_STARTS";

    private static boolean firstStart;
    private static boolean acceptEULA;
    private static boolean estimated;
    private static long numberOfStarts;

    private Context mContext;

    public EULAPreference(Context context){

        mContext = context;

        firstStart = true;
        acceptEULA = false;
        estimated = false;
        numberOfStarts = 0;
    }

    public void SavePreferences(SharedPreferences mPreferences){
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(FIRST_START, firstStart);
        editor.putBoolean(ACCEPT_EULA, acceptEULA);
        editor.putBoolean(ESTIMATED, estimated);
        editor.putLong(NUMBER_OF_STARTS, numberOfStarts);
        editor.apply();
    }

    public void LoadPreferences(SharedPreferences mPreferences){
        firstStart = mPreferences.getBoolean(FIRST_START, true);
        acceptEULA = mPreferences.getBoolean(ACCEPT_EULA, false);
        estimated = mPreferences.getBoolean(ESTIMATED, false);
        numberOfStarts = mPreferences.getLong(NUMBER_OF_STARTS, 0);
    }

    public boolean StateEULA(){ return acceptEULA; }

    public void AcceptedEULA(){
        firstStart = false;
        acceptEULA = true;
    }

    public void CounterStarts(){
        if (acceptEULA) numberOfStarts++;
    }

    /**
     * With the licence accepted, no rating yet and more than 100 counted starts, this returns true
     * once and resets the counter. For example, the 101st start triggers it, and the next request
     * comes after another 101 counted starts, until SetEstimatedState is called.
     */
    public boolean RespondAssessment(){
        if (acceptEULA && !estimated && (numberOfStarts > REQUEST_ASSESSMENT)){
            numberOfStarts = 0;
            return true;
        } else
            return false;
    }

    public void SetEstimatedState(){
        estimated = true;
    }
}
