/*
 * Runs an in-place radix-2 FFT over the sample array returned by
 * MainActivity.Companion.getSamples() and writes the results into a Spectrum. transform
 * bit-reverses the samples, runs the butterfly stages and computes magnitudes from bin 10 up. It
 * then optionally subtracts the learned floor, finds the maximum and zeroes a quiet frame, and
 * reduces each band to a peak and a centroid through computePeak. While Spectrum.smoothCount is
 * positive it also feeds Spectrum's static smoothed and peakHold arrays, which later frames
 * subtract. The constructor's twiddle tables tie an instance to one size, so Spectrum rebuilds it
 * when the frame size changes.
 */
package ru.talrolor.furie.peak;

import java.util.Arrays;

import ru.talrolor.furie.MainActivity;
import ru.talrolor.furie.idle.SpectrumState;

public class Fft {

    public int size;
    public int logSize;
    float[] cosTable;
    float[] sinTable;
    private boolean ready = false;
    private float centroid = 0.f;

    float[] imag = new float[0];

    public Fft(int n) {
        this.size = n;
        // Example: n = 4096 gives logSize 12; a size that is not a power of two fails the check
        // below.
        this.logSize = (int) (Math.log(n) / Math.log(2));
        if (n != (1 << logSize))
            throw new RuntimeException("FFT length must be power of 2");

        // precompute tables
        cosTable = new float[n / 2];
        sinTable = new float[n / 2];

        for (int i = 0; i < n / 2; i++) {
            // The tables hold the twiddle factors e^(-2πik/n) for k below n/2.
            cosTable[i] = (float) Math.cos(-2 * Math.PI * i / n);
            sinTable[i] = (float) Math.sin(-2 * Math.PI * i / n);
        }

    }

    /**
     * Returns the largest value in arr[start..start+q] and leaves in centroid the weighted position
     * of the energy within that span, from 0 at the start to 1 at the end, clamped to [-0.05,
     * 1.05].
     */
    private float computePeak(float[] arr, int start, int q) {
        float avg, sum, peak, v;
        // Reset first so every early return leaves centroid at zero rather than the previous band's
        // value.
        centroid = 0.f;

        if (q == 0)
            return 0.f;

        if (q == 1)
            return arr[start];

        // only bands starting above bin 10 and fitting into the array are measured
        if (start <= 10 || start + q >= arr.length)
            return 0.f;

        avg = 0.f;
        sum = 0.f;
        peak = 0.f;

        // The loop is inclusive, so q + 1 bins are read; adding 1 to each keeps sum positive when
        // magnitudes are zero.
        for (int i = start; i <= start + q; i++) {
            v = arr[i] + 1;
            sum += v;

            avg += v * (i - start);

            if (arr[i] > peak)
                peak = arr[i];
        }

        // Dividing by sum gives the weighted mean offset and dividing by q scales it to 0..1; with
        // q = 4 and equal values the mean offset 2 becomes 0.5.
        avg /= sum * q;

        if (avg < -0.05F)
            avg = -0.05F;
        else if (avg > 1.05F)
            avg = 1.05F;

        centroid = avg;
        return peak;
    }

    public float magnitude(float real, float imag) {
        return (float) Math.sqrt(real * real + imag * imag);
    }

