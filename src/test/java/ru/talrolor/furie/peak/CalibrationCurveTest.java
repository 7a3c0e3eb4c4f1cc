/*
 * Checks CalibrationCurve's on-screen editing and the loading of stored curves. adjustGain turns a
 * drag target in pixels into a gain, and getPixelOffset turns it back. The test traces both around
 * the middle line, its snap to gain 1, and the gains below 1 under the middle. load reads a stored
 * JSON curve from preferences. Only a full curve with rising frequencies changes the gains or the
 * preset index. A short or repeated one leaves every point at the middle.
 */
package ru.talrolor.furie.peak;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CalibrationCurveTest {

    /** The gain at each point: the curve's correction of ones at the points' positions 0..15. */
    private static float[] gains(CalibrationCurve curve) {
        // One value per point, so each output entry is that point's own gain.
        float[] ones = new float[CalibrationCurve.getPointCount()];
        Arrays.fill(ones, 1f);
        return curve.applyCorrection(ones);
    }

    @Test
    public void pixelOffsetInvertsAdjustGainOutsideTheSnap() {
        CalibrationCurve curve = new CalibrationCurve();
        curve.setEnabled(true);
        // Height 1000: the middle is 500 and a gain unit 500 / 3.3 px; within 0.2 units gain is 1.
        int[] targets = {1000, 800, 540, 530, 470, 460, 200, 0};
        int[] offsets = {1000, 800, 540, 500, 500, 460, 200, 0};
        for (int i = 0; i < targets.length; i++) curve.adjustGain(i, 1000, targets[i], true);
        float[] gains = gains(curve);
        // The 1000 px target is 500 px, or 3.3 units, from the middle. The first 0.2 units are
        // snapped away: 1 + 3.3 − 0.2 = 4.1.
        assertEquals(4.1f, gains[0], 1e-3f);
        // 300 px is 1.98 units, so the gain is 1 + 1.98 − 0.2 = 2.78.
        assertEquals(2.78f, gains[1], 0.01f);
        // Targets 530 and 470 are 30 px, about 0.198 units, from the middle. That is inside the
        // snap, so their gain is 1 and their offsets go back to 500.
        assertEquals(1f, gains[3], 1e-5f);
        assertEquals(1f, gains[4], 1e-5f);
        // Below the middle the gain is the reciprocal of the same distance above it.
        assertEquals(1 / 2.78f, gains[6], 0.01f);
        // Offsets come back as 500 + (gain − 1 + 0.2) × 500 / 3.3 outside the snap, within one
        // pixel. The 540 target stays at 540 because 0.264 units is past the snap.
        for (int i = 0; i < targets.length; i++) assertEquals(offsets[i], curve.getPixelOffset(i, 1000), 1);
    }

    /** A stored curve of the given frequencies, each point with gain 2. */
    private static String stored(float... frequencies) {
        StringBuilder points = new StringBuilder();
        // Built as text, with each float written by StringBuilder's float formatting.
        for (float f : frequencies) points.append(points.length() > 0 ? "," : "").append("{\"freq\":").append(f).append(",\"koof\":2}");
        return "{\"arr\":[" + points + "]}";
    }

    @Test
    public void aStoredCurveWithFewerPointsOrFallingFrequenciesLoadsFlat() {
        // Configured before bandCount and bandToFrequency are used for the point frequencies.
        Spectrum.getInstance().configure(AudioCapture.getBinCount());
        int count = CalibrationCurve.getPointCount();
        float[] frequencies = new float[count];
        // Spreads the points evenly over the band positions, so the frequencies rise strictly.
        for (int i = 0; i < count; i++) frequencies[i] = Spectrum.bandToFrequency(i * Spectrum.bandCount / (count - 1f));
        float[] repeated = frequencies.clone();
        // Two equal neighbouring frequencies make the third stored curve non-rising.
        repeated[8] = repeated[7];
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("options", Context.MODE_PRIVATE);
        CalibrationCurve curve = new CalibrationCurve();
        String[] stored = {stored(frequencies), stored(Arrays.copyOf(frequencies, count - 1)), stored(repeated)};
        // 500 + (2 - 1 + 0.2) * 500 / 3.3 for the whole curve, then the middle (gain 1) after each failure.
        int[] offsets = {682, 500, 500};
        for (int k = 0; k < stored.length; k++) {
            preferences.edit().putString("calibration_extfalse", stored[k]).commit();
            // The same curve object is reloaded each time, so the flat offsets after the first
            // load show that a failed load also clears gains loaded earlier.
            curve.load(Spectrum.bandCount, false, preferences);
            // Only the valid curve leaves a preset index above 0.
            assertEquals(k == 0, CalibrationCurve.getPresetIndex() > 0);
            for (int i = 0; i < count; i++) assertEquals(offsets[k], curve.getPixelOffset(i, 1000));
        }
    }
}
