/*
 * Feeds synthetic power spectra into WeighingRange and checks the band levels, total and maximum
 * it derives, the effect of A weighting on one band, and how F and S time weighting approach a
 * steady tone. Each spectrum is a zeroed array up to 22050 Hz with power placed in the bins
 * nearest the given frequencies.
 */
package com.lordeto.soundanalyzer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WeighingRangeTest {
    /**
     * Indexes in putNewData's band array of the bands holding 400, 1000 and 200 Hz.
     */
    private static final int BANDS_400 = 12, BANDS_1000 = 16, BANDS_200 = 9;

    private static WeighingRange range(float step, WeighingRange.CorrectionTime time, WeighingRange.WeighingType type) {
        WeighingRange range = new WeighingRange();
        range.setStepFreq(step);
        range.setCorrectionTime(time);
        range.setWeighingType(type);
        return range;
    }

    /** Bins 8 Hz apart, so that F time weighting takes each frame whole (timeCoeff 1). */
    private static WeighingRange range(WeighingRange.WeighingType type) {
        return range(8f, WeighingRange.CorrectionTime.F_CORRECTION, type);
    }

    private static float[] spectrum(float step, float... frequencyAndPower) {
        // With an 8 Hz step this gives 2756 bins, and 1000 Hz lands in bin 125.
        float[] data = new float[(int) (22050 / step)];
        for (int i = 0; i < frequencyAndPower.length; i += 2) data[Math.round(frequencyAndPower[i] / step)] = frequencyAndPower[i + 1];
        return data;
    }

    @Test
    public void knownSpectrumGivesThirdOctaveLevelsAndTotal() {
        WeighingRange range = range(WeighingRange.WeighingType.Z_WEIGHING);
        float[] bands = range.putNewData(spectrum(8f, 400, 1e4f, 1000, 1e6f));

        assertEquals(WeighingRange.NUMBER_LINE, bands.length);
        for (int i = 0; i < bands.length; i++) {
            // Levels are 10·log10 of power: 1e4 gives 40 dB, 1e6 gives 60 dB, and bands with no
            // power give 0.
            float expected = i == BANDS_400 ? 40 : i == BANDS_1000 ? 60 : 0;
            assertEquals("band " + i, expected, bands[i], 0.01f);
        }
        // Powers add before the log: 10·log10(1010000) ≈ 60.04 dB.
        assertEquals(10 * Math.log10(1e6 + 1e4), range.getTotalLevel(), 0.01);
        assertEquals(60, range.getMaxLevel(), 0.01);
        assertEquals(1000, range.getMaxLevelFrequency(), 0.01);
    }

    @Test
    public void aWeightingLowersALowBandByItsCoefficient() {
        float z = range(WeighingRange.WeighingType.Z_WEIGHING).putNewData(spectrum(8f, 200, 1e6f))[BANDS_200];
        float a = range(WeighingRange.WeighingType.A_WEIGHING).putNewData(spectrum(8f, 200, 1e6f))[BANDS_200];
        // With the same input, A weighting differs from Z only by the band's coefficient, within
        // 0.05 dB.
        assertEquals(WeighingRange.A_WEIGHT_COEFF[BANDS_200], a - z, 0.05f);
    }

    @Test
    public void slowTimeWeightingMovesMoreSlowlyThanFast() {
        // 44100/4096 ≈ 10.77 Hz per bin, for which F weighting no longer takes each frame whole.
        float step = 44100f / 4096;
        WeighingRange fast = range(step, WeighingRange.CorrectionTime.F_CORRECTION, WeighingRange.WeighingType.Z_WEIGHING);
        WeighingRange slow = range(step, WeighingRange.CorrectionTime.S_CORRECTION, WeighingRange.WeighingType.Z_WEIGHING);
        float[] tone = spectrum(step, 1000, 1e6f);

        fast.putNewData(tone.clone());
        slow.putNewData(tone.clone());
        // After one frame, F has already risen past 40 dB while S is still below 10.
        assertTrue(fast.getTotalLevel() > 40 && slow.getTotalLevel() < 10);
        // Drawing is not yet allowed after a single frame.
        assertFalse(fast.getPermissionToDraw());
        for (int i = 0; i < 200; i++) {
            fast.putNewData(tone.clone());
            slow.putNewData(tone.clone());
        }
        // After 201 frames both have settled at the tone's 60 dB.
        assertEquals(60, fast.getTotalLevel(), 0.1);
        assertEquals(60, slow.getTotalLevel(), 0.1);
        assertTrue(fast.getPermissionToDraw());
        // S's recorded minimum stays below its maximum from its slow rise.
        assertTrue(slow.getTotalLevelMin() < slow.getTotalLevelMax());
    }
}
