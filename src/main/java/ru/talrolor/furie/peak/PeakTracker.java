/*
 * Turns one frame of amplitudes into smoothed values, a peak bin with a refined fractional
 * position, mean and deviation figures, an adaptive threshold, optional local-maximum markers and
 * an RGB colour. Each frame goes through process. It picks either the raw input or a per-bin held
 * maximum as its source and smooths it with a centred moving average read through SourceLookup. It
 * then adds up the statistics and colour through addColorAt, adjusts positions with the errors
 * array, adapts the threshold and finally calls update to turn the colour into byte values. The
 * static maxLevel and bias are shared by every instance and are set through Presets.apply. The
 * getters return the results of the last process call.
 */
package ru.talrolor.furie.peak;

import java.util.Arrays;

import ru.talrolor.furie.MainActivity;
import ru.talrolor.furie.calibration.Calibration;

public final class PeakTracker {
    public static final Presets Companion;
    /**
     * Channel value used for all three channels when the colour is too dim to show. It starts at
     * 255, and Presets.apply sets it to 254 or 0.
     */
    private static float maxLevel;
    /**
     * Added to the peak/threshold ratio in update. A larger bias gives a brighter colour for the
     * same signal.
     */
    private static float bias;
    private float peakValue;
    private float threshold;
    private float meanAboveThreshold;
    private int peakIndex;
    private float peakPosition;
    private float mean;
    private int windowSize;
    private int halfWindow;
    private boolean adapt;
    private boolean rising;
    private boolean peakDetect;
    private float deviation;
    private int countdown;
    private float red;
    private float green;
    private float blue;
    private int redByte;
    private int greenByte;
    private int blueByte;
    /**
     * Width of each colour band on the 0..100 scale that addColorAt uses. With offset 12 and width
     * 8, the bands end at 20, 28, 36, 44, 52 and 60.
     */
    private static float width;
    private static float offset;
    /**
     * Equal to 100 / source length, so bin index times scale maps onto 0..100. For example, with
     * 200 bins, bin 40 maps to 20.
     */
    private float scale;
    private float[] source;
    private float[] values;
    private float[] positions;
    private float[] maxima;
    /**
     * For each bin, the preset index current when its held maximum was last raised. It is passed
     * with maxima to applyCorrectionBySerial.
     */
    private int[] stamps;
    private float[] peaks;
    /**
     * Preset index that maxima were last corrected for, so the correction runs once per preset
     * change and not every frame.
     */
    private int generation;
    private boolean enabled;
    
    public static final void setBias(float bias) {
        PeakTracker.bias = bias;
    }
    
    public static final float[] getSource(PeakTracker tracker) {
        return tracker.source;
    }
    
    public static final void setMaxLevel(float maxLevel) {
        PeakTracker.maxLevel = maxLevel;
    }
    
    public final float getMean() {
        return this.mean;
    }
    
    // Adds the spectral colour of the bin at this index, weighted by the amplitude, to the running colour.
    public final float addColorAt(int index, float amplitude) {
        float red = 1.0f;
        float green = 0.0f;
        float blue = 0.0f;
        final float position = index * this.scale;
        if (position <= PeakTracker.offset) {
            blue += 0.0f;
        }
        else if (position <= PeakTracker.offset + PeakTracker.width) {
            green += 0.0f + (position - PeakTracker.offset) / PeakTracker.width;
            blue += 0.0f;
        }
        else if (position <= PeakTracker.offset + 2 * PeakTracker.width) {
            red = 0.0f + (PeakTracker.offset + 2 * PeakTracker.width - position) / PeakTracker.width;
            blue += 0.0f;
            green += 1.0f;
        }
        else if (position <= PeakTracker.offset + 3 * PeakTracker.width) {
            blue += 0.0f + (position - (PeakTracker.offset + 2 * PeakTracker.width)) / PeakTracker.width;
            red = 0.0f;
            green += 1.0f;
        }
        else if (position <= PeakTracker.offset + 4 * PeakTracker.width) {
            green += 0.0f + (PeakTracker.offset + 4 * PeakTracker.width - position) / PeakTracker.width;
            blue += 1.0f;
            red = 0.0f;
        }
        else if (position <= PeakTracker.offset + 5 * PeakTracker.width) {
            blue += 1.0f;
            red = 0.0f;
        }
        else if (position <= PeakTracker.offset + 6 * PeakTracker.width) {
            red = 0.0f + (position - (PeakTracker.offset + 5 * PeakTracker.width)) / (2 * PeakTracker.width);
            blue += 1.0f;
        }
        else {
            red = 0.5f;
            blue += 0.0f + 1;
        }
        final float redPart = red * amplitude;
        final float greenPart = green * amplitude;
        final float bluePart = blue * amplitude;
        this.red += redPart;
        this.green += greenPart;
        this.blue += bluePart;
        return bluePart;
    }
    
