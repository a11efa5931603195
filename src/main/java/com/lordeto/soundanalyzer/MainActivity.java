/*
 * Reads microphone audio on a SoundRecord thread and draws what WeighingRange makes of each frame
 * on the GraphFrequency view, as band levels or an HD spectrum plus total, max and min readings.
 * Frames come back through a main-looper handler, so the view is only touched on the UI thread.
 * Recording starts only when the activity is resumed, the EULA is accepted and the microphone is
 * granted. Those become true in different callbacks, so each of them calls startRecord, which
 * quietly ignores calls that cannot start. Settings are reread on every resume, and the
 * calibration curve is saved whenever a calibration mode is left or the activity pauses.
 */
package com.lordeto.soundanalyzer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Joins the graph, the measuring chain (SoundRecord, WeighingRange), the settings, the calibration,
 * the EULA and the ad banner.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Matched in onRequestPermissionsResult; the tests pass the literal 1, so a new value must be
     * mirrored there.
     */
    private static final int REQUEST_RECORD_AUDIO = 1;
    /**
     * Sets both the recording rate and the bin width: 44100 / 4096 gives about 10.77 Hz per bin,
     * and 44100 / 8192 about 5.38 Hz.
     */
    private static final int SAMPLE_RATE = 44100;

    private GraphFrequency graph;
    private AdMobService adMobService;
    private EULAPreference eula;
    private SharedPreferences eulaShared;
    private SharedPreferences calibrShared;
    private AppPreferences appPref;
    private AppPrefCalibration appPrefCalibr;
    /**
     * Lives as long as the activity; resetValues clears its accumulated levels instead of
     * replacing it.
     */
    private final WeighingRange weighingRange = new WeighingRange();
    /**
     * Non-null exactly while a recording thread runs, which is how startRecord avoids starting a
     * second one.
     */
    private SoundRecord soundRecord;
    private int source;
    private int fftSize;
    private float stepFreq;
    /**
     * True between onResume and onPause, so an EULA or permission answer that arrives while paused
     * cannot start recording.
     */
    private boolean resumed;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Each data message carries one frame as a float[] in obj.
            if (msg.what == SoundRecord.MSG_DATA) {
                // In a calibration mode the curve being dragged is applied to every frame, so the
                // reading follows the drag before it is saved.
                if (isCalibration()) weighingRange.setUserCalibration(graph.getyValueUserCorection());
                // The HD spectrum needs the bin width to place its bins; every other mode takes
                // the band values.
                if (graph.getWorkMode() == GraphFrequency.WorkMode.DRAW_SPECTRUM_HD)
                    graph.setySpectrumHD(weighingRange.calcSpectrumHD((float[]) msg.obj), stepFreq);
                else graph.setyValueLine(weighingRange.putNewData((float[]) msg.obj));
                graph.setPermissionCalculate(weighingRange.getPermissionToDraw());
                graph.setExtraParameters(weighingRange.getTotalLevel(), weighingRange.getTotalLevelMax(),
                        weighingRange.getTotalLevelMin(), weighingRange.getMaxLevel(), weighingRange.getMaxLevelFrequency());
                graph.invalidate();
            } else if (msg.what == SoundRecord.MSG_INFO && msg.arg1 >= SoundRecord.MSG_ERROR_1 && msg.arg1 <= SoundRecord.MSG_ERROR_9) {
                Toast.makeText(MainActivity.this, getString(R.string.record_error, msg.arg1 - SoundRecord.MSG_ERROR_1 + 1), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        graph = findViewById(R.id.graph);
        // The frequency lines are static and must be set before the graph first draws.
        GraphFrequency.setxViewLineFrq(WeighingRange.FREQUENCY_LINE, WeighingRange.FREQUENCY_LIMIT_LINE);
        adMobService = new AdMobService(this, findViewById(R.id.adLayout));

        appPref = new AppPreferences(this);
        appPref.LoadPreferences(getSharedPreferences(AppPreferences.APP_PREFERENCES, MODE_PRIVATE));
        appPrefCalibr = new AppPrefCalibration(this);
        calibrShared = getSharedPreferences(AppPrefCalibration.APP_PREF_CALIBR, MODE_PRIVATE);
        appPrefCalibr.LoadPreferences(calibrShared);
        // Hands the saved calibration to the measuring chain, so the first frame is already
        // corrected.
        weighingRange.setUserCalibration(appPrefCalibr.GetPreferences());

        eula = new EULAPreference(this);
        eulaShared = getSharedPreferences(EULAPreference.NAME_PREFERENCES, MODE_PRIVATE);
        eula.LoadPreferences(eulaShared);
        // Counted on every start, but if the EULA is declined nothing is written, so that start is
        // not kept.
        eula.CounterStarts();
        if (!eula.StateEULA()) {
            // Not cancelable, so the user must choose. Accept saves the acceptance, asks for the
            // microphone and tries to record; without permission yet, onRequestPermissionsResult
            // starts recording instead.
            new AlertDialog.Builder(this).setTitle(R.string.eula_title).setMessage(R.string.eula_text).setCancelable(false)
                    .setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            eula.AcceptedEULA();
                            eula.SavePreferences(eulaShared);
                            requestMicrophone();
                            startRecord();
                        }
                    })
                    .setNegativeButton(R.string.eula_decline, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    }).show();
            // The first run skips the rating prompt, the save and the permission request below;
            // Accept does its own save and request.
            return;
        }
        if (eula.RespondAssessment()) {
            new AlertDialog.Builder(this).setTitle(R.string.rate_title).setMessage(R.string.rate_text)
                    .setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            eula.SetEstimatedState();
                            eula.SavePreferences(eulaShared);
                            // The estimated flag is saved before leaving for the store page.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lordeto.soundanalyzer")));
                        }
                    })
                    .setNegativeButton(R.string.rate_no, null).show();
        }
        // Saves the advanced start counter; recording itself starts in onResume, which follows
        // onCreate.
        eula.SavePreferences(eulaShared);
        requestMicrophone();
    }

    private boolean hasMicrophone() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestMicrophone() {
        if (!hasMicrophone())
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_RECORD_AUDIO) return;
        // An empty result, as from a cancelled request, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startRecord();
        else Toast.makeText(this, R.string.permission_refused, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Rereading here lets changes made in the settings screen apply on return, and it also
        // clears the accumulated levels.
        applySettings();
        adMobService.resume();
        startRecord();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Stopped on every pause and rebuilt on resume, so a new source or FFT size takes effect.
        stopRecord();
        // Saving here keeps a drag that was not yet stored when the app is left.
        if (isCalibration()) storeCalibration();
        adMobService.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adMobService.destroy();
    }

    private void applySettings() {
        long[] pref = appPref.GetPreferences();
        int[] sources = {MediaRecorder.AudioSource.DEFAULT, MediaRecorder.AudioSource.MIC,
                MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.VOICE_COMMUNICATION};
        // A stored value of 0 to 3 picks default, mic, camcorder or voice communication, in that
        // order; anything outside 0 to 3 falls outside the array.
        source = sources[(int) pref[AppPreferences.PREF_SRC]];
        weighingRange.setWeighingType(WeighingRange.WeighingType.values()[(int) pref[AppPreferences.PREF_FRQ_WEIGHING]]);
        // Any value other than FFT_8192 gives 4096.
        fftSize = pref[AppPreferences.PREF_FFT_SIZE] == AppPreferences.FFT_8192 ? 8192 : 4096;
        stepFreq = (float) SAMPLE_RATE / fftSize;
        weighingRange.setStepFreq(stepFreq);
        weighingRange.setCorrectionTime(pref[AppPreferences.PREF_TIME_WEIGHING] == AppPreferences.S_TIME_CORR ?
                WeighingRange.CorrectionTime.S_CORRECTION : WeighingRange.CorrectionTime.F_CORRECTION);
        graph.setRangeDivision(pref[AppPreferences.PREF_BAND] == AppPreferences.BAND_OCTAVE ?
                GraphFrequency.RangeDivision.OCTAVE_RANGE : GraphFrequency.RangeDivision.OCTAVE3_RANGE);
        // Levels built under the old settings no longer match, so they are cleared and the graph
        // is redrawn.
        resetValues();
    }

    private void resetValues() {
        weighingRange.resetValue();
        graph.resetValue();
        graph.reDrawAll();
    }

    private void startRecord() {
        // Returns quietly when not resumed, already recording, the EULA is not accepted or
        // permission is missing.
        if (!resumed || soundRecord != null || !eula.StateEULA() || !hasMicrophone()) return;
        // Voice-communication recording goes through Bluetooth SCO, which is switched on here and
        // off in stopRecord.
        if (source == MediaRecorder.AudioSource.VOICE_COMMUNICATION) setBluetoothSco(true);
        // A new SoundRecord for each start picks up the current source and FFT size.
        soundRecord = new SoundRecord(AudioFormat.ENCODING_PCM_16BIT, AudioFormat.CHANNEL_IN_MONO, SAMPLE_RATE, source, fftSize);
        soundRecord.addHandler(handler);
        new Thread(soundRecord).start();
    }

    private void stopRecord() {
        if (soundRecord == null) return;
        soundRecord.stop();
        soundRecord = null;
        // source changes only in applySettings after this pause, so this switch-off matches the
        // earlier switch-on.
        if (source == MediaRecorder.AudioSource.VOICE_COMMUNICATION) setBluetoothSco(false);
    }

    private void setBluetoothSco(boolean on) {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (on) audioManager.startBluetoothSco();
        else audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(on);
    }

    private boolean isCalibration() {
        return graph.getWorkMode() == GraphFrequency.WorkMode.DRAW_CALIBRATION_T
                || graph.getWorkMode() == GraphFrequency.WorkMode.DRAW_CALIBRATION_AFC;
    }

    private void storeCalibration() {
        // The graph's curve becomes the stored one and is then handed to the measuring chain, so
        // later frames use the saved values.
        appPrefCalibr.PutPreferences(graph.getyValueUserCorection());
        appPrefCalibr.SavePreferences(calibrShared);
        weighingRange.setUserCalibration(appPrefCalibr.GetPreferences());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Position i selects WorkMode.values()[i], so this order must match the enum's.
        int[] ids = {R.id.mode_spectrum, R.id.mode_spectrum_hd, R.id.mode_oscill, R.id.mode_frq_char,
                R.id.mode_calibration_t, R.id.mode_calibration_afc};
        if (item.getItemId() == R.id.menu_settings) {
            Intent intent = new Intent(this, Preferences.class);
            // Passes the current settings as a long[] under the key Preferences.
            intent.putExtra("Preferences", appPref.GetPreferences());
            startActivity(intent);
            return true;
        }
        for (int i = 0; i < ids.length; i++) {
            if (item.getItemId() != ids[i]) continue;
            // Saves the curve of the mode being left before the mode changes.
            if (isCalibration()) storeCalibration();
            graph.setWorkMode(GraphFrequency.WorkMode.values()[i]);
            graph.setRangeDivision(graph.getRangeDivision());
            // A copy, so drags edit only the graph's array and the stored curve changes only in
            // storeCalibration.
            if (isCalibration()) graph.setyValueUserCorection(appPrefCalibr.GetPreferences().clone());
            if (graph.getWorkMode() == GraphFrequency.WorkMode.DRAW_OSCILL) graph.setTimeProperties(60, 0);
            // Clears the levels so the new mode starts from fresh values.
            resetValues();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
