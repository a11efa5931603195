/*
 * Runs SoundRecord against Robolectric's AudioRecord shadow and collects every message it posts to
 * a main-looper Handler. The first test records a generated sine on a background thread until four
 * messages arrive, then checks for one MSG_INFO carrying the FFT size followed by MSG_DATA power
 * spectra peaking at the sine's bin. The second test runs a recorder whose 4096 buffer is below
 * the shadow's minimum and expects a single MSG_INFO carrying MSG_ERROR_1.
 */
package com.lordeto.soundanalyzer;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Under Robolectric's own AudioRecord shadow, whose minimum buffer is 22050 bytes. */
@RunWith(RobolectricTestRunner.class)
public class SoundRecordTest {
    /**
     * Filled on the test thread, which runs the main looper whenever the tests idle it.
     */
    private final List<Message> messages = new ArrayList<>();

    private SoundRecord record(int bufferSize) {
        SoundRecord record = new SoundRecord(AudioFormat.ENCODING_PCM_16BIT, AudioFormat.CHANNEL_IN_MONO, 44100,
                MediaRecorder.AudioSource.MIC, bufferSize);
        record.addHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles the original message once handleMessage
                // returns.
                messages.add(Message.obtain(msg));
            }
        });
        return record;
    }

    @Test
    public void sineGivesInfoThenFramesPeakingAtItsBinUntilStopped() throws Exception {
        final int bin = 186; // 1001 Hz at 8192 points
        ShadowAudioRecord.AudioRecordSource sine = new ShadowAudioRecord.AudioRecordSource() {
            private int n;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // n carries over between reads, so the wave stays continuous across buffers, and
                // each 8192 samples hold exactly 186 whole periods at amplitude 1000.
                for (int i = 0; i < size; i++, n++) buffer[offset + i] = (short) (1000 * Math.sin(2 * Math.PI * bin * n / 8192));
                return size;
            }
        };
        // Every AudioRecord gets this same source.
        ShadowAudioRecord.setSourceProvider(audioRecord -> sine);
        SoundRecord record = record(8192);
        Thread thread = new Thread(record);
        thread.start();
        // Up to 1000 rounds of 5 ms, about 5 s; posted messages reach the handler only when the
        // looper is idled.
        for (int i = 0; i < 1000 && messages.size() < 4; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        record.stop();
        // The thread must have left run() after stop(); a loop that ignored stop would fail the
        // isAlive check.
        thread.join(5000);
        assertFalse(thread.isAlive());

        assertEquals(SoundRecord.MSG_INFO, messages.get(0).what);
        assertEquals(8192, messages.get(0).arg1);
        for (Message frame : messages.subList(1, 4)) {
            assertEquals(SoundRecord.MSG_DATA, frame.what);
            float[] power = (float[]) frame.obj;
            // Half the 8192 FFT points.
            assertEquals(4096, power.length);
            assertEquals(bin, FFTTest.peak(power));
        }
    }

    @Test
    public void bufferTooSmallForTheMinimumGivesError1() {
        // run() is called directly, so it finishes on the test thread before the looper is idled
        // to deliver its message.
        record(4096).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages.size());
        assertEquals(SoundRecord.MSG_INFO, messages.get(0).what);
        assertEquals(SoundRecord.MSG_ERROR_1, messages.get(0).arg1);
    }
}
