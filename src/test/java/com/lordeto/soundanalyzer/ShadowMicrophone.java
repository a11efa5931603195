package com.lordeto.soundanalyzer;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Microphone stand-in for the tests and the Launcher: a Robolectric shadow of AudioRecord that reports a
 * phone-like minimum buffer (Robolectric's own reports 22050 bytes, which makes SoundRecord refuse an FFT
 * size of 4096) and reads the samples given to feed(), looped, until the given count has been read. Then
 * it reads nothing, like a microphone that has gone quiet.
 */
@Implements(AudioRecord.class)
public class ShadowMicrophone {
    public static final int MIN_BUFFER_BYTES = 3584;

    private static short[] samples = new short[1];
    private static int position;
    private static int remaining;
    private static boolean starved;

    public static synchronized void feed(short[] newSamples, int count) {
        samples = newSamples;
        position = 0;
        remaining = count;
        starved = false;
    }

    /** Waits until the recording thread has read all that was fed and asks for more. */
    public static void awaitRead() throws InterruptedException {
        for (int i = 0; i < 12000 && !isStarved(); i++) Thread.sleep(5);
    }

    private static synchronized boolean isStarved() {
        return starved;
    }

    @Implementation
    protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
        return MIN_BUFFER_BYTES;
    }

    @Implementation
    protected int native_read_in_short_array(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking)
            throws InterruptedException {
        synchronized (ShadowMicrophone.class) {
            if (remaining > 0) {
                for (int i = 0; i < sizeInShorts; i++) audioData[offsetInShorts + i] = samples[position++ % samples.length];
                remaining -= sizeInShorts;
                return sizeInShorts;
            }
            starved = true;
        }
        Thread.sleep(5);
        return 0;
    }
}
