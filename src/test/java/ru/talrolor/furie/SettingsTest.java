/*
 * Tests the help screen, the first-start video dialog, the main screen's toggles and what leaving
 * the main screen does. Settings live both in static fields of AudioCapture, Spectrum and
 * BaseActivity.Companion and in the preferences. restart() therefore destroys the screen, restarts
 * the process, puts the statics back to defaults and starts again, leaving the preferences as the
 * only source a setting can come back from. tearDown clears the preferences and restores each
 * static the tests change, including the full-scale levels kept in setUp. reports1000Hz checks
 * that a toggled capture setup still measures a fed tone correctly.
 */
package ru.talrolor.furie;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

import ru.evvotec.spectrum.R;
import ru.talrolor.furie.help.HelpActivity;
import ru.talrolor.furie.idle.SpectrumState;
import ru.talrolor.furie.peak.AudioCapture;
import ru.talrolor.furie.peak.PeakTracker;
import ru.talrolor.furie.peak.Spectrum;
import ru.talrolor.furie.tone.ToneEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help, the start dialog, the main screen's settings and leaving the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ActivityController<MainActivity> screen;
    /**
     * Values at setup, restored in tearDown because the leaving test overwrites fullScale16.
     */
    private float fullScale8, fullScale16;

    @Before
    public void setUp() throws Exception {
        Feed.restartProcess();
        fullScale8 = AudioCapture.fullScale8;
        fullScale16 = AudioCapture.fullScale16;
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) screen.pause().stop().destroy();
        Feed.stop();
        // Saved options are cleared so that no test inherits another's settings.
        RuntimeEnvironment.getApplication().getSharedPreferences("options", Context.MODE_PRIVATE).edit().clear().commit();
        defaults();
        AudioCapture.fullScale8 = fullScale8;
        AudioCapture.fullScale16 = fullScale16;
        // Brings the peak tracker and the analyzer's bright mode back to their defaults.
        PeakTracker.Companion.apply(true);
        SpectrumState.analyzer.setBrightMode(true);
        Feed.restartProcess();
    }

    private static void defaults() {
        // Native rates, mono, logarithmic scale, landscape and the white theme.
        AudioCapture.useAltRates = false;
        AudioCapture.channels = 1;
        Spectrum.linear = false;
        BaseActivity.Companion.setLandscape(true);
        BaseActivity.Companion.setWhiteTheme(true);
    }

    private MainActivity start() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work posted during startup, such as showing the start dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // Without the microphone the screen first asks for it; that request is not what the tests follow.
        shadowOf(screen.get()).clearNextStartedActivities();
        return screen.get();
    }

    /** Leaves the main screen and starts it in a new process, whose settings come from the preferences only. */
    private MainActivity restart() throws Exception {
        screen.pause().stop().destroy();
        Feed.restartProcess();
        defaults();
        return start();
    }

    private static void click(View view) {
        view.performClick();
        // Lets the work a click posts finish before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    private static void clickText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Finds views by their shown text and clicks the first one found.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        click(found.get(0));
    }

    private static int background(Activity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private static boolean saved(String key) {
        // A key never written reads as false.
        return BaseActivity.Companion.getSharedPreference().getBoolean(key, false);
    }

    /**
     * Whether the main screen reports 1000 Hz as the strongest after the capture has run a while: the start
     * of the band holding it, in Hz of the frame time the capture measures (which jitters a few percent on a
     * busy host; a wrong frame size or channel count is off by far more).
     */
    private static void reports1000Hz(MainActivity main) throws Exception {
        Feed.firstFrame();
        Feed.run(1500);
        // Strips " Hz" and parses the rest. 60 Hz covers the frame-time jitter; a wrong setup
        // misses by far more.
        assertEquals(1000f, Float.parseFloat(main.strongestFrequency().replace(" Hz", "")), 60f);
    }

    @Test
    public void helpShowsItsVersionAndItsVideoButtonOpensTheGuide() {
        MainActivity main = start();
        click(main, ResourceIds.imageButtonHelp);
        // Help opens as an explicit HelpActivity intent, which is then built with that intent.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), opened.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, opened).setup().get();
        assertEquals("v2.06", ((TextView) help.findViewById(ResourceIds.version)).getText().toString());
        // The video button starts an ACTION_VIEW intent on the guide's address string, and "close"
        // finishes the help screen.
        clickText(help, "Video");
        Intent video = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(help.getString(R.string.y_video), video.getDataString());
        clickText(help, "close");
        assertTrue(help.isFinishing());
    }

    @Test
    public void theFirstStartOffersTheVideoGuideOnceAndOkOpensIt() throws Exception {
        MainActivity main = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.y_desc), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // OK opens the guide the same way help does and closes the dialog.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(main.getString(R.string.y_video), video.getDataString());
        assertFalse(dialog.isShowing());

        restart();
        // No new dialog appeared on the second start: the latest one is still the first, so the
        // offer is shown only once.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void noClosesTheStartDialogAndOpensNothing() {
        MainActivity main = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        // The negative button closes the dialog and starts no activity.
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void orientationAndThemeAreSavedAndComeBackAfterARestart() throws Exception {
        MainActivity main = start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        // The orientation button is reached through the More panel.
        click(main, ResourceIds.imageButtonMore);
        click(main, ResourceIds.imageButtonOrient);
        // One click flips the request from landscape to reverse landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, main.getRequestedOrientation());
        click(main, ResourceIds.imageButtonBW);
        // The screen is made again in the black theme at once.
        assertNotSame(main, screen.get());
        // 0xFF222222 is the dark theme's background.
        assertEquals(0xFF222222, background(screen.get(), ResourceIds.parentLay));
        assertFalse(saved("landscape"));
        // The getter defaults to true, so false proves that the theme was written.
        assertFalse(BaseActivity.Companion.getSharedPreference().getBoolean("whiteTheme", true));

        // Microphone and silence are set before the restart, so the new screen starts capturing.
        Feed.grantMicrophone();
        Feed.hear();
        main = restart();
        assertFalse(BaseActivity.Companion.getLandscape());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, main.getRequestedOrientation());
        assertFalse(BaseActivity.Companion.getWhiteTheme());
        assertEquals(0xFF222222, background(main, ResourceIds.parentLay));
        // The dark theme draws text in light grey.
        assertEquals(Color.LTGRAY, ((TextView) main.findViewById(ResourceIds.textView)).getCurrentTextColor());
        Feed.firstFrame();
        // Silence shows the dark preset's colour, and the notes' colour falls back to it too.
        assertEquals(Color.BLACK, background(main, ResourceIds.colorFrame));
        assertEquals(0f, SpectrumState.getMaxColor(), 0f);
    }

    @Test
    public void linearScaleIsSavedComesBackAndATonePeaksAtItsFrequency() throws Exception {
        Feed.grantMicrophone();
        Feed.hear(1000f);
        MainActivity main = start();
        click(main, ResourceIds.imageButtonLinearScale);
        assertTrue(Spectrum.linear);
        assertTrue(saved("flat"));
        // At the default 4096-sample mono capture, the linear scale has 400 bands, as in the band
        // table test.
        assertEquals(400, Spectrum.bandCount);
        reports1000Hz(main);

        restart();
        assertTrue(Spectrum.linear);
    }

    @Test
    public void extendedRatesAreSavedComeBackAndATonePeaksAtItsFrequency() throws Exception {
        Feed.grantMicrophone();
        Feed.hear(1000f);
        MainActivity main = start();
        click(main, ResourceIds.imageButtonExtend);
        assertTrue(AudioCapture.useAltRates);
        assertTrue(saved("extend"));
        // Extended rates mean 48 kHz with 16384-sample frames.
        assertEquals(48000, AudioCapture.sampleRate);
        assertEquals(16384, AudioCapture.frameSize);
        reports1000Hz(main);

        restart();
        assertTrue(AudioCapture.useAltRates);
        assertEquals(48000, AudioCapture.sampleRate);
    }

    @Test
    public void stereoIsSavedComesBackAndATonePeaksAtItsFrequency() throws Exception {
        Feed.grantMicrophone();
        Feed.hear(1000f);
        MainActivity main = start();
        click(main, ResourceIds.imageButtonQuality);
        // The quality button switches to two channels.
        assertEquals(2, AudioCapture.channels);
        assertTrue(saved("hq"));
        // Two reads of a frame each fill one slot, so the spectrum is twice as fine.
        assertEquals(2 * AudioCapture.frameSize, AudioCapture.levels[0].length);
        reports1000Hz(main);

        restart();
        assertEquals(2, AudioCapture.channels);
    }

    @Test
    public void leavingStopsCaptureAndSoundsSavesTheFullScaleAndEndsTheProcess() throws Exception {
        Feed.grantMicrophone();
        Feed.hear();
        MainActivity main = start();
        // Starts a tone and waits up to 2 s for the generator to report that it is playing.
        ToneEngine.generator.generateTone(440f);
        for (long end = System.currentTimeMillis() + 2000; !ToneEngine.generator.isPlaying() && System.currentTimeMillis() < end; ) Thread.sleep(10);
        assertTrue(ToneEngine.generator.isPlaying());
        // A level set just before leaving, so its save can be told apart from the default.
        AudioCapture.fullScale16 = 2000f;
        main.finish();
        screen.pause().stop().destroy();
        screen = null;
        // After destroy, capture and the tone have stopped and the level is saved under "dbel16".
        assertFalse(MainActivity.getAudio(main).isActive());
        assertFalse(ToneEngine.generator.isPlaying());
        assertEquals(2000f, BaseActivity.Companion.getSharedPreference().getFloat("dbel16", 0f), 0f);
        // The process is killed 300 ms after leaving: not yet at 299 ms, but at 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        Feed.restartProcess();
        start();
        // The next start reads back 0.95 × the saved level: 0.95 × 2000 = 1900.
        assertEquals(0.95f * 2000f, AudioCapture.fullScale16, 0.01f);
    }

    @Test
    public void orientationRulesKeepToTheTwoLandscapes() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Any activity runs the shared orientation rule; help is the one used here.
        int land = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reverse = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        // landscape flag, requested before, requested after, whether a new orientation was requested
        int[][] rules = {{1, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, land, 1}, {1, land, land, 0},
                {0, land, reverse, 1}, {0, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reverse, 0}};
        // Each row sets the flag and a current request, then checks updateOrientation's return
        // value, the resulting request, and that the flag was left as it was.
        for (int[] rule : rules) {
            BaseActivity.Companion.setLandscape(rule[0] == 1);
            activity.setRequestedOrientation(rule[1]);
            assertEquals(rule[3] == 1, activity.updateOrientation());
            assertEquals(rule[2], activity.getRequestedOrientation());
            assertEquals(rule[0] == 1, BaseActivity.Companion.getLandscape());
        }
    }

    @Test
    public void bandTablesCoverEveryBinOnceInBothScales() {
        // frame size, channels, extended rates, linear scale's band count
        int[][] captures = {{4096, 1, 0, 400}, {4096, 2, 0, 700}, {16384, 1, 1, 600}, {16384, 2, 1, 900}};
        // Each row covers one capture setup, in both the linear and the logarithmic scale.
        for (int[] capture : captures) {
            AudioCapture.channels = capture[1];
            AudioCapture.useAltRates = capture[2] == 1;
            // The bin count is frameSize × channels / 2; for example 4096 in stereo gives 4096.
            int bins = capture[0] * capture[1] / 2;
            for (boolean linear : new boolean[]{false, true}) {
                Spectrum.linear = linear;
                Spectrum.getInstance().configure(bins);
                String at = String.format(Locale.ROOT, "%d bins, linear %b", bins, linear);
                // Bands start at bin 10, so bins 0 to 9 belong to no band.
                int next = 10, widest = 0, narrowest = bins;
                for (int band = 0; band < Spectrum.bandCount; band++) {
                    // Each band starts where the previous one ended, and binIndex maps every bin
                    // in it back to that band.
                    assertEquals(at, next, Spectrum.bandStart[band]);
                    for (int i = next; i < next + Spectrum.bandSize[band]; i++) assertEquals(at, band, Spectrum.binIndex[i]);
                    next += Spectrum.bandSize[band];
                    widest = Math.max(widest, Spectrum.bandSize[band]);
                    narrowest = Math.min(narrowest, Spectrum.bandSize[band]);
                }
                // The last band ends at the bin count, so the bands cover every bin up to the top.
                assertEquals(at, bins, next);
                if (linear) {
                    assertEquals(at, capture[3], Spectrum.bandCount);
                    // In the linear scale, band widths differ by at most one bin.
                    assertTrue(at, widest - narrowest <= 1);
                } else {
                    // Low bins get a band each; high bands hold many bins.
                    assertEquals(at, 1, Spectrum.bandSize[0]);
                    // In the logarithmic scale the top bands span more than ten bins.
                    assertTrue(at, widest > 10);
                }
            }
        }
    }
}