    public void transform(Spectrum spec) {
        float tReal, tImaginary;
        float temp;
        int size, logSize;

        // The sample array is transformed in place, so its contents are lost after this call.
        float[] real = MainActivity.Companion.getSamples();

        size = this.size;
        logSize = this.logSize;

        if (real.length != imag.length)
            imag = new float[real.length];

        // The input is real, so the imaginary parts start at zero.
        Arrays.fill(imag, 0.f);

        // Bit-reverse
        int j = 0;
        // j holds the bit-reversed value of i, built by adding the top bit with a carry running
        // downwards; each pair is swapped once, when i < j.
        int n2 = size / 2;
        for (int i = 1; i < size - 1; i++) {
            int n1 = n2;
            while (j >= n1) {
                j = j - n1;
                n1 = n1 / 2;
            }
            j += n1;

            if (i < j) {
                temp = real[i];
                real[i] = real[j];
                real[j] = temp;
                temp = imag[i];
                imag[i] = imag[j];
                imag[j] = temp;
            }
        }

        // FFT
        int half = 1;
        // Stage l combines blocks of size half into blocks of size 2 * half; the twiddle index
        // steps by size / step, e.g. for size 8 stage 0 uses only index 0 and stage 2 uses 0 to 3.
        for (int l = 0; l < logSize; l++) {
            int step = half + half;
            int i = 0;
            for (j = 0; j < half; j++) {
                float c = cosTable[i];
                float s = sinTable[i];
                i += 1 << (logSize - l - 1);
                for (int k = j; k < size; k += step) {
                    int k2 = k + half;
                    tReal = c * real[k2] - s * imag[k2];
                    tImaginary = s * real[k2] + c * imag[k2];
                    real[k2] = real[k] - tReal;
                    imag[k2] = imag[k] - tImaginary;
                    real[k] += tReal;
                    imag[k] += tImaginary;
                }
            }
            half = step;
        }

        // calculate signal magnitudes

        spec.maxValue = 0.f;

        // Bins below 10 are not recomputed and are excluded from the maximum and the bands.
        for (int i = 10; i < spec.magnitudes.length; i++) {
            spec.magnitudes[i] = magnitude(real[i], imag[i]);
        }

        // The learned floor is subtracted only once learning has finished, when smoothCount has
        // reached 0.
        if (Spectrum.smoothing && !(Spectrum.smoothCount > 0)) {
            // limit spectrum, subtracting the smoothed
            for (int i = 10; i < Spectrum.smoothed.length; i++) {
                spec.magnitudes[i] -= Spectrum.smoothed[i];
                if (spec.magnitudes[i] < 0) spec.magnitudes[i] = 0.f;
            }
        }

        for (int i = 10; i < spec.magnitudes.length; i++)
            if (spec.magnitudes[i] > spec.maxValue)
                spec.maxValue = spec.magnitudes[i];

        // A frame whose largest magnitude is below 0.28 is cleared completely.
        if (spec.maxValue < 10 * 0.028)
            Arrays.fill(spec.magnitudes, 0.f);

        // While frozen, band values and centroids keep their last results.
        if (!SpectrumState.analyzer.isPeakHold()) {
            for (int i = 0; i < Spectrum.bandCount; i++) {
                j = Spectrum.bandStart[i];

                spec.bandValues[i] = computePeak(spec.magnitudes, j, Spectrum.bandSize[i]);
                // computePeak reports its centroid in a field, so it must be read straight after
                // each call.
                spec.bandCentroids[i] = centroid;
            }
        }

        // smoothCount is set to 7 by enableSmoothing. That frame sets smoothed to magnitude / 7
        // and peakHold to magnitude; frames 6 to 1 add magnitude / 7 and keep the maximum, and at
        // 1 smoothed becomes the mean of this average and the peak. A steady magnitude of 7 ends
        // with smoothed = 7.
        if (Spectrum.smoothCount > 0) {
            if (Spectrum.smoothCount >= 7) {
                Spectrum.smoothCount = 7;
                for (int i = 10; i < Spectrum.smoothed.length; i++) {
                    Spectrum.smoothed[i] = spec.magnitudes[i] / Spectrum.smoothCount;
                    Spectrum.peakHold[i] = spec.magnitudes[i];
                }
            } else {
                for (int i = 10; i < Spectrum.smoothed.length; i++) {
                    Spectrum.smoothed[i] += spec.magnitudes[i] / 7;
                    if (spec.magnitudes[i] > Spectrum.peakHold[i])
                        Spectrum.peakHold[i] = spec.magnitudes[i];

                    if (Spectrum.smoothCount == 1)
                        Spectrum.smoothed[i] = (Spectrum.smoothed[i] + Spectrum.peakHold[i]) / 2;
                }
            }

            if (Spectrum.smoothCount >= 0) Spectrum.smoothCount--;
        }
    }
}