    /**
     * Scales the accumulated colour so its brightest channel becomes 254 × (peak / (4 × threshold)
     * + bias). process raises threshold to at least peakValue before calling this, so the ratio
     * term is at most 0.25. For example, with peak equal to threshold and bias 0.65, the brightest
     * channel becomes about 228.6.
     */
    private final void update() {
        if (this.peakValue < 0.35f || this.threshold < 0.35f) {
            this.red = PeakTracker.maxLevel;
            this.green = PeakTracker.maxLevel;
            this.blue = PeakTracker.maxLevel;
        }
        else {
            final float factor = Math.max(this.red, Math.max(this.green, this.blue)) / 254.0f / (this.peakValue / (this.threshold * 4.0f) + PeakTracker.bias);
            // A near-zero factor would blow the channels up, so the fallback grey or black is used
            // instead.
            if (factor < 0.001f) {
                this.red = PeakTracker.maxLevel;
                this.green = PeakTracker.maxLevel;
                this.blue = PeakTracker.maxLevel;
            }
            else {
                this.red /= factor;
                this.green /= factor;
                this.blue /= factor;
            }
            // The result is nearly black, so the fallback level replaces it.
            if (this.blue < 10.0f && this.red < 10.0f && this.green < 10.0f) {
                this.red = PeakTracker.maxLevel;
                this.green = PeakTracker.maxLevel;
                this.blue = PeakTracker.maxLevel;
            }
        }
        this.redByte = ((int)this.red & 0xFF);
        this.greenByte = ((int)this.green & 0xFF);
        this.blueByte = ((int)this.blue & 0xFF);
    }
    
    /**
     * Clears the smoothed values and the held maxima and restores identity positions. peaks and
     * the statistics are left untouched.
     */
    public final void reset() {
        Arrays.fill(this.values, 0.0f);
        Arrays.fill(this.maxima, 0.0f);
        Arrays.fill(this.stamps, CalibrationCurve.companion.getPresetIndex());
        for (int length = this.positions.length, i = 0; i < length; ++i) {
            this.positions[i] = (float)i;
        }
    }
    
    public final float getPeakValue() {
        return this.peakValue;
    }
    
    public final float getThreshold() {
        return this.threshold;
    }
    
    public final float getMeanAboveThreshold() {
        return this.meanAboveThreshold;
    }
    
    public final int getPeakIndex() {
        return this.peakIndex;
    }
    
    public final float getPeakPosition() {
        return this.peakPosition;
    }
    
    /**
     * A size below 3 turns smoothing off (size 0). Any other size is forced odd and centred: 4
     * becomes half 1, size 3, and 6 becomes size 5. Returns this so calls can be chained.
     */
    public final PeakTracker setWindowSize(int windowSize) {
        this.windowSize = windowSize;
        if (this.windowSize < 3) {
            final int emptyWindow = 0;
            this.halfWindow = emptyWindow;
            this.windowSize = emptyWindow;
        }
        else {
            this.halfWindow = (this.windowSize - 1) / 2;
            this.windowSize = this.halfWindow * 2 + 1;
        }
        return this;
    }
    
    public final float getDeviation() {
        return this.deviation;
    }
    
    public final void setAdapt(boolean adapt) {
        this.adapt = adapt;
    }
    
    public final int getWindowSize() {
        return this.windowSize;
    }
    
    public final boolean isAdapt() {
        return this.adapt;
    }
    
    public final void setPeakDetect(boolean peakDetect) {
        this.peakDetect = peakDetect;
    }
    
