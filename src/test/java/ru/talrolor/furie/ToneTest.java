/*
 * Checks the tone screen end to end under Robolectric, with audio and the main-screen hand-off
 * included. Every chunk written to an AudioTrack is copied into one byte buffer through a
 * ShadowAudioTrack listener. Tests read that buffer back as 16-bit samples, find its strongest
 * frequency with a direct DFT, or wrap it in a WAV file and install it as the microphone, so the
 * main screen's analysis hears the tone. Each test fills the main and tone controllers, and
 * tearDown stops the generator and runs the screens down through the lifecycle.
 */
package ru.talrolor.furie;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.github.mikephil.charting.data.Entry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

import host.Speaker;
import host.WavMicrophone;
import ru.talrolor.furie.idle.SpectrumState;
import ru.talrolor.furie.peak.AudioCapture;
import ru.talrolor.furie.peak.Spectrum;
import ru.talrolor.furie.tone.RepeatTouchListener;
import ru.talrolor.furie.tone.ToneActivity;
import ru.talrolor.furie.tone.ToneEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Speaker.class)
public class ToneTest {
    /**
     * Grows across the whole test, since nothing clears it; played(int) decodes all of it at once
     * as 16-bit little-endian samples.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Copies each written chunk whole, in write order; it is added in setUp and removed in
     * tearDown because ShadowAudioTrack keeps its listeners statically, not per test instance.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker =
            (track, data, format) -> played.write(data, 0, data.length);
    /**
     * Stay null in tests that never open them, which end() tolerates.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<ToneActivity> tone;
    /**
     * Kept so the result can later be delivered to the main screen against the intent that started
     * the tone screen.
     */
    private Intent toneIntent;

    @Before
    public void setUp() throws Exception {
        // A tone released before (by an earlier test) ends its thread within one write, 0.25 s.
        Thread.sleep(300);
        // Runs after the pause, so nothing from an earlier test's tone is still writing once this
        // test starts.
        Feed.restartProcess();
        Feed.grantMicrophone();
        Feed.hear();
        // Registered last, so the buffer only collects audio from this test.
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        // The generator is released first, and the listener comes off before the screens end, so
        // no further audio lands in this test's buffer.
        ToneEngine.generator.releaseTrack();
        SpectrumState.analyzer.setEnabled(false);
        ShadowAudioTrack.removeAudioDataListener(speaker);
        // The tone screen ends before the main one, the reverse of the order openTone stacks them
        // in.
        end(tone);
        end(main);
        Feed.stop();
    }

    /**
     * Runs only the lifecycle steps the screen still has ahead of it, from the state read once at
     * the start. A screen that is STARTED is stopped and then destroyed. One already DESTROYED
     * ranks below CREATED and is left alone, so a test that ended a screen itself can pass it
     * again here.
     */
    private static void end(ActivityController<? extends Activity> screen) {
        if (screen == null) return;
        Lifecycle.State state = ((BaseActivity) screen.get()).getLifecycle().getCurrentState();
        if (state.isAtLeast(Lifecycle.State.RESUMED)) screen.pause();
        if (state.isAtLeast(Lifecycle.State.STARTED)) screen.stop();
        if (state.isAtLeast(Lifecycle.State.CREATED)) screen.destroy();
    }

    /** The main screen's tone button, as the activity order goes: the tone screen over the main one. */
    private ToneActivity openTone() {
        // Taps the main screen's button and takes the intent it started for a result, instead of
        // building the tone screen from scratch.
        main.get().findViewById(ResourceIds.imageButtonTone).performClick();
        toneIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        main.pause();
        // The main screen is paused before the tone screen is set up and stopped only after it, as
        // when one activity opens over another.
        tone = Robolectric.buildActivity(ToneActivity.class, toneIntent).setup();
        main.stop();
        return tone.get();
    }

