package ru.talrolor.furie;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;

import host.WavMicrophone;
import ru.talrolor.furie.peak.AudioCapture;
import ru.talrolor.furie.rec.StoreRecord;

import static org.robolectric.Shadows.shadowOf;

/** Feeds the microphone with tones and lets the main looper run, as the device would. */
final class Feed {
    private Feed() {
    }

    /** A 16-bit mono WAV of the sum of the given tones (Hz), a second long, at 16 kHz. */
    static File tones(float... hz) throws IOException {
        int rate = 16000;
        ByteBuffer data = ByteBuffer.allocate(44 + rate * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Fixed 44-byte header, followed by rate * 2 data bytes: 16000 samples × 2 = 32000, so
        // 32044 bytes in all.
        data.putInt(0x46464952).putInt(36 + rate * 2).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
                .putShort((short) 16).putInt(0x61746164).putInt(rate * 2);
        for (int i = 0; i < rate; i++) {
            double v = 0;
            for (float f : hz) v += Math.sin(2 * Math.PI * f * i / rate);
            // n sines each within ±1, scaled by 8000 / n, keep every sample within ±8000, inside
            // the short range. max(1, …) avoids dividing by zero when no tone is given, which
            // yields silence.
            data.putShort((short) Math.round(v * 8000 / Math.max(1, hz.length)));
        }
        File file = File.createTempFile("tone", ".wav");
        // Temp files are removed when the JVM exits.
        file.deleteOnExit();
        Files.write(file.toPath(), data.array());
        return file;
    }

    /** The microphone hears these tones from now on; none means silence. */
    static void hear(float... hz) throws IOException {
        // null installs no file, which is silence.
        WavMicrophone.install(hz.length == 0 ? null : tones(hz));
    }

    static void grantMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Runs the main looper for the given time, while the capture thread posts its frames. */
    static void run(long millis) throws InterruptedException {
        // Wall-clock time, because the capture thread posts in real time rather than on the
        // looper's clock.
        long end = System.currentTimeMillis() + millis;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < end) {
            looper.idle();
            Thread.sleep(10);
        }
        // Runs whatever the thread posted during the last sleep.
        looper.idle();
    }

    /** Runs the main looper until the main screen has shown its first frame (at most 10 s). */
    static void firstFrame() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Gives up silently after 10 s. The caller's later assertions fail instead.
        while (MainActivity.getRawDataSet().getEntryCount() == 0 && System.currentTimeMillis() < end) {
            looper.idle();
            Thread.sleep(10);
        }
    }

    /** What a new process has: BaseActivity loads the preferences again, the capture opens anew. */
    static void restartProcess() throws ReflectiveOperationException {
        Field initialized = BaseActivity.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        // Static flags survive between tests in one JVM, so they are reset by hand.
        AudioCapture.started = false;
        // StoreRecord.instance is made once (lazily) and reads the "records" preferences then.
        Object store = field(StoreRecord.class, "store$delegate").get(null);
        // The reflected names must match StoreRecord's fields and its lazy holder; a rename fails
        // at run time with NoSuchFieldException.
        field(store.getClass(), "_value").set(store, new StoreRecord());
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The main screen's dialog asking for a record's name, while it is shown; else null. */
    static AlertDialog recordDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ArrayList<View> found = new ArrayList<>();
            // Matches any shown dialog with a view whose text contains "record", without regard to
            // case. A dialog of another type would fail the cast.
            if (dialog.isShowing()) dialog.getWindow().getDecorView().findViewsWithText(found, "record", View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return (AlertDialog) dialog;
        }
        return null;
    }

    static void stop() {
        // Without this the next test's recorder would still read this test's source.
        ShadowAudioRecord.clearSource();
    }
}
