package ru.talrolor.furie;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import ru.talrolor.furie.peak.CalibrationCurve;
import ru.talrolor.furie.peak.Spectrum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    /** Point 5 of 16 over the 333 bands of the 16 kHz capture sits on band 5 * 333 / 15 = 111. */
    private static final int POINT = 5, BAND = 111;
    /**
     * Kept so that tearDown can destroy whichever screen the test left running.
     */
    private ActivityController<MainActivity> screen;

    @Before
    public void setUp() throws Exception {
        // Makes the next start read the preferences again instead of the state a previous test
        // left behind.
        Feed.restartProcess();
        Feed.grantMicrophone();
        // raise() divides by the spectrum's own band values, so the capture must hear a tone
        // before any frame is read.
        Feed.hear(517f);
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) screen.pause().stop().destroy();
        Feed.stop();
        // The next test reads its own preferences, not the curve saved here.
        Feed.restartProcess();
    }

    private MainActivity start() throws Exception {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Real time for the capture thread to post its first frames.
        Feed.run(600);
        return screen.get();
    }

    private static void click(MainActivity main, int id) throws Exception {
        main.findViewById(id).performClick();
        Feed.run(100);
    }

    /** The calibration bars, after a tap on the calibration button. */
    private List<SeekBar> openPanel(MainActivity main) throws Exception {
        click(main, ResourceIds.imageButtonCalibr);
        return main.getCalibrationSeekBars();
    }

    /** Drags the bar to the position; the curve follows after the 40 ms debounce. */
    private static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // Moves the main looper's clock past the debounce. Without this the curve keeps its old
        // gain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
    }

    /** How many times the raw series shows the spectrum's own value of the band. */
    private static float raise(int band) {
        // Gives NaN or infinity if the spectrum's value at the band is zero.
        return MainActivity.getRawDataSet().getEntryForIndex(band).getY() / Spectrum.getInstance().bandValues[band];
    }

    @Test
    public void raisingABarRaisesItsBandsByItsGainAndSurvivesARestart() throws Exception {
        MainActivity main = start();
        List<SeekBar> bars = openPanel(main);
        // One bar for each curve point.
        assertEquals(CalibrationCurve.getPointCount(), bars.size());
        SeekBar bar = bars.get(POINT);
        // Each bar's tag holds its point index; centreCentresAnAllRaisedCurve relies on it too.
        assertEquals(POINT, bar.getTag());
        // The top of the bar is 3.3 gain units over its middle: gain 3.3 + 1 - 0.2.
        drag(bar, bar.getMax());
        Feed.run(600);
        assertEquals(4.1f, raise(BAND), 0.01f);
        // Halfway to point 6 (band 133.2) the gain is halfway back to 1.
        assertEquals(4.1f - 3.1f * 11 / 22.2f, raise(BAND + 11), 0.01f);
        // Band 81 lies below point 4 at band 88.8 (4 * 333 / 15), so its gain stays exactly 1.
        assertEquals(1f, raise(BAND - 30), 1e-4f);
        click(main, ResourceIds.buttonCalibrOK);
        assertEquals(View.GONE, main.findViewById(ResourceIds.calibrations_lay_parent).getVisibility());

        screen.pause().stop().destroy();
        // A new process: the preferences are read again and the curve starts flat and off.
        Feed.restartProcess();
        // The in-memory curve is switched off and flattened, so the gain checked below can only
        // come from the saved preferences.
        CalibrationCurve.getInstance().setEnabled(false);
        CalibrationCurve.getInstance().reset();
        main = start();
        assertEquals(4.1f, raise(BAND), 0.01f);
        bar = openPanel(main).get(POINT);
        // The bar comes back at the top, as saved.
        assertEquals(bar.getMax(), bar.getProgress());
    }

    @Test
    public void resetFlattensTheCurve() throws Exception {
        MainActivity main = start();
        SeekBar bar = openPanel(main).get(POINT);
        drag(bar, bar.getMax());
        click(main, ResourceIds.buttonCalibrReset);
        Feed.run(500);
        // Reset puts every bar at its middle, which is gain 1.
        assertEquals(bar.getMax() / 2, bar.getProgress());
        assertEquals(1f, raise(BAND), 1e-4f);
    }

    @Test
    public void centreCentresAnAllRaisedCurve() throws Exception {
        MainActivity main = start();
        List<SeekBar> bars = openPanel(main);
        // Every bar sits above its middle, 3 steps higher for each later point.
        for (SeekBar bar : bars) drag(bar, bar.getMax() * 3 / 4 + 3 * (Integer) bar.getTag());
        click(main, ResourceIds.buttonCalibrNorm);
        int lowest = Integer.MAX_VALUE, highest = 0;
        for (SeekBar bar : bars) {
            lowest = Math.min(lowest, bar.getProgress());
            highest = Math.max(highest, bar.getProgress());
        }
        // After centring, the lowest and highest bars sit evenly around the middle: lowest +
        // highest = max.
        assertEquals(bars.get(0).getMax(), lowest + highest, 2);
        // Centring shifts the bars without scaling them: 3 steps × 15 points apart = 45.
        assertEquals(45, highest - lowest, 2);
    }
}
