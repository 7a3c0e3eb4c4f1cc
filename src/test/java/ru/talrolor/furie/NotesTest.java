/*
 * Tests the main screen's notes mode and the note analyzer with Robolectric. UI tests feed tones
 * through Feed into a real MainActivity, switch on notes mode and read the chart's labels,
 * highlight and marker text. Analyzer tests drive SpectrumState.analyzer directly with synthesized
 * 16 kHz frames. The analyzer is shared static state, so every test starts and ends with
 * newProcess, and every screen a test opens is kept in screens for tearDown to close. Analyzer
 * indexes are absolute band numbers, while chart x values start at getFirstBandIndex, so tests add
 * or subtract that index to convert between them.
 */
package ru.talrolor.furie;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import ru.evvotec.spectrum.R;
import ru.talrolor.furie.chart.MarkerView;
import ru.talrolor.furie.idle.SpectrumState;
import ru.talrolor.furie.lang.LangActivity;
import ru.talrolor.furie.peak.AudioCapture;
import ru.talrolor.furie.peak.Spectrum;
import ru.talrolor.furie.rec.StoreRecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notes mode (the tuner) on the main screen, the note-naming screen, and the analyzer's rules. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    /**
     * A shared static reference: any change made through it outlives the test unless newProcess
     * puts it back.
     */
    private static final SpectrumState.SpectrumAnalyzer NOTES = SpectrumState.analyzer;
    /**
     * Absolute band index of A4 in the analyzer's tables. The chart's x for A4 is A4 minus
     * getFirstBandIndex, so 32 when the first active band is 1, as the 16 kHz test asserts.
     */
    private static final int A4 = 33;
    /**
     * Every controller a test built, so tearDown can close them even when an assertion failed
     * partway through.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Resets shared state first so a previous test's notes mode or naming cannot leak in, then
        // grants the microphone the main screen needs for capture.
        newProcess();
        Feed.grantMicrophone();
    }

    @After
    public void tearDown() throws Exception {
        // Screens are destroyed before capture is stopped, and the final reset hands the next test
        // a default analyzer.
        close();
        Feed.stop();
        newProcess();
    }

    /** The analyzer as a new process has it: notes mode off, the default names. */
    private static void newProcess() throws ReflectiveOperationException {
        Feed.restartProcess();
        NOTES.setEnabled(false);
        // The default Latin names with "#" as the sharp sign; fedA4ReadsA4 expects labels such as
        // "A4" under them.
        NOTES.setNoteNames("C D E F G A B", "#", false);
    }

    private void close() {
        // Runs pause, stop and destroy in the order Android uses. Clearing the list afterwards
        // means a later close, as in tests that restart midway, never destroys the same screen
        // twice.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        screens.clear();
    }

    /** The main screen hearing the tones (Hz), in notes mode once the first frame is shown. */
    private MainActivity notes(float... hz) throws Exception {
        // The tones are set before the activity is built, so its capture hears them from its first
        // frame.
        Feed.hear(hz);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(screen);
        // Notes mode is toggled only once a frame has been shown, so capture is already running
        // when the button is clicked.
        Feed.firstFrame();
        screen.get().findViewCached(ResourceIds.imageButtonNotes).performClick();
        // About 1.5 s of frames in notes mode, so the analyzer's peaks and smoothing have settled
        // before the chart is read.
        Feed.run(1500);
        return screen.get();
    }

    private static CombinedChart chart(MainActivity activity) {
        return (CombinedChart) activity.findViewCached(ResourceIds.chart);
    }

    /** The raw series' entries, strongest first. */
    private static List<Entry> strongest() {
        // Copies the values so that sorting does not reorder the chart's own data set.
        List<Entry> entries = new ArrayList<>(MainActivity.getRawDataSet().getValues());
        // Comparing b to a gives descending y. List.sort is stable, so entries with equal y keep
        // their chart order.
        entries.sort((a, b) -> Float.compare(b.getY(), a.getY()));
        return entries;
    }

    /** The marker's text at the entry: note name, deviation text, newline, the note's frequency. */
    private static String marker(Entry entry) {
        // A fresh marker on each call, so nothing is carried over from the chart's own marker.
        MarkerView marker = new MarkerView(RuntimeEnvironment.getApplication(), R.layout.marker_view);
        marker.refreshContent(entry, new Highlight(entry.getX(), 0));
        return marker.contentText.getText().toString();
    }

    @Test
    public void fedA4ReadsA4() throws Exception {
        MainActivity activity = notes(440f);
        Entry best = strongest().get(0);
        // The chart's highlight must sit on the strongest entry.
        assertEquals(best.getX(), chart(activity).getHighlighted()[0].getX(), 0f);
        // Rounding the chart x and adding the first band index gives the absolute band back, which
        // for 440 Hz must be 33.
        assertEquals(A4, Math.round(best.getX()) + NOTES.getFirstBandIndex());
        assertEquals("A4", chart(activity).getXAxis().getFormattedLabel(best.getX()));
        // the deviation's value is tested on exact frames below: the live capture's measured
        // frame time moves it on a loaded host
        String text = "A4" + PercentFormatter.INSTANCE.formatPercent(A4);
        // The marker puts a newline between the deviation and the frequency, while
        // strongestFrequency joins them with a space.
        assertEquals(text + "\n440.0 Hz", marker(best));
        assertEquals(text + " 440.0 Hz", activity.strongestFrequency());
    }

    @Test
    public void cMajorChordGivesItsThreeNotesAlone() throws Exception {
        // The frequencies of C4, E4 and G4.
        MainActivity activity = notes(261.63f, 329.63f, 392f);
        List<Entry> entries = strongest();
        List<String> names = new ArrayList<>();
        for (Entry e : entries.subList(0, 3)) names.add(chart(activity).getXAxis().getFormattedLabel(e.getX()));
        // Sorting the names makes the check independent of which chord note is loudest.
        names.sort(null);
        assertEquals(List.of("C4", "E4", "G4"), names);
        // The fourth strongest entry being zero shows that no harmonic or neighbouring band kept
        // any level.
        assertEquals(0f, entries.get(3).getY(), 0f);
    }

    @Test
    public void namingPickedInLangActivityIsShownAndSurvivesARestart() throws Exception {
        // No tones are fed here: only the labels are checked, and they do not depend on sound.
        MainActivity activity = notes();
        activity.findViewCached(ResourceIds.imageButtonLang).performClick();
        // Builds the naming screen from the intent the main screen actually started, so it
        // receives the extras MainActivity sends.
        ActivityController<LangActivity> lang = Robolectric.buildActivity(LangActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        screens.add(lang);
        // position 5 is the Japanese naming, whose sharp sign goes before the name
        ((Spinner) lang.get().findCachedView(ResourceIds.spinner)).setSelection(5);
        // Runs pending main-looper work so the spinner's selection callback fires and the naming
        // screen finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lang.get().isFinishing());
        // The main screen stays open while the naming screen finishes, so its chart labels must
        // update on that result alone.
        assertEquals("イ4", chart(activity).getXAxis().getFormattedLabel(A4 - NOTES.getFirstBandIndex()));

        // newProcess sets the default names again. The Japanese sharp label after this restart
        // must therefore come from what the new main screen loads from saved settings. A4 + 1 is
        // A#4.
        close();
        newProcess();
        activity = notes();
        assertEquals("嬰イ4", chart(activity).getXAxis().getFormattedLabel(A4 + 1 - NOTES.getFirstBandIndex()));
    }

    @Test
    public void notesRecordedInNotesModeAreStoredAsNotes() throws Exception {
        // Two A4s plus the A5 and A6 octaves, so the recorded frames carry note peaks.
        MainActivity activity = notes(440f, 440f, 880f, 1760f);
        // The first click starts recording, capture runs for 1.2 s, and the second click stops it
        // and brings up the naming dialog, whose OK button saves the record.
        activity.findViewCached(ResourceIds.imageButtonRecord).performClick();
        Feed.run(1200);
        activity.findViewCached(ResourceIds.imageButtonRecord).performClick();
        Feed.recordDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Slot 0 holds the newest record, the one just saved.
        assertTrue(StoreRecord.Companion.getInstance().hasNotes(0));
    }

    @Test
    public void silentNotesTakeTheThemesColour() throws Exception {
        MainActivity activity = notes();
        // With the default white theme the colour frame shows this near-white value when notes
        // mode hears nothing.
        assertEquals(Color.rgb(254, 254, 254), ((ColorDrawable) activity.findViewCached(ResourceIds.colorFrame).getBackground()).getColor());
        close();
        newProcess();
        // commit writes synchronously, so the next screen reads the dark theme at startup.
        RuntimeEnvironment.getApplication().getSharedPreferences("options", 0).edit().putBoolean("whiteTheme", false).commit();
        activity = notes();
        assertEquals(Color.rgb(0, 0, 0), ((ColorDrawable) activity.findViewCached(ResourceIds.colorFrame).getBackground()).getColor());
    }

    // The analyzer's rules, on frames of a 16 kHz capture (4096 samples, 3.9 Hz bins).

    private static void capture16k() {
        // Fixes the capture parameters by hand: 4096 samples at 16 kHz take 256 ms, and the bins
        // are 16000 / 4096 ≈ 3.9 Hz apart.
        AudioCapture.sampleRate = 16000;
        AudioCapture.frameSize = 4096;
        AudioCapture.channels = 1;
        AudioCapture.frameDuration = AudioCapture.msPerFrame = 256f;
        // Clears smoothing left by earlier spectra. configure then reads getBinCount after
        // frameSize and channels have been set.
        Spectrum.resetSmoothing();
        Spectrum.getInstance().configure(AudioCapture.getBinCount());
        NOTES.setEnabled(true);
        // Band edges and active bands are recomputed for the rate just set, with notes mode
        // already on.
        NOTES.updateBands();
    }

    /** Frames of the tones (Hz, amplitude pairs) through the spectrum and the analyzer. */
    private static float[] hear(int frames, float... tones) {
        // Peaks and smoothed offsets are cleared so that each call starts fresh, even when a test
        // calls hear several times.
        NOTES.resetPeaks();
        NOTES.resetSmoothedOffsets();
        for (int n = 0; n < frames; n++) {
            // Each frame restarts the sine phase at sample 0, so every frame is identical and only
            // the analyzer's smoothing changes across frames.
            float[] samples = new float[AudioCapture.frameSize];
            // The tones come as (Hz, amplitude) pairs and are summed sample by sample.
            for (int i = 0; i < samples.length; i++)
                for (int t = 0; t < tones.length; t += 2)
                    samples[i] += tones[t + 1] * Math.sin(2 * Math.PI * tones[t] * i / AudioCapture.sampleRate);
            // The spectrum reads its input from MainActivity's companion, so the frame is handed
            // over there before update.
            MainActivity.Companion.setSamples(samples);
            Spectrum.getInstance().update();
            NOTES.process(Spectrum.getInstance().magnitudes);
        }
        // The levels after the last frame, indexed by absolute band.
        return NOTES.getOutputLevels();
    }

    @Test
    public void bandsReachHalfTheGapToTheNextNoteAndWiderThanABin() {
        capture16k();
        SpectrumState.SpectrumAnalyzer.Band[] bands = NOTES.getBands();
        // A band extends half the gap to the next note up on both sides of its note. A4 has 440 ±
        // (466.16 − 440) / 2, giving 426.92 to 453.08. A#4 has 466.16 − (493.88 − 466.16) / 2 =
        // 452.30, so neighbouring bands overlap.
        assertArrayEquals(new float[]{426.92f, 453.08f, 452.30f}, new float[]{bands[A4].getLower(), bands[A4].getUpper(), bands[A4 + 1].getLower()}, 0.01f);
        // C2's band (3.9 Hz) is no wider than a bin; C#2 to B7 lie below the capture's 8 kHz
        assertFalse(NOTES.getActiveBands()[0]);
        // Band 0, for C2, is inactive, so the first active band is 1.
        assertEquals(1, NOTES.getFirstBandIndex());
        // C#2 to B2 is 11 notes and octaves 3 to 7 add 60 more, which makes 71.
        assertEquals(71, NOTES.getActiveBandCount());
        // 452 Hz (47 cents above A4) peaks in bin 116, 453.1 Hz, past A4's upper edge: A#4
        hear(3, 452f, 1000f);
        assertEquals(A4 + 1, NOTES.getTopBand());
    }

    @Test
    public void anOctaveLouderThanItsNoteFoldsIntoItBelowC4AndStandsAloneAbove() {
        capture16k();
        float[] levels = hear(3, 220f, 1000f, 440f, 3000f);
        // Band 21 is A3 (33 − 12). The louder A4 is folded into it, and A4's own level drops to
        // zero.
        assertEquals(21, NOTES.getTopBand());
        assertEquals(0f, levels[A4], 0f);
        levels = hear(3, 261.63f, 1000f, 523.25f, 3000f);
        // At C4 (band 24) and above it goes the other way: C5 (band 36) stays on top and C4's own
        // level is zero.
        assertEquals(36, NOTES.getTopBand());
        assertEquals(0f, levels[24], 0f);
    }

    @Test
    public void deviationIsTheBandsOwnOffsetLessTheRatesCorrection() {
        capture16k();
        // Six frames let the smoothed offset settle. An exact 440 Hz reads as " (ok)".
        hear(6, 440f, 2000f);
        assertEquals(A4, NOTES.getTopBand());
        assertEquals(" (ok)", PercentFormatter.INSTANCE.formatPercent(A4));
        // 431.2 Hz is 35 cents flat, 448 Hz 31 cents sharp
        hear(6, 431.2f, 2000f);
        assertEquals(A4, NOTES.getTopBand());
        String text = PercentFormatter.INSTANCE.formatPercent(A4);
        // A flat tone gives a minus percentage, and the sharp one below gives a plus.
        assertTrue(text, text.matches(" \\(-\\d+%\\)"));
        hear(6, 448f, 2000f);
        assertEquals(A4, NOTES.getTopBand());
        text = PercentFormatter.INSTANCE.formatPercent(A4);
        assertTrue(text, text.matches(" \\(\\+\\d+%\\)"));
    }

    @Test
    public void markerAndPercentFormatterGiveTheSameDeviationText() {
        capture16k();
        // The test writes straight into these arrays, relying on formatPercent and the marker to
        // read the same ones.
        float[] offsets = SpectrumState.getSmoothedOffsets(), correction = SpectrumState.getCorrections();
        // A4's entry at its chart x, so the marker names it A4 at 440 Hz.
        Entry a4 = new Entry(A4 - NOTES.getFirstBandIndex(), 1f);
        String[] texts = {" (ok)", " (+ok)", " (-ok)", " (+12%)", " (-12%)"};
        // Each deviation is paired with its text above: 0.03 reads " (ok)", ±0.05 reads "ok" with
        // a sign, and ±0.12 reads as a signed 12%.
        float[] deviations = {0.03f, 0.05f, -0.05f, 0.12f, -0.12f};
        for (int i = 0; i < texts.length; i++) {
            // Storing the deviation plus the rate correction means that subtracting the correction
            // gives back exactly the deviation.
            offsets[A4] = deviations[i] + correction[A4];
            // A5, twelve bands up, gets the same deviation, so the expected text holds whichever
            // of the two bands the formatting reads.
            offsets[A4 + 12] = deviations[i] + correction[A4 + 12];
            assertEquals(texts[i], PercentFormatter.INSTANCE.formatPercent(A4));
            assertEquals("A4" + texts[i] + "\n440.0 Hz", marker(a4));
        }
    }
}
