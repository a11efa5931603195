/*
 * Computes a power spectrum from 16-bit samples with an iterative radix-2 FFT. The input is
 * zero-padded to 4096 or 8192 points and placed in bit-reversed order. It is then combined in
 * log2(N) stages of butterflies, and the squared magnitudes of the lower half of the bins are
 * scaled by 1/N². Each call allocates new working and result arrays.
 */
package com.lordeto.soundanalyzer;

public class FFT {
    private short size;

    private short log2Size;

    private float[] real;//действительная часть
    private float[] imag;//мнимая часть
    private float[] power;

    public float[] FFTtransformation(short[] in, short sizeIn){

        int sizeSquared;
        short i, j, k;//счётчики
        float fRw, fIw, fR1, fI1, fR2, fI2, angleStep; //вычисления для преобразования Фурье
        short n; //номер

        if (sizeIn <= 4096){
            size = 4096;
            log2Size = 12;
        } else if (sizeIn <= 8192){
            size = 8192;
            log2Size = 13;
        }

        real = new float[size];
        imag = new float[size];

        //перестановка входных отсчётов в бит-реверсном порядке
        for (i = 0; i < size; i++) {
            n = 0;//начальное значение
            for (j = log2Size; j >= 0; j--){
                // Mirrors the bits of i into n; with 12 bits, i = 1 gives n = 2048.
                if ((((i >> j) & 1) != 0)) n += (1 << (log2Size - j - 1));
            }
            if (i < sizeIn) real[n] = in[i];
            else real[n] = 0.0f;
            imag[n] = 0.0f;
        }

        int lDif = 1;
        int point = 0;

        for (i = 1; i <= log2Size; i++){
            // At each stage, lDif is the half-width of a butterfly group (1, 2, 4, ...), and the
            // twiddle factor for position k is e^(-iπk/lDif).
            angleStep = (float)Math.PI / lDif;

            for (j = 0; j < size / (lDif * 2); j++){
                for (k = 0; k < lDif; k++){
                    fRw = (float)Math.cos(-k * angleStep);
                    fIw = (float)Math.sin(-k * angleStep);
                    fR2 = real[point + k + lDif]*fRw-imag[point + k + lDif]*fIw;
                    fI2 = real[point + k + lDif]*fIw+imag[point + k + lDif]*fRw;
                    real[point + k + lDif] = fR2;
                    imag[point + k + lDif] = fI2;
                    fR1 = real[point + k] + real[point + k + lDif];
                    fI1 = imag[point + k] + imag[point + k + lDif];
                    fR2 = real[point + k] - real[point + k + lDif];
                    fI2 = imag[point + k] - imag[point + k + lDif];
                    real[point + k] = fR1;
                    imag[point + k] = fI1;
                    real[point + k + lDif] = fR2;
                    imag[point + k + lDif] = fI2;
                }
                point += lDif * 2;
            }
            point = 0;
            lDif *= 2;
        }

        // 8192² still fits in an int. Halving keeps only bins 0..N/2-1, since for real input the
        // upper half mirrors them; for example, 4096 points give 2048 bins.
        sizeSquared = size * size;
        size = (short)(size / 2);
        power = new float[size];
        for (i = 0; i < power.length; i++){
            power[i] = (real[i] * real[i] + imag[i] * imag[i]) / sizeSquared;
        }

        return power;
    }
}
