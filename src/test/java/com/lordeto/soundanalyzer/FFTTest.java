/*
 * Checks FFT.FFTtransformation on sines that lie exactly on one bin, at both FFT sizes.
 */
package com.lordeto.soundanalyzer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FFTTest {

    static int peak(float[] power) {
        int peak = 0;
        // The strict > keeps the lowest index among equal maxima.
        for (int i = 0; i < power.length; i++) if (power[i] > power[peak]) peak = i;
        return peak;
    }

    /** A sine of amplitude A at bin k's frequency gives power A²/4 at bin k and nearly none elsewhere. */
    @Test
    public void sineAtABinPeaksThereWithNormalisedPower() {
        int[][] sizeAndBin = {{4096, 100}, {8192, 300}};
        for (int[] c : sizeAndBin) {
            short[] in = new short[c[0]];
            // Exactly c[1] whole cycles per frame, so no energy leaks into other bins.
            for (int i = 0; i < in.length; i++) in[i] = (short) Math.round(1000 * Math.sin(2 * Math.PI * c[1] * i / c[0]));
            float[] power = new FFT().FFTtransformation(in, (short) c[0]);

            assertEquals(c[0] / 2, power.length);
            int peak = peak(power);
            assertEquals(c[1], peak);
            // 1000² / 4 = 250000; the tolerance covers rounding the samples to short.
            assertEquals(250000f, power[peak], 250f);
            assertEquals(0f, power[c[1] + 5], 1f);
        }
    }
}
