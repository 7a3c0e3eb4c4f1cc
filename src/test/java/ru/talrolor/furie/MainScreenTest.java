/*
 * Exercises MainActivity's spectrum chart against tones fed into the microphone. setUp grants the
 * microphone. start installs the tones, builds the activity and waits until the raw data set has a
 * first entry. Each test then runs the main looper for a set time and reads the chart's line data
 * sets or the static raw data set. Buttons are found through findViewCached and clicked directly,
 * and levelAt and strongest measure the series around a tone's band.
 */
package ru.talrolor.furie;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.evvotec.spectrum.R;
import ru.talrolor.furie.chart.MarkerView;
import ru.talrolor.furie.peak.Spectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The main screen's analysis of what the microphone hears. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ActivityController<MainActivity> screen;

    @Before
    public void setUp() {
        Feed.grantMicrophone();
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        Feed.stop();
    }

    /**
     * Tones are installed before the activity is built, so the first captured frames already
     * contain them.
     */
    private MainActivity start(float... hz) throws Exception {
        Feed.hear(hz);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        Feed.firstFrame();
        return screen.get();
    }

    private static CombinedChart chart(MainActivity activity) {
        return (CombinedChart) activity.findViewCached(ResourceIds.chart);
    }

    /**
     * Index 1 is the series the averaging and hold tests read.
     */
    private static LineDataSet series(MainActivity activity, int index) {
        return chart(activity).getData().getLineData().getDataSetByIndex(index);
    }

    /** The series' level at the band that holds the frequency. */
    private static float levelAt(LineDataSet set, float hz) {
        int band = (int) Spectrum.frequencyToBand(hz);
        float level = 0f;
        for (Entry e : set.getValues()) if (Math.abs(e.getX() - band) <= 2f) level = Math.max(level, e.getY());
        return level;
    }

    /**
     * Requires a non-empty set; ties keep the earliest entry.
     */
    private static Entry strongest(LineDataSet set) {
        Entry best = set.getEntryForIndex(0);
        for (Entry e : set.getValues()) if (e.getY() > best.getY()) best = e;
        return best;
    }

    @Test
    public void markerShowsTheHighlightedPeaksFrequencyAndLevel() throws Exception {
        MainActivity activity = start(1000f);
        Feed.run(1500);
        // After 1.5 s of tone, the chart's first highlight must sit exactly on the raw series'
        // peak.
        Highlight highlight = chart(activity).getHighlighted()[0];
        Entry peak = strongest(MainActivity.getRawDataSet());
        assertEquals(peak.getX(), highlight.getX(), 0f);
        MarkerView marker = new MarkerView(activity, R.layout.marker_view);
        marker.refreshContent(peak, highlight);
        // The marker's text is expected as "<frequency> Hz" on the first line and a percentage
        // with one decimal on the second.
        String[] lines = marker.contentText.getText().toString().split("\n");
        float hz = Float.parseFloat(lines[0].replace(" Hz", ""));
        // Tolerance of 1000/30, about 33 Hz, around the 1 kHz tone.
        assertEquals(1000f, hz, 1000f / 30);
        assertTrue(lines[1], lines[1].matches("\\d+\\.\\d%"));
    }

    /**
     * After 4 s the smoothing steps reach 4, the averaged series peaks within 2.5 bands of 440 Hz,
     * and the status text shows "avg 4".
     */
    @Test
    public void averagedSeriesBuildsUpToThePresetAroundTheTone() throws Exception {
        MainActivity activity = start(440f);
        Feed.run(4000);
        assertEquals(4, MainActivity.Companion.getSmoothSteps());
        Entry peak = strongest(series(activity, 1));
        assertEquals(Spectrum.frequencyToBand(440f), peak.getX(), 2.5f);
        assertTrue(status(activity).contains("avg 4"));
    }

    /**
     * The level at 3 kHz is measured after 1.2 s, before the noise button is pressed. After 3.5 s
     * more, smoothing must be on and the raw level must be below a tenth of the earlier one; for
     * example, 0.5 before requires under 0.05 after.
     */
    @Test
    public void noiseSubtractionRemovesASteadyToneHeardBeforeItWasSwitchedOn() throws Exception {
        MainActivity activity = start(3000f);
        Feed.run(1200);
        float before = levelAt(MainActivity.getRawDataSet(), 3000f);
        activity.findViewCached(ResourceIds.imageButtonNoise).performClick();
        Feed.run(3500);
        assertTrue(Spectrum.isSmoothing());
        assertTrue(before > 0f);
        assertTrue(levelAt(MainActivity.getRawDataSet(), 3000f) < before / 10);
    }

    /**
     * Hold is switched on after 1.2 s of tone, and the held level is read 600 ms later.
     * Feed.hear() with no tones installs silence. After 1.5 s of silence, series 1 must keep that
     * level within 10%, and the raw level at the band must still be above zero.
     */
    @Test
    public void holdKeepsTheHighestLevelAfterTheToneStops() throws Exception {
        MainActivity activity = start(440f);
        Feed.run(1200);
        activity.findViewCached(ResourceIds.imageButtonPeak).performClick();
        Feed.run(600);
        float held = levelAt(series(activity, 1), 440f);
        Feed.hear();
        Feed.run(1500);
        assertTrue(held > 0f);
        assertEquals(held, levelAt(series(activity, 1), 440f), held * 0.1f);
        assertTrue(levelAt(MainActivity.getRawDataSet(), 440f) > 0f);
    }

    /**
     * Pressing play stops the capture, turns the analyzer's peak hold on, unchecks play and sets a
     * status starting with "stopped". A single tap passed straight to ChartGestureListener with a
     * null event must restart the capture, turn hold off and check play again.
     */
    @Test
    public void stopReleasesTheMicrophoneAndATapGoesBackToLiveCapture() throws Exception {
        MainActivity activity = start(440f);
        Feed.run(800);
        activity.findViewCached(ResourceIds.imageButtonPlay).performClick();
        Feed.run(300);
        assertTrue(!MainActivity.getAudio(activity).isActive());
        assertTrue(ru.talrolor.furie.idle.SpectrumState.analyzer.isPeakHold());
        assertFalse(play(activity).isChecked());
        assertTrue(status(activity), status(activity).startsWith("stopped"));
        new ChartGestureListener(activity).onChartSingleTapped(null);
        Feed.run(300);
        assertTrue(MainActivity.getAudio(activity).isActive());
        assertTrue(!ru.talrolor.furie.idle.SpectrumState.analyzer.isPeakHold());
        assertTrue(play(activity).isChecked());
    }

    private static CompoundButton play(MainActivity activity) {
        return (CompoundButton) activity.findViewCached(ResourceIds.imageButtonPlay);
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewCached(ResourceIds.textView)).getText().toString();
    }
}
