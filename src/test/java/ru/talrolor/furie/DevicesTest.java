/*
 * Checks that choosing the input and output devices in AudioSettingsActivity, opened from
 * MainActivity's microphone button, changes what the capture records from and where tones play.
 * The Speaker shadow is active throughout. setUp starts each test as a fresh process with the
 * microphone granted and a 1 kHz tone playing. It also installs the phone's devices into the
 * AudioManager shadow, and tests may replace those lists before opening settings. openSettings
 * builds the main screen, waits for its first frame, clicks the button and builds settings from
 * the intent that was started. choose then sets both spinners, presses a button and passes the
 * result back to the main screen.
 */
package ru.talrolor.furie;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;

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
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import ru.evvotec.spectrum.R;
import host.AudioDevices;
import host.Speaker;
import ru.talrolor.furie.microphones.AudioSettingsActivity;
import ru.talrolor.furie.peak.AudioCapture;
import ru.talrolor.furie.peak.Spectrum;
import ru.talrolor.furie.tone.ToneEngine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing the input and output devices in the audio settings, from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Speaker.class)
public class DevicesTest {
    /**
     * The devices plugged into the application; the four fields below keep its instances so tests
     * can compare with assertSame.
     */
    private final AudioDevices phone = new AudioDevices();
    private final AudioDeviceInfo mic = phone.mic, usb = phone.usb, speaker = phone.speaker, hdmi = phone.hdmi;
    /**
     * Shadow returned by plugIn; tests replace its input or output lists before openSettings so
     * the spinners are built from them.
     */
    private ShadowAudioManager host;
    private ActivityController<MainActivity> main;
    private ActivityController<AudioSettingsActivity> settings;
    /**
     * The intent MainActivity started for a result; receiveResult is given this same intent so the
     * result reaches the right request.
     */
    private Intent request;