    /**
     * mSource must not be empty, because positions[0] and values[1] are indexed. errors must cover
     * every interior index. Call once per frame. The countdown and threshold logic count calls as
     * frames.
     */
    public final void process(float[] mSource, float[] errors) {
        float sum = 0.0f;
        int i = 0;
        int selectedCount = 0;
        final PeakTracker peakTracker = this;
        int length = 0;
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(mSource, "mSource");
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(errors, "errors");
        final SourceLookup lookup = new SourceLookup(this);
        // A new input length reallocates every per-bin array. peaks start at -1, meaning no peak,
        // and stamps start at the current preset index.
        if (mSource.length != this.values.length) {
            int length2 = mSource.length;
            this.values = new float[length2];
            float[] positions = new float[length2];
            for (int j = 0; j < length2; ++j) {
                positions[j] = (float)j;
            }
            this.positions = positions;
            this.maxima = new float[length2];
            int[] stamps = new int[length2];
            for (int j = 0; j < length2; ++j) {
                stamps[j] = CalibrationCurve.companion.getPresetIndex();
            }
            this.stamps = stamps;
            float[] peaks = new float[length2];
            for (int j = 0; j < length2; ++j) {
                peaks[j] = -1.0f;
            }
            this.peaks = peaks;
            this.reset();
        }
        // When enabled, maxima keeps the largest value seen per bin since the last reset. source
        // then points at maxima, so smoothing and statistics follow the held maxima and not the
        // current frame.
        if (this.enabled) {
            length = mSource.length;
            for (int j = 0; j < length; ++j) {
                if (peakTracker.maxima[j] < mSource[j]) {
                    peakTracker.maxima[j] = mSource[j];
                    peakTracker.stamps[j] = CalibrationCurve.companion.getPresetIndex();
                }
            }
            if (peakTracker.generation != CalibrationCurve.companion.getPresetIndex()) {
                CalibrationCurve.companion.getInstance().applyCorrectionBySerial(peakTracker.maxima, peakTracker.stamps);
                peakTracker.generation = CalibrationCurve.companion.getPresetIndex();
            }
            peakTracker.source = peakTracker.maxima;
        }
        else {
            peakTracker.source = mSource;
        }
        peakTracker.scale = 100.0f / peakTracker.source.length;
        peakTracker.blue = 0.0f;
        peakTracker.green = 0.0f;
        peakTracker.red = 0.0f;
        final float total = peakTracker.source.length;
        // Kept to set rising by comparing it with this frame's mean.
        final float previousMean = peakTracker.mean;
        peakTracker.mean = 0.0f;
        peakTracker.meanAboveThreshold = 0.0f;
        peakTracker.peakIndex = 0;
        peakTracker.peakPosition = 0.0f;
        peakTracker.mean = 0.0f;
        peakTracker.peakValue = 0.0f;
        peakTracker.deviation = 0.0f;
        // The end positions are fixed here, because the position loops below only visit interior
        // bins.
        peakTracker.positions[0] = 0.0f;
        peakTracker.positions[peakTracker.positions.length - 1] = (float)(peakTracker.positions.length - 1);
        if (peakTracker.windowSize < 3) {
            for (length = peakTracker.source.length, i = 0; i < length; ++i) {
                peakTracker.values[i] = peakTracker.source[i];
                if (peakTracker.values[i] > peakTracker.peakValue) {
                    peakTracker.peakValue = peakTracker.values[i];
                    peakTracker.peakIndex = i;
                }
                peakTracker.mean += peakTracker.values[i];
                // Only bins accepted by Calibration.Companion.isInRange feed meanAboveThreshold.
                // If none are accepted, it falls back to the overall mean below.
                if (Calibration.companion.isInRange(i)) {
                    ++selectedCount;
                    peakTracker.meanAboveThreshold += peakTracker.values[i];
                }
                peakTracker.deviation += peakTracker.values[i] * peakTracker.values[i];
                addColorAt(i, peakTracker.values[i]);
            }
        }
        else {
            for (length = peakTracker.windowSize, i = 0; i < length; ++i) {
                sum += lookup.sourceAt(i - peakTracker.halfWindow);
            }
            sum /= peakTracker.windowSize;
            peakTracker.values[0] = sum;
            peakTracker.mean = sum;
            peakTracker.peakIndex = 0;
            peakTracker.peakValue = sum;
            peakTracker.deviation = sum * sum;
            if (Calibration.companion.isInRange(0)) {
                ++selectedCount;
                peakTracker.meanAboveThreshold += sum;
            }
            addColorAt(0, peakTracker.values[0]);
            // Moving average: add the sample entering the window, drop the one leaving it.
            for (length = peakTracker.source.length, i = 1; i < length; ++i) {
                sum += (lookup.sourceAt(i + peakTracker.halfWindow) - lookup.sourceAt(i - peakTracker.halfWindow - 1)) / peakTracker.windowSize;
                peakTracker.values[i] = sum;
                if (peakTracker.values[i] > peakTracker.peakValue) {
                    peakTracker.peakValue = peakTracker.values[i];
                    peakTracker.peakIndex = i;
                }
                peakTracker.deviation += peakTracker.values[i] * peakTracker.values[i];
                peakTracker.mean += peakTracker.values[i];
                if (Calibration.companion.isInRange(i)) {
                    ++selectedCount;
                    peakTracker.meanAboveThreshold += peakTracker.values[i];
                }
                addColorAt(i, peakTracker.values[i]);
            }
        }
        // The peak position starts as the integer index. The loop below replaces it if the peak is
        // an interior bin that has an error offset.
        peakTracker.peakPosition = (float)peakTracker.peakIndex;
        for (i = 1, length = peakTracker.source.length - 1; i < length; ++i) {
            peakTracker.positions[i] = (float)i;
            // A NaN error means no offset is known, so the bin keeps its integer position.
            if (!Float.isNaN(errors[i])) {
                final float[] positions = peakTracker.positions;
                positions[i] += errors[i];
            }
            if (i == peakTracker.peakIndex) {
                peakTracker.peakPosition = peakTracker.positions[i];
            }
        }
        // Only windows of 7 or more get this refinement. A local maximum is nudged toward its
        // higher neighbour by up to a third of the gap. For example, with values[i-1]=3,
        // values[i]=5 and a gap of 1, the shift is -(4/6)/3 ≈ -0.222. The position-order checks
        // keep a bin from crossing its neighbour.
        if (peakTracker.windowSize > 5) {
            i = 1;
            for (length = peakTracker.source.length - 1; i < length; ++i) {
                if (peakTracker.values[i] >= peakTracker.values[i - 1] && peakTracker.values[i] >= peakTracker.values[i + 1]) {
                    if (peakTracker.values[i - 1] > peakTracker.values[i + 1] && peakTracker.positions[i - 1] < peakTracker.positions[i]) {
                        final float leftWeight = (peakTracker.values[i - 1] + 1.0f) / (peakTracker.values[i] + 1.0f);
                        final float[] positions2 = peakTracker.positions;
                        positions2[i] -= leftWeight * ((peakTracker.positions[i] - peakTracker.positions[i - 1]) / 3.0f);
                    }
                    else if (peakTracker.values[i + 1] > peakTracker.values[i - 1] && peakTracker.positions[i + 1] > peakTracker.positions[i]) {
                        // This weight is built differently from the left one. For values[i]=5 and
                        // values[i+1]=3, it is 7/9, so the shift is about +0.259.
                        final float rightWeight = (peakTracker.values[i + 1] + peakTracker.values[i + 1] + 1.0f) / (peakTracker.values[i] + peakTracker.values[i + 1] + 1.0f);
                        final float[] positions3 = peakTracker.positions;
                        positions3[i] += rightWeight * ((peakTracker.positions[i + 1] - peakTracker.positions[i]) / 3.0f);
                    }
                    if (i == peakTracker.peakIndex) {
                        peakTracker.peakPosition = peakTracker.positions[i];
                    }
                }
            }
        }
        peakTracker.mean /= total;
        float meanAboveThreshold;
        if (selectedCount > 0) {
            meanAboveThreshold = peakTracker.meanAboveThreshold / selectedCount;
        }
        else {
            meanAboveThreshold = peakTracker.mean;
        }
        peakTracker.meanAboveThreshold = meanAboveThreshold;
        peakTracker.rising = (previousMean <= peakTracker.mean);
        // Standard deviation as sqrt(E[x²] − mean²). The abs stops float rounding from giving a
        // small negative under the root. For example, values [1,3] give sqrt(5 − 4) = 1.
        peakTracker.deviation = (float)Math.sqrt(Math.abs((double)peakTracker.deviation / (double)total - (double)(peakTracker.mean * peakTracker.mean)));
        if (peakTracker.peakDetect) {
            // A bin counts as a peak only if it stands above mean plus half the deviation. If that
            // level is under 0.3, every marker is cleared.
            final float peakLevel = peakTracker.mean + peakTracker.deviation / 2.0f;
            if (peakLevel < 0.3f) {
                Arrays.fill(peakTracker.peaks, -1.0f);
            }
            else {
                if (peakTracker.values[0] > peakLevel && peakTracker.values[0] > peakTracker.values[1]) {
                    peakTracker.peaks[0] = peakTracker.values[0];
                }
                else {
                    peakTracker.peaks[0] = -1.0f;
                }
                if (peakTracker.values[peakTracker.values.length - 1] > peakLevel && peakTracker.values[peakTracker.values.length - 1] > peakTracker.values[peakTracker.values.length - 2]) {
                    peakTracker.peaks[peakTracker.values.length - 1] = peakTracker.values[peakTracker.values.length - 1];
                }
                else {
                    peakTracker.peaks[peakTracker.values.length - 1] = -1.0f;
                }
                final int indices = peakTracker.values.length - 1;
                // A bin is marked if it is strictly higher than both neighbours or is either edge
                // of a plateau. For [1,5,5,1] both 5s are marked. In a plateau of three equal
                // interior values, the middle one is not marked.
                for (i = 1; i < indices; ++i) {
                    if (peakTracker.values[i] > peakLevel && peakTracker.values[i] > peakTracker.values[i - 1] && peakTracker.values[i] > peakTracker.values[i + 1]) {
                        peakTracker.peaks[i] = peakTracker.values[i];
                    }
                    else if (peakTracker.values[i] > peakLevel && peakTracker.values[i] > peakTracker.values[i - 1] && peakTracker.values[i] == peakTracker.values[i + 1]) {
                        peakTracker.peaks[i] = peakTracker.values[i];
                    }
                    else if (peakTracker.values[i] > peakLevel && peakTracker.values[i] == peakTracker.values[i - 1] && peakTracker.values[i] > peakTracker.values[i + 1]) {
                        peakTracker.peaks[i] = peakTracker.values[i];
                    }
                    else {
                        peakTracker.peaks[i] = -1.0f;
                    }
                }
            }
        }
        // The threshold decays only when the countdown ends. It moves a third of the way toward
        // the peak, and only if (peak/threshold + 2)/3 < 0.96, which means the peak is below 0.88
        // of the threshold. For example, threshold 1 and peak 0.4 give 0.8.
        if (--peakTracker.countdown <= 0) {
            final float smoothed = (peakTracker.peakValue + 2 * peakTracker.threshold) / 3.0f;
            boolean shouldAdapt;
            if (smoothed / peakTracker.threshold < 0.96f) {
                shouldAdapt = true;
            }
            else {
                shouldAdapt = false;
            }
            peakTracker.adapt = shouldAdapt;
            if (peakTracker.adapt) {
                peakTracker.threshold = smoothed;
            }
            peakTracker.countdown = MainActivity.Companion.getFrameRate() * 2;
        }
        // A peak above the threshold lifts it at once and delays the next decay to six times the
        // frame rate. This keeps threshold ≥ peakValue when update runs.
        if (peakTracker.threshold < peakTracker.peakValue) {
            peakTracker.threshold = peakTracker.peakValue;
            peakTracker.adapt = true;
            peakTracker.countdown = MainActivity.Companion.getFrameRate() * 6;
        }
        // Floor that keeps the threshold positive for the ratios in update and the decay test.
        if (peakTracker.threshold < 0.001f) {
            peakTracker.threshold = 0.001f;
        }
        peakTracker.update();
    }
    
