/*
 * Holds a piecewise-linear gain curve over spectrum band positions, defined by 16 control points,
 * and multiplies spectrum values by it. Gains come from pixel drags through adjustGain, debounced
 * per point by scheduleAdjust, or from preferences through load, and save writes them back. Each
 * rebuild stores the segment lines in a fresh row of the slopes and offsets tables, picked by the
 * static presetIndex cycling through rows 1 to 99, while row 0 stays the identity used when the
 * curve is off. applyCorrection scales with the current row; applyCorrectionBySerial swaps each
 * value's earlier row factor for the current one.
 */
package ru.talrolor.furie.peak;

import android.content.SharedPreferences;
import android.os.Handler;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CalibrationCurve {

    public static final Companion companion = new Companion();

    /**
     * The constructor reads both counts, so they must stay declared above instance: static fields
     * initialize in text order, and a later declaration would still be 0 when the arrays are
     * sized.
     */
    private static int pointCount = 16;
    private static int presetCount = 100;
    private static int presetIndex;
    private final float[] frequencies;
    private final float[] positions;
    private final float[] gains;
    /**
     * One row per preset with one line per segment; a row's factor at position p in segment s is
     * slopes[row][s] * p + offsets[row][s].
     */
    private final float[][] slopes;
    private final float[][] offsets;
    private final Handler[] handlers;
    private boolean enabled;
    private int range;
    /**
     * With height 1000, half is 500 and scaleFactor 3.3 gives about 151.5 pixels per unit of gain;
     * raw gains within tolerance of 0 snap to 1.
     */
    private final float scaleFactor;
    private final float tolerance;
    private boolean external;

    private static final CalibrationCurve instance = new CalibrationCurve();

    public CalibrationCurve() {
        float[] defaultFrequencies = new float[pointCount];
        for (int i = 0; i < pointCount; i++) {
            defaultFrequencies[i] = i + 440.0f;
        }
        this.frequencies = defaultFrequencies;

        float[] defaultPositions = new float[pointCount];
        for (int i = 0; i < pointCount; i++) {
            defaultPositions[i] = (float) i;
        }
        this.positions = defaultPositions;

        float[] defaultGains = new float[pointCount];
        for (int i = 0; i < pointCount; i++) {
            defaultGains[i] = 1.0f;
        }
        this.gains = defaultGains;

        float[][] defaultSlopes = new float[presetCount][];
        for (int preset = 0; preset < presetCount; preset++) {
            defaultSlopes[preset] = new float[pointCount];
        }
        this.slopes = defaultSlopes;

        // Every row starts with slope 0 and offset 1, so any preset index yields factor 1 until
        // splines are computed.
        float[][] defaultOffsets = new float[presetCount][];
        for (int preset = 0; preset < presetCount; preset++) {
            float[] row = new float[pointCount];
            for (int i = 0; i < pointCount; i++) {
                row[i] = 1.0f;
            }
            defaultOffsets[preset] = row;
        }
        this.offsets = defaultOffsets;

        this.handlers = new Handler[pointCount];
        this.range = 100;
        this.scaleFactor = 3.3f;
        this.tolerance = 0.2f;
    }

    public static final int getPointCount() {
        return pointCount;
    }

    public static final void setPresetIndex(int index) {
        presetIndex = index;
    }

    public static final int getPresetIndex() {
        return presetIndex;
    }

    public static final CalibrationCurve getInstance() {
        return instance;
    }

    /**
     * Maps a target pixel in a strip of the given height to a gain via raw = (target - half) /
     * step. With height 1000, target 800 gives raw 1.98, past the 0.2 dead zone, so gain 1.98 +
     * 0.8 = 2.78; target 200 gives -2.78, stored as 1 / 2.78 ≈ 0.36; target 520 gives raw 0.13 and
     * gain 1. Splines are rebuilt only when recompute is set and the gain changed.
     */
    final void adjustGain(int band, int height, int target, boolean recompute) {
        int half = height / 2;
        float step = half / this.scaleFactor;
        float previous = this.gains[band];
        this.gains[band] = (target - half) / step;
        if (this.gains[band] >= 0.0f) {
            if (this.gains[band] <= this.tolerance) {
                this.gains[band] = 1.0f;
            } else {
                this.gains[band] += 1 - this.tolerance;
            }
        } else {
            if (this.gains[band] >= -this.tolerance) {
                this.gains[band] = 1.0f;
            } else {
                this.gains[band] -= 1 - this.tolerance;
                this.gains[band] = 1.0f / Math.abs(this.gains[band]);
            }
        }
        if (previous != this.gains[band] && recompute) {
            computeSplines();
        }
    }

    /**
     * Blank or unparsable JSON, fewer than pointCount entries, frequencies or band positions that
     * do not strictly rise, or any exception disable the curve and reset it, wiping points already
     * copied. Success rebuilds splines but leaves enabled as it was.
     */
    private final void loadFromPreferences(boolean external, SharedPreferences sharedPreferences) {
        this.external = external;
        // The key is calibration_exttrue or calibration_extfalse; save writes under the same one.
        String json = sharedPreferences.getString("calibration_ext" + external, "");
        if (kotlin.text.StringsKt.isBlank(json)) {
            this.enabled = false;
            reset();
            return;
        }
        try {
            JSONArray points = new JSONObject(json).getJSONArray("arr");
            if (points.length() < pointCount) {
                this.enabled = false;
                reset();
                return;
            }
            int length = points.length();
            for (int index = 0; index < length; index++) {
                JSONObject point = points.getJSONObject(index);
                this.frequencies[index] = (float) point.getDouble("freq");
                this.gains[index] = (float) point.getDouble("koof");
                this.positions[index] = Spectrum.frequencyToBand(this.frequencies[index]);
                if (index > 0 && (this.frequencies[index] <= this.frequencies[index - 1] || this.positions[index] <= this.positions[index - 1])) {
                    this.enabled = false;
                    reset();
                    return;
                }
            }
            computeSplines();
        } catch (Exception unused) {
            this.enabled = false;
            reset();
        }
    }

    /**
     * Writes the line through each pair of neighbouring points into a new row. For points (0, 1)
     * and (10, 2), slope = (1 - 2) / (0 - 10) = 0.1 and offset = (0*2 - 10*1) / (0 - 10) = 1, so
     * position 5 gets factor 1.5 and each end reproduces its own gain.
     */
    private final void computeSplines() {
        advancePreset();
        int last = pointCount - 1;
        for (int point = 0; point < last; point++) {
            slopes[CalibrationCurve.presetIndex][point] = (this.gains[point] - this.gains[point + 1]) / (this.positions[point] - this.positions[point + 1]);
            offsets[CalibrationCurve.presetIndex][point] = ((this.positions[point] * this.gains[point + 1]) - (this.positions[point + 1] * this.gains[point])) / (this.positions[point] - this.positions[point + 1]);
        }
    }

    private final void advancePreset() {
        // After 99 the index wraps to 1, never 0, so each row is overwritten again after 99
        // rebuilds.
        presetIndex = (presetIndex + 1) % presetCount;
        if (presetIndex == 0) {
            presetIndex = 1;
        }
    }

    /**
     * Inverse of adjustGain: gains within 0.01 of 1 sit at half height; on height 1000 a gain of
     * 2.78 gives 500 + round(1.98 * 151.5) = 800, and 0.36 gives about 200. The distance from the
     * middle is capped at half, keeping results within 0 and height.
     */
    public final int getPixelOffset(int band, int height) {
        int half = height / 2;
        float step = half / this.scaleFactor;
        float[] gains = this.gains;
        if (gains[band] > 0.99f && gains[band] < 1.01f) {
            return half;
        }
        if (gains[band] > 1) {
            int round = Math.round(((gains[band] - 1) + this.tolerance) * step);
            if (round > half) {
                round = half;
            }
            return half + round;
        }
        if (gains[band] < 1) {
            int round = Math.round(((1 / gains[band]) - 1 + this.tolerance) * step);
            if (round > half) {
                round = half;
            }
            half -= round;
        }
        return half;
    }

    /**
     * Drops any pending post for this band and posts a new AdjustTask 40 ms later, so only the
     * last of rapid calls takes effect. new Handler() binds to the calling thread's Looper, so the
     * first call per band needs a thread that has one.
     */
    public final void scheduleAdjust(int band, int height, int target) {
        if (this.handlers[band] == null) {
            this.handlers[band] = new Handler();
        }
        Handler handler = this.handlers[band];
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        Handler delayedHandler = this.handlers[band];
        if (delayedHandler != null) {
            delayedHandler.postDelayed(new AdjustTask(this, band, height, target), 40L);
        }
    }

    public final void load(int range, boolean external, SharedPreferences sharedPreferences) {
        Intrinsics.checkParameterIsNotNull(sharedPreferences, "sharedPreferences");
        setRange(range);
        loadFromPreferences(external, sharedPreferences);
    }

    /**
     * Stores only gains and frequencies; JSONObject.put rejects NaN or infinite gains with a
     * JSONException.
     */
    public final void save(SharedPreferences sharedPreferences) throws JSONException {
        Intrinsics.checkParameterIsNotNull(sharedPreferences, "sharedPreferences");
        boolean external = this.external;
        SharedPreferences.Editor edit = sharedPreferences.edit();
        JSONObject root = new JSONObject();
        JSONArray points = new JSONArray();
        int count = pointCount;
        for (int index = 0; index < count; index++) {
            JSONObject point = new JSONObject();
            point.put("koof", this.gains[index]);
            point.put("freq", this.frequencies[index]);
            points.put(point);
        }
        root.put("arr", points);
        edit.putString("calibration_ext" + external, root.toString());
        edit.apply();
    }

    /**
     * Acts only on a change: disabling selects identity row 0, enabling builds a fresh row from
     * the current gains.
     */
    public final void setEnabled(boolean enabled) {
        if (enabled != this.enabled) {
            this.enabled = enabled;
            if (!this.enabled) {
                presetIndex = 0;
            } else {
                computeSplines();
            }
        }
    }

    /**
     * Scales values in place and returns the same array, treating index i as band position i. Each
     * value is multiplied by the current row's line for the first segment containing i; if that
     * factor is 1.5, values[5] = 4 becomes 6. The scan returns once i passes the last control
     * position, leaving later values unchanged.
     */
    public final float[] applyCorrection(float[] values) {
        Intrinsics.checkParameterIsNotNull(values, "values");
        if (!this.enabled) {
            return values;
        }
        int length = values.length;
        int start = 0;
        for (int index = 0; index < length; index++) {
            boolean found = true;
            int last = pointCount - 1;
            int segment = start;
            while (true) {
                if (segment >= last) {
                    segment = start;
                    found = false;
                    break;
                }
                float position = index;
                if (!(position < this.positions[segment])) {
                    if (position >= this.positions[segment] && position <= this.positions[segment + 1]) {
                        values[index] = values[index] * ((this.slopes[presetIndex][segment] * position) + this.offsets[presetIndex][segment]);
                        break;
                    }
                    if (position > this.positions[pointCount - 1]) {
                        return values;
                    }
                }
                segment++;
            }
            if (!found) {
                start = segment;
            }
        }
        return values;
    }

    /**
     * serials must be at least as long as values and hold the row each value was last scaled with;
     * values already on the current row are skipped. A value of 20 scaled by factor 2 becomes 20 /
     * 2 * 1.5 = 15 under a new factor 1.5. While disabled presetIndex is 0, so values are only
     * divided back.
     */
    public final float[] applyCorrectionBySerial(float[] values, int[] serials) {
        Intrinsics.checkParameterIsNotNull(values, "values");
        Intrinsics.checkParameterIsNotNull(serials, "serials");
        int length = values.length;
        int start = 0;
        for (int index = 0; index < length; index++) {
            if (serials[index] != presetIndex) {
                boolean found = true;
                int last = pointCount - 1;
                int segment = start;
                while (true) {
                    if (segment >= last) {
                        segment = start;
                        found = false;
                        break;
                    }
                    float position = index;
                    if (!(position < this.positions[segment])) {
                        if (position >= this.positions[segment] && position <= this.positions[segment + 1]) {
                            // Undo the correction of the preset the value was computed with, then apply the current one.
                            if (serials[index] > 0) {
                                values[index] = values[index] / ((this.slopes[serials[index]][segment] * position) + this.offsets[serials[index]][segment]);
                            }
                            if (presetIndex > 0) {
                                values[index] = values[index] * ((this.slopes[presetIndex][segment] * position) + this.offsets[presetIndex][segment]);
                            }
                            break;
                        }
                        if (position > this.positions[pointCount - 1]) {
                            return values;
                        }
                    }
                    segment++;
                }
                serials[index] = presetIndex;
                if (!found) {
                    start = segment;
                }
            }
        }
        return values;
    }

    /**
     * Spaces the points evenly from 0 to range and derives their frequencies: range 100 with 16
     * points gives positions 0, 6.67, ..., 100. Splines are not rebuilt here.
     */
    public final void setRange(int range) {
        this.range = range;
        int count = pointCount;
        float step = ((float) range) / ((float) (count - 1));
        for (int index = 0; index < count; index++) {
            this.positions[index] = ((float) index) * step;
            this.frequencies[index] = Spectrum.bandToFrequency(this.positions[index]);
        }
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    // Shifts all points so that the highest and lowest ones are centered.
    public final void autoAlign() {
        // With the identity row in use, as after reset or disabling, there is nothing to align.
        if (presetIndex == 0) {
            return;
        }
        int[] pixelOffsets = new int[this.gains.length];
        int length = this.gains.length;
        int min = 10000;
        int max = -10000;
        for (int band = 0; band < length; band++) {
            pixelOffsets[band] = getPixelOffset(band, 1000);
            if (pixelOffsets[band] > max) {
                max = pixelOffsets[band];
            }
            if (pixelOffsets[band] < min) {
                min = pixelOffsets[band];
            }
        }
        float center = (min + max) / 2.0f;
        if (Math.abs(center) < 0.001f) {
            return;
        }
        int bandCount = this.gains.length;
        for (int band = 0; band < bandCount; band++) {
            // Moves each point by 500 - center: with extremes 300 and 900 the center is 600, so a
            // point at 900 goes to 800, a gain of 2.78. Splines are rebuilt once afterwards rather
            // than per point.
            adjustGain(band, 1000, Math.round(pixelOffsets[band] + 500 - center), false);
        }
        computeSplines();
    }

    /**
     * Gains return to 1 and row 0 to identity; enabled is left as it was, and setRange respaces
     * the points.
     */
    public final void reset() {
        Arrays.fill(this.gains, 1.0f);
        Arrays.fill(slopes[0], 0.0f);
        Arrays.fill(offsets[0], 1.0f);
        presetIndex = 0;
        setRange(this.range);
    }

    public static final class Companion {
        private Companion() {
        }

        public final int getPointCount() {
            return CalibrationCurve.getPointCount();
        }

        public final void setPresetIndex(int index) {
            CalibrationCurve.setPresetIndex(index);
        }

        public final int getCurrentPreset() {
            return getPresetIndex();
        }

        public final int getPresetIndex() {
            return CalibrationCurve.getPresetIndex();
        }

        public final CalibrationCurve getInstance() {
            return CalibrationCurve.getInstance();
        }
    }

}