    @Before
    public void setUp() throws Exception {
        // restartProcess clears BaseActivity's initialized flag, AudioCapture.started and the
        // StoreRecord instance, so the capture opens anew with the default device.
        Feed.restartProcess();
        Feed.grantMicrophone();
        Feed.hear(1000f);
        // Devices are plugged in before any activity is built, so the settings spinners list them.
        host = phone.plugIn(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // Releases the tone track a test may have created, so the next test's ToneEngine starts
        // without one.
        ToneEngine.generator.releaseTrack();
        if (main != null) main.pause().stop().destroy();
        // With main null, the choose call below skips receiveResult, because no main screen is
        // left to get it.
        main = null;
        // The choice outlives the screen: "Default" again for the other tests.
        phone.plugIn(RuntimeEnvironment.getApplication());
        // Built without the request intent, only to reset the stored choice.
        settings = Robolectric.buildActivity(AudioSettingsActivity.class).setup();
        // Entry 0 in both spinners is "Default", applied.
        choose(0, 0, true);
        settings.pause().stop().destroy();
        // Restarts the process state again, and Feed.stop clears the ShadowAudioRecord source.
        Feed.restartProcess();
        Feed.stop();
    }

    /** The main screen's microphone button opens the audio settings. */
    private AudioSettingsActivity openSettings() throws InterruptedException {
        // Feed.firstFrame waits up to 10 s for the raw data set's first entry, so the capture is
        // already running before the button is pressed.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Feed.firstFrame();
        main.get().findViewById(ResourceIds.imageButtonMic).performClick();
        // Takes the intent from the started-for-result queue.
        request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(AudioSettingsActivity.class, request).setup();
        return settings.get();
    }

    private Spinner spinner(int id) {
        return settings.get().findViewById(id);
    }

    /** Picks the entries and presses apply (or close); the main screen gets the result. */
    private void choose(int input, int output, boolean apply) {
        AudioSettingsActivity screen = settings.get();
        spinner(ResourceIds.spinner_in).setSelection(input);
        spinner(ResourceIds.spinner_out).setSelection(output);
        // Lets the spinners' selection callbacks run on the main looper before a button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewGroup seeker = screen.findViewById(ResourceIds.audio_seeker);
        ((ViewGroup) seeker.getChildAt(2)).getChildAt(apply ? 0 : 1).performClick();
        // Both buttons must finish the screen, or the result below would not be final.
        assertTrue(screen.isFinishing());
        // The result is delivered only when a main screen was opened through openSettings.
        if (main != null) shadowOf(main.get()).receiveResult(request, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /** The capture's AudioRecord, once it records. */
    private static AudioRecord recorder() throws InterruptedException {
        AudioRecord record = null;
        for (int i = 0; i < 300 && (record == null || record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING); i++) {
            Feed.run(10);
            record = ReflectionHelpers.getStaticField(AudioCapture.class, "recorder");
        }
        return record;
    }

    /**
     * Entry 2 selects the usb device, and the capture's rate follows it from 16000 to 44100. After
     * 1.5 s of the 1 kHz tone, the raw series' peak must lie within 2 bands of
     * Spectrum.frequencyToBand(1000f), truncated to int.
     */
    @Test
    public void chosenInputIsRecordedFromAtItsOwnRate() throws Exception {
        openSettings();
        assertEquals(16000, AudioCapture.sampleRate);
        choose(2, 0, true);
        assertSame(usb, recorder().getPreferredDevice());
        assertEquals(44100, AudioCapture.sampleRate);
        Feed.run(1500);
        Entry best = MainActivity.getRawDataSet().getEntryForIndex(0);
        for (Entry e : MainActivity.getRawDataSet().getValues()) if (e.getY() > best.getY()) best = e;
        assertEquals((int) Spectrum.frequencyToBand(1000f), best.getX(), 2f);
    }

    /**
     * The track's preferred device is polled with Thread.sleep rather than by idling the looper,
     * for up to 300 × 10 ms.
     */
    @Test
    public void chosenOutputIsTheTonesDevice() throws Exception {
        openSettings();
        choose(0, 2, true);
        ToneEngine.generator.generateTone(440f);
        for (int i = 0; i < 300 && (ToneEngine.getTrack() == null
                || ToneEngine.getTrack().getPreferredDevice() == null); i++) Thread.sleep(10);
        assertSame(hdmi, ToneEngine.getTrack().getPreferredDevice());
    }

    /**
     * Selecting the SCO headset turns Bluetooth SCO on; destroying the main screen must turn it
     * off. main is set to null so tearDown does not destroy it twice.
     */
    @Test
    public void bluetoothHeadsetInputStartsScoUntilTheScreenIsLeft() throws Exception {
        AudioDeviceInfo headset = AudioDevices.device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDevices.SOURCE, "Buds", 16000);
        host.setInputDevices(Arrays.asList(mic, headset));
        openSettings();
        choose(2, 0, true);
        assertSame(headset, recorder().getPreferredDevice());
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        assertTrue(audio.isBluetoothScoOn());
        main.pause().stop().destroy();
        main = null;
        assertFalse(audio.isBluetoothScoOn());
    }

    /**
     * The expected entries are "Default" followed by one entry per device. The speaker in the
     * input list and the mic in the output list are expected as "_", and the BLE headset shows as
     * "Unknown". Closing instead of applying gives RESULT_CANCELED and leaves both selected
     * devices null, as reset by the previous tearDown.
     */
    @Test
    public void entriesNameEachDeviceByTypeAndCloseKeepsTheChoice() throws Exception {
        host.setInputDevices(Arrays.asList(mic, speaker,
                AudioDevices.device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDevices.SOURCE, "Buds"),
                AudioDevices.device(AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDevices.SOURCE, "New")));
        host.setOutputDevices(Arrays.asList(mic, hdmi));
        openSettings();
        assertArrayEquals(new String[]{"Default", "Mic Builtin Microphone", "_", "Buds Bluetooth Telephony",
                "New Unknown"}, entries(ResourceIds.spinner_in));
        assertArrayEquals(new String[]{"Default", "_", "TV HDMI Connection"}, entries(ResourceIds.spinner_out));
        choose(1, 2, false);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings.get()).getResultCode());
        assertNull(AudioSettingsActivity.Companion.getSelectedInputDevice());
        assertNull(AudioSettingsActivity.Companion.getSelectedOutputDevice());
    }

    /**
     * Reads each adapter item as a String, in spinner order.
     */
    private String[] entries(int id) {
        Spinner spinner = spinner(id);
        String[] names = new String[spinner.getCount()];
        for (int i = 0; i < names.length; i++) names[i] = (String) spinner.getItemAtPosition(i);
        return names;
    }

    /**
     * With only one input and one output there is nothing to choose. The settings screen finishes
     * as it opens, and the main screen shows the micro_not_need toast.
     */
    @Test
    public void oneDeviceEachWayClosesWithTheNotice() throws Exception {
        host.setInputDevices(Arrays.asList(mic));
        host.setOutputDevices(Arrays.asList(speaker));
        assertTrue(openSettings().isFinishing());
        assertEquals(main.get().getString(R.string.micro_not_need), ShadowToast.getTextOfLatestToast());
    }
}