    public final int getRedByte() {
        return this.redByte;
    }
    
    public final int getBlueByte() {
        return this.blueByte;
    }
    
    public final int getGreenByte() {
        return this.greenByte;
    }
    
    public final float[] getValues() {
        return this.values;
    }
    
    public final float[] getPositions() {
        return this.positions;
    }
    
    public final float[] getPeaks() {
        return this.peaks;
    }
    
    public final boolean isEnabled() {
        return this.enabled;
    }
    
    /**
     * Starts with smoothing off: windowSize 0 makes halfWindow (0-1)/2, which truncates to 0. The
     * arrays are empty, so the first non-empty process call allocates them.
     */
    public PeakTracker() {
        this.adapt = true;
        this.threshold = 0.1f;
        this.countdown = 8;
        this.values = new float[0];
        this.positions = new float[0];
        this.maxima = new float[0];
        this.stamps = new int[0];
        this.peaks = new float[0];
        this.halfWindow = (this.windowSize - 1) / 2;
        this.source = new float[0];
        this.enabled = false;
        this.reset();
    }
    
    public final void setPeakValue(float peakValue) {
        this.peakValue = peakValue;
    }
    
    /**
     * Only a starting value. The next process call raises it to the peak if it is lower, and the
     * countdown can later decay it.
     */
    public final void setThreshold(float threshold) {
        this.threshold = threshold;
    }
    
    /**
     * Each toggle clears the held maxima, so switching the mode back on starts holding from zero.
     */
    public final void toggleEnabled() {
        this.enabled ^= true;
        this.reset();
    }
    
    static {
        PeakTracker.width = 8.0f;
        PeakTracker.offset = 12.0f;
        Companion = new Presets();
        PeakTracker.maxLevel = 255.0f;
        PeakTracker.bias = 0.65f;
    }
    
    public static final class Presets
    {
        private Presets() {
        }
        
        /**
         * The setting is static, so it changes the colour output of every tracker. In light mode,
         * dim frames fall back to 254 on every channel, and in dark mode to 0.
         */
        public final void apply(final boolean light) {
            float newBias;
            if (light) {
                setMaxLevel(254.0f);
                newBias = 0.743f;
            }
            else {
                setMaxLevel(0.0f);
                newBias = 0.3f;
            }
            setBias(newBias);
        }
    }
}
