/*
 * Checks the fixed rules behind the main screen's analysis. A sine is fed through the FFT into its
 * bin and band, the bin-to-band tables are checked for order, and PeakTracker's smoothing, peak
 * and falling threshold are checked. A stored calibration curve is shown to scale bands linearly
 * between its points. setUp resets AudioCapture's and Spectrum's static settings and reconfigures
 * Spectrum, because every test shares them.
 */
package ru.talrolor.furie.peak;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

import ru.talrolor.furie.MainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the main screen's analysis rests on: Fft and Spectrum's bands, PeakTracker, the curve. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisRulesTest {

    @Before
    public void setUp() {
        // Static settings carry over between tests, so each one starts from mono, 4096-sample
        // frames, the standard rates, a non-linear spectrum and no smoothing.
        AudioCapture.channels = 1;
        AudioCapture.frameSize = 4096;
        AudioCapture.useAltRates = false;
        Spectrum.linear = false;
        Spectrum.resetSmoothing();
        // Configured after frameSize is set, so the bin count matches the frame.
        Spectrum.getInstance().configure(AudioCapture.getBinCount());
    }

    private static float[] sine(float cyclesPerFrame, float amplitude) {
        float[] samples = new float[AudioCapture.frameSize];
        // A whole number of cycles per frame puts the energy in exactly one FFT bin, so
        // cyclesPerFrame picks the bin.
        for (int i = 0; i < samples.length; i++) samples[i] = (float) (amplitude * Math.sin(2 * Math.PI * cyclesPerFrame * i / samples.length));
        return samples;
    }

    private static int argmax(float[] values) {
        int best = 0;
        // Keeps the first index on a tie.
        for (int i = 1; i < values.length; i++) if (values[i] > values[best]) best = i;
        return best;
    }

    @Test
    public void theTopFrequencyIsTheNominalOneBeforeTheFirstCapture() throws Exception {
        // The private timings array is emptied by reflection, as before any capture, and restored
        // in finally so later tests see the measured values.
        Field timings = AudioCapture.class.getDeclaredField("timings");
        timings.setAccessible(true);
        Object measured = timings.get(null);
        timings.set(null, new float[0]);
        try {
            assertEquals(AudioCapture.getNominalTopFrequency(), AudioCapture.getTopFrequency(), 0f);
            // Any frequency above the top is clamped to it, so even bin 1e6 maps to the nominal
            // top.
            assertEquals(AudioCapture.getNominalTopFrequency(), AudioCapture.toFrequency(1e6f), 0f);
        } finally {
            timings.set(null, measured);
        }
    }

    @Test
    public void fftPutsASineIntoItsBinAndTheBandThatHoldsIt() {
        int band = Spectrum.binIndex[1500];
        // The band's second bin is used, so the sine lies inside the band rather than at its
        // start.
        int bin = Spectrum.bandStart[band] + 1;
        MainActivity.Companion.setSamples(sine(bin, 1000));
        Spectrum spectrum = Spectrum.getInstance();
        spectrum.update();
        assertEquals(bin, argmax(spectrum.magnitudes));
        assertEquals(band, argmax(spectrum.bandValues));
        // The band's value equals its strongest bin's magnitude.
        assertEquals(spectrum.magnitudes[bin], spectrum.bandValues[band], 1e-3f);

        // a frame whose strongest bin is under 0.28 counts as silence
        MainActivity.Companion.setSamples(sine(bin, 0.0001f));
        spectrum.update();
        assertEquals(0f, spectrum.bandValues[band], 0f);
    }

    @Test
    public void bandsCoverTheBinsInOrderAndMapBackToTheirFrequencies() {
        int previous = 0;
        // Bins below 10 are left out. From bin 10 on, each bin's band equals the previous one or
        // the next, and the last bin lands in the last band. Bin 10 itself is exempt because
        // previous starts at 0.
        for (int bin = 10; bin < Spectrum.binIndex.length; bin++) {
            int band = Spectrum.binIndex[bin];
            assertTrue(band == previous || band == previous + 1 || bin == 10);
            assertTrue(Spectrum.bandStart[band] <= bin && bin < Spectrum.bandStart[band] + Spectrum.bandSize[band]);
            previous = band;
        }
        assertEquals(Spectrum.bandCount - 1, previous);
        for (float hz : new float[]{100f, 440f, 1000f, 5000f}) {
            float band = Spectrum.frequencyToBand(hz);
            // Converting a frequency to a band and back brackets it to within one bin width on
            // either side.
            assertTrue(Spectrum.bandToFrequency((int) band) <= hz + AudioCapture.toFrequency(1));
            assertTrue(Spectrum.bandToFrequency((int) band + 1) >= hz - AudioCapture.toFrequency(1));
        }
        // A bin position below the first mapped bin goes to band 0.
        assertEquals(0f, Spectrum.binToBand(9.5f), 0f);
    }

    @Test
    public void trackerSmoothsOverItsOddWindowWithTheEdgesRepeated() {
        PeakTracker tracker = new PeakTracker().setWindowSize(4);
        // An even size drops to the odd one below it, so 4 becomes 3.
        assertEquals(3, tracker.getWindowSize());
        float[] errors = new float[7];
        Arrays.fill(errors, Float.NaN);
        errors[3] = 0.25f;
        tracker.process(new float[]{3, 0, 0, 9, 0, 0, 0}, errors);
        // Each value is the mean of itself and its two neighbours, with the edge values repeated.
        // Index 0 is (3 + 3 + 0) / 3 = 2, index 1 is (3 + 0 + 0) / 3 = 1, and indices 2 to 4 each
        // include the 9, giving 3.
        assertArrayEquals(new float[]{2, 1, 3, 3, 3, 0, 0}, tracker.getValues(), 1e-4f);
        assertEquals(2, tracker.getPeakIndex());
        // Among the tied 3s the first, index 2, is the peak. Its error is NaN, so its position is
        // the plain index.
        assertEquals(2f, tracker.getPeakPosition(), 1e-4f);
        // A finite error is added to the index: 3 + 0.25.
        assertEquals(3.25f, tracker.getPositions()[3], 1e-4f);
    }

    @Test
    public void trackerThresholdRisesAtOnceAndFallsAThirdAfterItsHoldTime() {
        PeakTracker tracker = new PeakTracker();
        float[] errors = new float[3];
        tracker.process(new float[]{0, 9, 0}, errors);
        assertEquals(9f, tracker.getThreshold(), 1e-4f);
        // The hold is six seconds' worth of frames at the main screen's frame rate.
        int hold = MainActivity.Companion.getFrameRate() * 6;
        for (int i = 0; i < hold - 1; i++) tracker.process(new float[]{0, 3, 0}, errors);
        assertEquals(9f, tracker.getThreshold(), 1e-4f);
        tracker.process(new float[]{0, 3, 0}, errors);
        // Once the hold is over, the threshold falls a third of the way to the new level: 9 − (9 −
        // 3) / 3 = 7.
        assertEquals(7f, tracker.getThreshold(), 1e-4f);
    }

    @Test
    public void curveScalesEachBandByTheLineBetweenItsPoints() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("curve", Context.MODE_PRIVATE);
        JSONArray points = new JSONArray();
        for (int i = 0; i < CalibrationCurve.getPointCount(); i++) {
            // Points sit at 100 + 400·i Hz, all with gain 1 except the fourth, at 1300 Hz, which
            // has gain 3.
            points.put(new JSONObject().put("freq", 100 + 400 * i).put("koof", i == 3 ? 3.0 : 1.0));
        }
        prefs.edit().putString("calibration_extfalse", new JSONObject().put("arr", points).toString()).commit();
        CalibrationCurve curve = new CalibrationCurve();
        curve.load(Spectrum.bandCount, false, prefs);
        float[] ones = new float[Spectrum.bandCount];
        Arrays.fill(ones, 1f);
        // A newly loaded curve leaves values unchanged until it is enabled.
        assertArrayEquals(ones, curve.applyCorrection(ones.clone()), 0f);

        curve.setEnabled(true);
        float[] corrected = curve.applyCorrection(ones.clone());
        int at3 = (int) Math.ceil(Spectrum.frequencyToBand(1300));
        int at4 = (int) Math.floor(Spectrum.frequencyToBand(1700));
        float p3 = Spectrum.frequencyToBand(1300), p4 = Spectrum.frequencyToBand(1700);
        // Between 1300 Hz (gain 3) and 1700 Hz (gain 1) the gain runs linearly over the fractional
        // band position. A band halfway between the two gets 2.
        assertEquals(3 - 2 * (at3 - p3) / (p4 - p3), corrected[at3], 1e-3f);
        assertEquals(1 + 2 * (p4 - at4) / (p4 - p3), corrected[at4], 1e-3f);
        assertEquals(1f, corrected[(int) Spectrum.frequencyToBand(500)], 1e-3f);
        // The last band lies past the last point and gets gain exactly 1.
        assertEquals(1f, corrected[Spectrum.bandCount - 1], 0f);
    }
}
