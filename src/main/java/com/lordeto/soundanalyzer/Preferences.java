/*
 * Settings screen for the five AppPreferences lists. onCreate loads the long array passed under
 * the "Preferences" extra, then binds a change listener to each preference keyed "0" to "4". A
 * chosen string is converted back to its index and stored through AppPreferences. UpdatePrefView
 * runs on resume and after each change, refilling list entries and summaries. onPause saves the
 * values to the "preferences" file and sets RESULT_OK.
 */
package com.lordeto.soundanalyzer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class Preferences extends PreferenceActivity {
    SharedPreferences mPreferences;

    Preference[] pref = new Preference[AppPreferences.PREF_INT_NUMBER];
    private long value;
    private int numPref;

    private static final int ERROR_VALUE = -1;

    AppPreferences appPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        //get preferences
        appPref = new AppPreferences(Preferences.this);
        mPreferences = getSharedPreferences(AppPreferences.APP_PREFERENCES, MODE_PRIVATE);
        Intent intent;
        intent = getIntent();
        // The starting intent must carry extras holding a long array of exactly five entries;
        // otherwise PutPreferences rejects it and the values already in AppPreferences' static
        // array remain.
        Bundle b = intent.getExtras();
        long[] newPref = b.getLongArray("Preferences");
        appPref.PutPreferences(newPref);

        value = ERROR_VALUE;
        // Starts one past the valid keys, marking that no change has been handled yet.
        numPref = AppPreferences.PREF_INT_NUMBER + 1;

        for (int i = 0; i < AppPreferences.PREF_INT_NUMBER; i++){
            pref[i] = findPreference(String.format("%d", i));
            pref[i].setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        int i;

                        // Finds the changed preference by identity; an unknown one leaves i equal
                        // to PREF_INT_NUMBER, and nothing is stored.
                        for (i = 0; i < AppPreferences.PREF_INT_NUMBER; i++)
                            if (preference == pref[i])
                                break;

                        if (i != AppPreferences.PREF_INT_NUMBER){
                            numPref = i;
                            // Entry values are set equal to the entries, so newValue is the
                            // displayed text. A string that matches no entry gives -1, which
                            // PutPreferenceValue rejects.
                            value = appPref.StringToValuePreference(numPref, (String)newValue);
                            appPref.PutPreferenceValue(i, value);

                            UpdatePrefView();
                        }

                        // Returning true lets the widget accept the new choice.
                        return true;
                    }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        appPref.SavePreferences(mPreferences);

        //set information for transfer new preferences
        Intent answer = new Intent();
        // The result intent carries no extras.
        setResult(RESULT_OK, answer);
    }

    @Override
    public void onResume() {
        super.onResume();
        UpdatePrefView();
    }

    void UpdatePrefView(){
        long value;
        String namePreference;
        String strPref;

        for (int i = 0; i < AppPreferences.PREF_INT_NUMBER; i++) {
            value = appPref.GetPreferenceValue(i);

            // An invalid stored index is reset to its default before it is used below to index
            // entries.
            if (!appPref.CheckPreference(i, value)){
                appPref.SetDefaultPreference(i);
                value = appPref.GetPreferenceValue(i);
            }

            namePreference = String.format("%d", i);

            if (AppPreferences.prefType[i] == AppPreferences.PREF_TYPE.LIST) {
                ListPreference listPref = (ListPreference) findPreference(namePreference);
                final String[] entries = appPref.GetListPreference(i);
                listPref.setEntries(entries);
                listPref.setEntryValues(entries);
                listPref.setSummary(entries[(int) value]);

            } else if (AppPreferences.prefType[i] == AppPreferences.PREF_TYPE.EDIT) {
                //edit preference

            } else if (AppPreferences.prefType[i] == AppPreferences.PREF_TYPE.CHECK) {
                //check box preference
                EditTextPreference editPref = (EditTextPreference) findPreference(namePreference);
                strPref = appPref.GetPreferenceString(i);
                editPref.setSummary(strPref);
                editPref.setText(strPref);
            }
        }
    }
}
