/*
 * Singleton holding one frame's magnitudes, band peaks and centroids, plus a static layout that
 * groups FFT bins from 10 upwards into display bands on a warped-log or a linear scale.
 * configure(n) builds that layout, and binIndex, bandStart and bandSize stay null until it runs,
 * so the conversion methods need it first. update rebuilds the Fft when the frame size changes,
 * runs the transform into this object and passes maxValue to AudioCapture.updateMax. Conversions
 * chain band to bin here with bin to Hz in AudioCapture; the smoothing statics are shared with
 * Fft.
 */
package ru.talrolor.furie.peak;

import java.util.Arrays;

import ru.talrolor.furie.BaseActivity;

public class Spectrum {

    public static int smoothCount;
    public static boolean smoothing;
    private static Spectrum instance;
    /**
     * Shared by every instance and replaced by configure, which also resizes smoothed, peakHold
     * and magnitudes.
     */
    private static int bins = 6;
    public static int bandCount = bins;
    public static int[] binIndex;
    public static int[] bandStart;
    public static int[] bandSize;
    public static float[] smoothed = new float[bins];
    public static float[] peakHold = new float[bins];
    private static double logMin = 1.0;
    private static double logScale = 3.0;
    private static int scale = 400;
    public static boolean linear = false;
    private static long lastTime = 0;
    /**
     * Sized from the frame size at class load; update replaces it whenever frameSize * channels
     * differs.
     */
    private static Fft fft = new Fft(AudioCapture.frameSize);
    private static int frameCounter = 0;

    float[] raw, scratch;

    public float[] bandValues, bandCentroids, magnitudes;

    public float maxValue;

    private Spectrum() {
        raw = new float[bins];
        scratch = new float[bins];

        bandValues = new float[bandCount];
        bandCentroids = new float[bandCount];

        magnitudes = new float[bins + 2];
        maxValue = 0.f;
    }

    /**
     * The integer part picks the band through binIndex and the fraction is scaled by that band's
     * size, so bin 122.6 in a band of 3 bins gives band + 0.2. Indices past the table use the last
     * bin, and bins below 10 give 0.
     */
    public static float binToBand(float index) {
        int i = (int) index;
        float fraction = index - i;
        int pos;

        if (i < 0) return 0;

        if (i >= binIndex.length)
            i = binIndex.length - 1;

        if (i < 10) return 0.f;

        pos = binIndex[i];

        return pos + (bandSize[pos] > 0 ? fraction / (float) bandSize[pos] : 0.0f);
    }

    /**
     * The alternate-rate layout squares the bin number; the default uses its fourth root.
     */
    private static double warp(int bin) {
        if (AudioCapture.useAltRates)
           return bin * bin;
        else
           return Math.sqrt(Math.sqrt(bin));
    }

    public static float frequencyToBand(float freq) {
        return binToBand(AudioCapture.toBins(freq));
    }

    public static Spectrum getInstance() {
        if (instance == null)
            instance = new Spectrum();

        return instance;
    }

    public static float getA440Band() {
        return binToBand(AudioCapture.toBins(440f));
    }

    /**
     * Bands past the table give the bin count and negative bands give 10; a band of size 0 returns
     * its start without interpolating.
     */
    public static float bandToBin(float position) {

        int band = (int) position;

        if (band >= bandStart.length)
            return bins;

        if (band < 0) return 10.f;

        float p = position - band;

        if (bandSize[band] < 1)
            return bandStart[band];

        return bandStart[band] + bandSize[band] * p;
    }

    /**
     * On the log scale bin 10 maps to 0 and the last bin to scale; on the linear scale logScale is
     * bins per unit, so (n - 10) / logScale also runs from 0 to scale.
     */
    private static int logPosition(int n) {

        if (!linear) {
            return (int) ((Math.log10(warp(n)) - logMin) / logScale * scale);
        }

        return (int) ((n - 10) / logScale);
    }

    public static float bandToFrequency(float band) {

        return AudioCapture.toFrequency(bandToBin(band));
    }

    public static boolean isSmoothing() {
        return smoothing;
    }

    public static void resetSmoothing() {
        Arrays.fill(smoothed, 0.f);
        Arrays.fill(peakHold, 0.f);
        smoothing = false;
        smoothCount = 0;
    }

    public static void enableSmoothing() {
        resetSmoothing();
        smoothing = true;
        smoothCount = 7;
    }

    public void update() {

        // The FFT covers all channels, so its length is frameSize * channels.
        if (fft.size != AudioCapture.frameSize * AudioCapture.channels)
            fft = new Fft(AudioCapture.frameSize * AudioCapture.channels);

        fft.transform(this);

        AudioCapture.updateMax(maxValue);

        frameCounter++;
        if (frameCounter > 1)
            frameCounter = 0;
    }

    public void configure(int n) {
        bins = n;
        maxValue = 0.f;
        raw = new float[bins];
        scratch = new float[bins];
        smoothing = false;
        smoothCount = 0;

        smoothed = new float[bins];
        peakHold = new float[bins];
        magnitudes = new float[bins + 2];
        Arrays.fill(smoothed, 0.f);
        Arrays.fill(peakHold, 0.f);
        Arrays.fill(magnitudes, 0.f);

        if (!linear) {
            double min = warp(10);
            double max = warp(bins - 1);
            logMin = Math.log10(min);
            logScale = Math.log10(max) - logMin;
            // from BaseActivity.maxWidth
            scale = BaseActivity.Companion.getMaxWidth();
            if (AudioCapture.useAltRates) {
                scale = 840;
                if (AudioCapture.channels == 2)
                    scale += 331;
            } else {
                scale = 430;
                if (AudioCapture.channels == 2)
                    scale += 291;
            }
        } else {
            logMin = 0;
            logScale = 300;
            if (AudioCapture.useAltRates) {
                scale = 600;
                if (AudioCapture.channels == 2)
                    scale = 900;
            } else {
                scale = 400;
                if (AudioCapture.channels == 2)
                    scale = 700;
            }
            logScale = (bins - 10) / (double) scale;
        }

        binIndex = new int[bins];
        Arrays.fill(binIndex, -1);

        // Consecutive bins with the same integer position share a band, and a new band starts
        // whenever the position increases, so bands widen where the scale is compressed; bins
        // below 10 keep -1.
        int prev = logPosition(10);
        bandCount = 0;
        binIndex[10] = prev;
        for (int i = 10; i < bins; i++) {
            int pos = logPosition(i);

            if (pos - prev > 0) {
                bandCount++;
                prev = pos;
            }
            binIndex[i] = bandCount;
        }

        // bandCount held the last band index; adding one turns it into the count.
        bandCount++;

        bandStart = new int[bandCount];
        bandSize = new int[bandCount];

        bandValues = new float[bandCount];
        bandCentroids = new float[bandCount];

        Arrays.fill(bandCentroids, 0.f);
        Arrays.fill(bandStart, -1);
        Arrays.fill(bandSize, 0);

        // Counts each band's bins and records its first bin, scanning upwards.
        for (int i = 10; i < bins; i++) {
            bandSize[binIndex[i]]++;
            if (bandStart[binIndex[i]] < 0)
                bandStart[binIndex[i]] = i;
        }

        // empty bands take the start of the previous band
        prev = 10;

        for (int i = 0; i < bandStart.length; i++) {
            if (bandStart[i] < 0) {
                bandStart[i] = prev;
            } else {
                prev = bandStart[i];
            }
        }
    }
}
