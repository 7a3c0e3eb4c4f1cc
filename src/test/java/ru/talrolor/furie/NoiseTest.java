/*
 * Tests the noise list opened from two main-screen buttons, the playback that SoundManager runs,
 * and the calibration reference drawn on the main chart. setUp makes ShadowMediaPlayer give every
 * listed sound a 1.5 s duration, records each player created, and starts the main screen while it
 * hears 440 Hz. pick opens NoiseActivity from a button, taps a row, hands its result back to the
 * main screen and returns the result's "action" extra. The tests then check the current player,
 * the Calibration singleton and chart data set 2, or feed Calibration.load a spectrum built in
 * memory.
 */
package ru.talrolor.furie;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.evvotec.spectrum.R;
import ru.talrolor.furie.calibration.Calibration;
import ru.talrolor.furie.peak.AudioCapture;
import ru.talrolor.furie.peak.Spectrum;
import ru.talrolor.furie.sounds.NoiseActivity;
import ru.talrolor.furie.sounds.SoundManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoiseTest {
    /**
     * Row positions in the noise list.
     */
    private static final int PINK = 3, ILLUSION = 8;
    private ActivityController<MainActivity> screen;
    /**
     * Every MediaPlayer in creation order, filled by the create listener; the tests count these
     * players and check their states.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // MediaPlayer.create(context, id) plays "android.resource://<package>/<id>"; each sound lasts 1.5 s.
        Context app = RuntimeEnvironment.getApplication();
        // Only sources matching one of the sound resource URIs get media info: 1500 ms long with
        // no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (int id : NoiseActivity.Companion.getSoundResIds())
                if (source.equals(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id))))
                    return new ShadowMediaPlayer.MediaInfo(1500, 0);
            return null;
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Feed.grantMicrophone();
        Feed.hear(440f);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs 600 ms so the capture is going before a sound is picked.
        Feed.run(600);
    }

    @After
    public void tearDown() {
        // Stops playback before the screen is destroyed, so no player stays current for the next
        // test.
        SoundManager.player.stopAll();
        screen.pause().stop().destroy();
        Feed.stop();
    }

    /**
     * Advances the main looper's clock by the given time, running any tasks that fall due, such as
     * a 1.5 s completion.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the noise list from a main screen button, taps a row and hands its result back. */
    private int pick(int button, int row) {
        screen.get().findViewById(button).performClick();
        Intent intent = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        NoiseActivity noise = Robolectric.buildActivity(NoiseActivity.class, intent).setup().get();
        ((ViewGroup) noise.findViewById(ResourceIds.noises)).getChildAt(row).performClick();
        // Gives the row's click handling 600 ms on the looper before the screen must be finishing.
        idle(600);
        assertTrue(noise.isFinishing());
        ShadowActivity result = shadowOf(noise);
        shadowOf(screen.get()).receiveResult(intent, result.getResultCode(), result.getResultIntent());
        // The tests expect 1 for pink from the noise list, 0 for the same row from compare, 2 for
        // the illusion sound, and -1 when the extra is missing.
        return result.getResultIntent().getIntExtra("action", -1);
    }

    /**
     * Data set 2 of the chart's line data holds the calibration reference.
     */
    private LineDataSet reference() {
        return ((CombinedChart) screen.get().findViewById(ResourceIds.chart)).getData().getLineData().getDataSetByIndex(2);
    }

    /**
     * Null once no sound is playing.
     */
    private static MediaPlayer current() {
        return SoundManager.getInstance().getCurrentPlayer();
    }

    @Test
    public void pinkNoiseWithSoundPlaysAndTheMainScreenDrawsItsReference() {
        assertEquals(1, pick(ResourceIds.imageButtonNoiseList, PINK));
        assertTrue(current().isPlaying());
        assertEquals(R.raw.sound_pink_noise, shadowOf(current()).getSourceResId());
        Calibration pink = Calibration.getInstance();
        assertTrue(pink.isReady());
        // The reference must fall from its first amplitude to its last, and the last drawn x must
        // equal the calibration's maximum frequency.
        assertTrue(pink.getAmplitudes()[0] > pink.getAmplitudes()[pink.getCount() - 1]);
        List<Entry> drawn = reference().getValues();
        assertTrue(drawn.size() > 10);
        assertEquals(pink.getMaxFrequency(), drawn.get(drawn.size() - 1).getX(), 0f);
        assertTrue(drawn.get(0).getY() > drawn.get(drawn.size() - 1).getY());
    }

    /**
     * The compare button loads the same reference but creates no player and returns 0.
     */
    @Test
    public void withoutSoundTheSameTapReturnsZeroWithoutAPlayer() {
        assertEquals(0, pick(ResourceIds.imageButtonCompare, PINK));
        assertTrue(players.isEmpty());
        assertTrue(Calibration.getInstance().isReady());
        assertTrue(reference().getEntryCount() > 10);
    }

    /**
     * Loading pink through compare first makes the clearing visible: the illusion sound leaves
     * calibration not ready and data set 2 empty.
     */
    @Test
    public void theIllusionSoundClearsTheReference() {
        pick(ResourceIds.imageButtonCompare, PINK);
        assertEquals(2, pick(ResourceIds.imageButtonNoiseList, ILLUSION));
        assertEquals(R.raw.sound_illuzion, shadowOf(current()).getSourceResId());
        assertFalse(Calibration.getInstance().isReady());
        assertEquals(0, reference().getEntryCount());
    }

    @Test
    public void theMainScreensStopAndATapOnTheChartStopTheNoise() {
        pick(ResourceIds.imageButtonNoiseList, PINK);
        screen.get().findViewById(ResourceIds.imageButtonPlay).performClick();
        // The stop button leaves no current player.
        assertNull(current());
        // The player chained behind the one that played is released too.
        assertEquals(2, players.size());
        for (MediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        pick(ResourceIds.imageButtonNoiseList, PINK);
        View chart = screen.get().findViewById(ResourceIds.chart);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap; idle(500) lets the chart's
        // tap handling run before the check.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(500);
        assertNull(current());
    }

    @Test
    public void theRepetitionCountdownEndsTheSoundByItself() {
        pick(ResourceIds.imageButtonNoiseList, PINK);
        // The platform starts the chained player when the one before it completes; Robolectric does not.
        for (int i = 0; i < 5 && current() != null; i++) {
            if (!current().isPlaying()) current().start();
            idle(1500);
        }
        assertNull(current());
        assertEquals(SoundManager.player.repeatsForSound(R.raw.sound_pink_noise), players.size());
    }

    @Test
    public void repetitionsAndDurationFollowTheSound() {
        SoundManager.SoundPlayer sounds = SoundManager.player;
        // Resource id 0 gets no repetitions.
        assertEquals(0, sounds.repeatsForSound(0));
        assertEquals(1, sounds.repeatsForSound(R.raw.sound_20_200));
        assertEquals(1, sounds.repeatsForSound(R.raw.sound_20_20k));
        assertEquals(3, sounds.repeatsForSound(R.raw.sound_illuzion));
        sounds.playSound(R.raw.sound_20_20k, null);
        // 20_20k's estimate is 20000 ms; pink's is 3 × 5000 = 15000 ms.
        assertEquals(20000L, sounds.estimateDuration());
        sounds.playSound(R.raw.sound_pink_noise, null);
        assertEquals(3 * 5000L, sounds.estimateDuration());
        // Once the expected time has passed, a completion ends the sound though repetitions are left.
        sounds.setCurrentStartTime(sounds.getCurrentStartTime() - sounds.estimateDuration() - 1);
        idle(1500);
        assertNull(current());
    }

    /**
     * The spectrum file is six pairs of big-endian floats (frequency, amplitude). The pairs at 10
     * Hz and 20 Hz are dropped as not above 20 Hz, and the pair at twice the top frequency is
     * dropped too. The 1000 Hz pair after it is not kept either. The kept amplitudes 1 and 3 have
     * a mean of 2, so they become 0.5 and 1.5, and their slots hold their bands while every other
     * slot holds -1.
     */
    @Test
    public void calibrationKeepsRecordsAboveTwentyHzBelowTheTopFrequencyNormalisedToTheirMean() {
        float top = AudioCapture.getTopFrequency();
        // Six pairs of 4-byte floats make 48 bytes.
        ByteBuffer spec = ByteBuffer.allocate(6 * 8);
        for (float f : new float[]{10, 9, 20, 9, 500, 1, top / 2, 3, top * 2, 9, 1000, 9}) spec.putFloat(f);
        Context app = MyApp.appContext;
        Resources resources = app.getResources();
        // Every raw resource read through this context returns the built buffer, so load sees it
        // whatever id it is given.
        MyApp.appContext = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        return new ByteArrayInputStream(spec.array());
                    }
                };
            }
        };
        try {
            Calibration.getInstance().load(R.raw.spec_white_noise);
        } finally {
            // Restored in finally, so later tests get the real context even when load throws.
            MyApp.appContext = app;
        }
        Calibration c = Calibration.getInstance();
        // Bands of the two kept frequencies, which are also expected as the minimum and maximum.
        float low = Spectrum.frequencyToBand(500), high = Spectrum.frequencyToBand(top / 2);
        assertEquals(2, c.getCount());
        assertArrayEquals(new float[]{-1, -1, low, high, -1, -1}, c.getFrequencies(), 0f);
        assertArrayEquals(new float[]{-1, -1, 0.5f, 1.5f, -1, -1}, c.getAmplitudes(), 1e-6f);
        assertEquals(low, c.getMinFrequency(), 0f);
        assertEquals(high, c.getMaxFrequency(), 0f);
    }
}