    private ToneActivity buildTone() {
        // Built with no intent, for tests that don't need the main screen.
        tone = Robolectric.buildActivity(ToneActivity.class).setup();
        return tone.get();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** A finger on the view and off it again (the ±1 steps listen to touches). */
    private static void tap(Activity a, int id) {
        View view = a.findViewById(id);
        // Goes through touch dispatch rather than performClick, with both events at time 0 and
        // position 0,0, so the listener sees a press and its release.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static String label(Activity a) {
        // In notes mode this text has two lines, note name over frequency, as in "A4\n440.0".
        return ((TextView) a.findViewById(ResourceIds.textViewHZ)).getText().toString();
    }

    /** The samples the speaker got, once at least count of them have come. */
    private short[] played(int count) throws InterruptedException {
        // Polls every 10 ms for at most 1000 rounds, about 10 s, until count samples (count × 2
        // bytes) have come. After that it decodes whatever has arrived, even if that is fewer. An
        // odd trailing byte is dropped by the division.
        for (int i = 0; i < 1000 && played.size() < count * 2; i++) Thread.sleep(10);
        short[] samples = new short[played.size() / 2];
        // ByteBuffer starts big-endian, so the order must be set to read the PCM samples
        // correctly.
        ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    /** The frequency of the strongest bin of the DFT of the first 8192 samples from start. */
    private static float peakHz(short[] x, int start, int rate) {
        // n must be a power of two: the & n - 1 masks (the minus binds tighter) reduce k × i
        // modulo n into the one-period cosine table.
        int n = 8192;
        double[] cos = new double[n];
        for (int i = 0; i < n; i++) cos[i] = Math.cos(2 * Math.PI * i / n);
        double best = 0;
        int at = 0;
        // Bin 0 (DC) and bins from n/2 up are skipped. The strict > keeps the lowest k on a tie,
        // and all-zero input returns 0 Hz. Needs start + 8192 ≤ x.length.
        for (int k = 1; k < n / 2; k++) {
            double re = 0, im = 0;
            for (int i = 0; i < n; i++) {
                re += x[start + i] * cos[k * i & n - 1];
                // Shifting by n/4, a quarter period, turns the cosine into minus the sine. The
                // sign drops out once the term is squared.
                im += x[start + i] * cos[(k * i + n / 4) & n - 1];
            }
            if (re * re + im * im > best) {
                best = re * re + im * im;
                at = k;
            }
        }
        // Bin width is rate / 8192, so at 48000 Hz bin 171 gives 171 × 48000 / 8192 ≈ 1001.95 Hz.
        return (float) at * rate / n;
    }

    /**
     * Writes the standard 44-byte header of a mono, 16-bit PCM WAV, then the samples from start
     * on. The RIFF size is 36 + size, which is the file length less 8. The byte rate is rate × 2
     * and the block align is 2, for one 2-byte channel.
     */
    private static File wav(short[] x, int start, int rate) throws Exception {
        int size = (x.length - start) * 2;
        ByteBuffer data = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        data.putInt(0x46464952).putInt(36 + size).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
                .putShort((short) 16).putInt(0x61746164).putInt(size);
        for (int i = start; i < x.length; i++) data.putShort(x[i]);
        File file = File.createTempFile("played", ".wav");
        // The file is only removed when the JVM exits, so it lasts to the end of the test run.
        file.deleteOnExit();
        Files.write(file.toPath(), data.array());
        return file;
    }

    @Test
    public void startPlaysTheToneOnAndTheMainScreenShowsIt() throws Exception {
        // The main screen comes up first, so the tone screen opens over it as in the app.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Feed.run(300);
        ToneActivity screen = openTone();
        // The label shows that this preset is 1000 Hz.
        click(screen, ResourceIds.toneBtn3);
        assertEquals("1000.0", label(screen));
        ((ViewGroup) screen.findViewById(ResourceIds.buttonTest).getParent()).getChildAt(1).performClick();
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(1, result.getIntExtra("action", -1));
        int rate = ToneEngine.getSampleRate();
        // Waits for a quarter second of audio plus one 8192-sample window. The first rate/4
        // samples are skipped, and the peak may miss 1000 Hz by at most one bin width.
        short[] samples = played(rate / 4 + 8192);
        assertEquals(1000f, peakHz(samples, rate / 4, rate), (float) rate / 8192);

        // Back on the main screen (the tone screen ends after it resumes), the microphone hears it.
        tone.pause();
        // The microphone gets only the played samples after the first quarter second.
        WavMicrophone.install(wav(samples, rate / 4, rate));
        main.restart();
        // The result is delivered between restart and resume, the point where a returning activity
        // receives it.
        shadowOf(main.get()).receiveResult(toneIntent, Activity.RESULT_OK, result);
        main.resume();
        tone.stop().destroy();
        // The tone keeps playing after the screen that started it is destroyed.
        assertTrue(ToneEngine.generator.isPlaying());
        Feed.run(1500);
        Entry best = MainActivity.getRawDataSet().getEntryForIndex(0);
        // Picks the raw entry with the largest Y, the earliest one on a tie. Its X is a band index
        // that must fall within 2 bands of the one holding 1000 Hz.
        for (Entry e : MainActivity.getRawDataSet().getValues()) if (e.getY() > best.getY()) best = e;
        assertEquals((int) Spectrum.frequencyToBand(1000f), best.getX(), 2f);

        // The main screen's play button also stops the generator.
        click(main.get(), ResourceIds.imageButtonPlay);
        assertFalse(ToneEngine.generator.isPlaying());
    }

    @Test
    public void longPressStoresTheFrequencyInThatPresetAcrossARestart() throws Exception {
        ToneActivity screen = buildTone();
        // With the +1 tap this gives 2001.0, so this preset is 2000 Hz.
        click(screen, ResourceIds.toneBtn4);
        tap(screen, ResourceIds.textViewPB);
        assertEquals("2001.0", label(screen));
        // Returns true once the long press is handled. The preset button then shows the stored
        // value as a whole number.
        assertTrue(screen.findViewById(ResourceIds.toneBtn0).performLongClick());
        assertEquals("2001", ((Button) screen.findViewById(ResourceIds.toneBtn0)).getText().toString());

        end(tone);
        // The process restarts between the two screens, so the preset must come from storage
        // rather than from memory.
        Feed.restartProcess();
        screen = buildTone();
        // Another preset is chosen first, so the label can only read 2001.0 if toneBtn0 loaded the
        // stored value.
        click(screen, ResourceIds.toneBtn1);
        click(screen, ResourceIds.toneBtn0);
        assertEquals("2001.0", label(screen));
    }

    @Test
    public void stepsClampAt20HzAndAtTheTopFrequency() {
        ToneActivity screen = buildTone();
        SeekBar bar = screen.findViewById(ResourceIds.seekBarHz);
        // Calls the listener directly with fromUser true, as a drag would, which moves the
        // frequency to either end of the bar.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onProgressChanged(bar, 0, true);
        // From the bottom, both the small and the large minus step stay at 20 Hz.
        tap(screen, ResourceIds.textViewMB);
        click(screen, ResourceIds.textViewMM);
        assertEquals("20.0", label(screen));
        drag.onProgressChanged(bar, bar.getMax(), true);
        tap(screen, ResourceIds.textViewPB);
        click(screen, ResourceIds.textViewPM);
        // The top end is compared with AudioCapture's top frequency, not a fixed number.
        assertEquals(AudioCapture.getTopFrequency(), ToneActivity.getCurrentHz(), 0.05f);
    }

    @Test
    public void inNotesModePlusStepsToTheNextNote() throws Exception {
        // Picks the 440 Hz preset on a first tone screen. The next screen opened in notes mode
        // starts from that value.
        click(buildTone(), ResourceIds.toneBtn2);
        end(tone);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Feed.run(300);
        click(main.get(), ResourceIds.imageButtonNotes);
        ToneActivity screen = openTone();
        assertEquals("A4\n440.0", label(screen));
        tap(screen, ResourceIds.textViewPB);
        // One step is a semitone: 440 × 2^(1/12) ≈ 466.16, shown as 466.2. Two steps down give 440
        // × 2^(-1/12) ≈ 415.30.
        assertEquals("A#4\n466.2", label(screen));
        tap(screen, ResourceIds.textViewMB);
        tap(screen, ResourceIds.textViewMB);
        assertEquals("G#4\n415.3", label(screen));
    }

    @Test
    public void testPlaysThreeSecondsAndItsLabelFollows() throws Exception {
        ToneActivity screen = buildTone();
        Button test = screen.findViewById(ResourceIds.buttonTest);
        test.performClick();
        assertEquals("Pause", test.getText().toString());
        // Waits for the first sample, so the generator has really begun before the checks.
        played(1);
        assertTrue(ToneEngine.generator.isPlaying());
        // idleFor moves the main looper's virtual clock, so the 3 s run ends between 2900 and 3000
        // ms without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals("Pause", test.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Test", test.getText().toString());
        assertFalse(ToneEngine.generator.isPlaying());
    }

    @Test
    public void startDuringThePreviewPlaysTheFrequencyJustSet() throws Exception {
        ToneActivity screen = buildTone();
        click(screen, ResourceIds.toneBtn2);
        click(screen, ResourceIds.buttonTest);
        // Waits up to 2 s of real time for the preview's audio thread to start playing.
        for (long end = System.currentTimeMillis() + 2000; !ToneEngine.generator.isPlaying() && System.currentTimeMillis() < end; ) Thread.sleep(10);
        // Outside notes mode +1 means 1 Hz, so the 440 Hz preset becomes 441.
        tap(screen, ResourceIds.textViewPB);
        ((ViewGroup) screen.findViewById(ResourceIds.buttonTest).getParent()).getChildAt(1).performClick();
        end(tone);
        // After the screen ends and 400 ms pass, the tone still plays at the frequency set during
        // the preview, not at the preview's own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(ToneEngine.generator.isPlaying());
        assertEquals(441f, ToneEngine.getFrequency(), 0f);
    }

    @Test
    public void seekBarPositionIsTheSquareRootOfTheValue() {
        ToneActivity screen = buildTone();
        // These values fit progress = √(1000 × value): √(250 × 1000) = 500, and back again 500² /
        // 1000 = 250. Round trips over 0..1000 may be off by one from integer rounding.
        assertEquals(500, screen.valueToProgress(250));
        assertEquals(250, screen.progressToValue(500));
        assertEquals(1000, screen.valueToProgress(1000));
        for (int v = 0; v <= 1000; v++) assertEquals(v, screen.progressToValue(screen.valueToProgress(v)), 1);
    }

    @Test
    public void repeatTouchListenerRepeatsWhileHeldAndChecksItsArguments() {
        int[] clicks = {0};
        View view = new View(RuntimeEnvironment.getApplication());
        // Waits 500 ms after the press, then repeats every 50 ms.
        RepeatTouchListener listener = new RepeatTouchListener(500, 50, v -> clicks[0]++);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        assertTrue(listener.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        // The press clicks once at once and marks the view pressed.
        assertEquals(1, clicks[0]);
        assertTrue(view.isPressed());
        looper.idleFor(Duration.ofMillis(499));
        assertEquals(1, clicks[0]);
        looper.idleFor(Duration.ofMillis(101));
        // Repeats come at 500, 550 and 600 ms, which with the first click makes 4.
        assertEquals(4, clicks[0]);
        assertTrue(listener.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0)));
        assertFalse(view.isPressed());
        looper.idleFor(Duration.ofMillis(1000));
        assertEquals(4, clicks[0]);

        // A view disabled while held stops the repeat.
        listener.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.setEnabled(false);
        looper.idleFor(Duration.ofMillis(1000));
        // Only the click from the press counts: the repeat stopped as soon as the view was
        // disabled, and the pressed state went too.
        assertEquals(5, clicks[0]);
        assertFalse(view.isPressed());
        // Lifting the finger after that ends the touch.
        assertTrue(listener.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0)));

        // The constructor rejects a null click action and either negative time. Zero for both is
        // allowed.
        assertThrows(IllegalArgumentException.class, () -> new RepeatTouchListener(500, 50, null));
        assertThrows(IllegalArgumentException.class, () -> new RepeatTouchListener(-1, 50, v -> { }));
        assertThrows(IllegalArgumentException.class, () -> new RepeatTouchListener(500, -1, v -> { }));
        new RepeatTouchListener(0, 0, v -> { });
    }
}
