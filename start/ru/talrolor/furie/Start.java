package ru.talrolor.furie;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AbsSeekBar;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import host.AudioDevices;
import host.Speaker;
import host.WavMicrophone;
import ru.evvotec.spectrum.R;
import ru.talrolor.furie.rec.PlaybackState;
import ru.talrolor.furie.sounds.SoundManager;
import ru.talrolor.furie.tone.ToneEngine;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program on Robolectric, its host: the launcher activity of the manifest, with
 * RECORD_AUDIO granted, the microphone hearing the WAV file named by -Dwav (silence without
 * it), the phone's audio devices and the speaker stand-in taking what the program plays.
 * -Dpress=a,b,... presses, one after another, what a user would touch on the screen in front:
 * a view by its ResourceIds name, a spinner's entry, or else the view showing that text (e.g.
 * -Dpress=imageButtonCompare,Pink noise); long:X, type:TEXT and NAME=N (see press). After
 * -Dseconds (default 4) it prints what the main screen shows and the last toast, and writes a
 * screenshot, with an open dialog over the screen, to -Dpng (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h400dp-land", shadows = Speaker.class)
public class Start {
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    /** The screens, the one in front last, with the request each was started for. */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Runs in step with screens, one request per screen. The launcher's request uses code -1, like
     * a start that wants no result.
     */
    private final Deque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String wav = System.getProperty("wav", "");
        File png = new File(System.getProperty("png", "target/screen.png"));
        // An empty -Dwav installs no file, so the microphone hears silence.
        WavMicrophone.install(wav.isEmpty() ? null : new File(wav));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        new AudioDevices().plugIn(app);
        // Done before the first screen is built, so whatever the program sets up at start already
        // sees the permission, the devices and the sound lengths.
        speakerPlaysTheRawSounds(app);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        // Throws if the manifest names no launcher activity.
        open(new ShadowActivity.IntentForResult(launch, -1), found.get(0).activityInfo.name);
        // Items are split on commas, so an item cannot contain one. Blank items are skipped, so an
        // empty -Dpress presses nothing.
        for (String given : System.getProperty("press", "").split(",")) {
            String item = given.trim();
            if (item.isEmpty()) continue;
            Press press = null;
            // The press is looked up again every 100 ms, for up to 20 s of real time, on whatever
            // screen is in front at that moment. An earlier press may still be opening a screen or
            // a dialog.
            for (long end = System.currentTimeMillis() + 20000; press == null && System.currentTimeMillis() < end; run(100)) {
                press = press(screens.peekLast().get(), item);
            }
            if (press == null) throw new IllegalArgumentException(item.startsWith("type:") ? "no field has focus" : "nothing shows \"" + item + "\"");
            press.on();
            run(1500);
        }
        run(Long.getLong("seconds", 4L) * 1000);

        // The first screen is the launcher, and the cast fails if it is not MainActivity.
        MainActivity screen = (MainActivity) screens.peekFirst().get();
        System.out.println("WAV: " + (wav.isEmpty() ? "(none: silence)" : wav));
        System.out.println("Screen in front: " + screens.peekLast().get().getClass().getSimpleName());
        System.out.println("Strongest frequency on the chart: " + screen.strongestFrequency());
        System.out.println("Status line: " + ((TextView) screen.findViewCached(ResourceIds.textView)).getText());
        System.out.println("Playing: " + (ToneEngine.generator.isPlaying() ? "tone " + ToneEngine.getFrequency() + " Hz"
                : SoundManager.player.isPlaying() ? "noise" : PlaybackState.controller.isPlaying() ? "record" : "nothing"));

        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("Last toast: " + toast);

        View root = screens.peekLast().get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View shown = dialog.getWindow().getDecorView();
            // dimAmount runs from 0 to 1 and the alpha from 0 to 255: 0.6 gives 153. The dialog
            // window is drawn by hand, centred over the screen.
            canvas.drawColor(Color.argb(Math.round(255 * dialog.getWindow().getAttributes().dimAmount), 0, 0, 0));
            canvas.translate((bitmap.getWidth() - shown.getWidth()) / 2f, (bitmap.getHeight() - shown.getHeight()) / 2f);
            shown.draw(canvas);
        }
        File dir = png.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getPath());
        while (!screens.isEmpty()) screens.removeLast().pause().stop().destroy();
    }

    /** Robolectric plays no sound: its media player takes each raw WAV's length from its header. */
    private static void speakerPlaysTheRawSounds(Application app) throws Exception {
        Map<DataSource, Integer> lengths = new HashMap<>();
        for (Field raw : R.raw.class.getFields()) {
            int id = raw.getInt(null);
            try (DataInputStream in = new DataInputStream(app.getResources().openRawResource(id))) {
                byte[] header = new byte[44];
                in.readFully(header);
                // Reads the sample rate (header bytes 24 to 26) and the data size (bytes 40 to
                // 43), little-endian, from a 44-byte header. Only three bytes of the rate are
                // read, enough for any rate below 16,777,216.
                int rate = (header[24] & 0xff) | (header[25] & 0xff) << 8 | (header[26] & 0xff) << 16;
                int bytes = (header[40] & 0xff) | (header[41] & 0xff) << 8 | (header[42] & 0xff) << 16 | (header[43] & 0xff) << 24;
                // Counts 2 bytes per frame, as for 16-bit mono: 88200 bytes at 44100 Hz last 1000
                // ms. The 1000L keeps the product from overflowing an int. A rate of 0 is skipped,
                // which avoids dividing by zero.
                if (rate > 0) lengths.put(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id)), (int) (bytes / 2 * 1000L / rate));
            }
        }
        // A source that is not among the raw sounds reports a length of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(lengths.getOrDefault(source, 0), 0));
    }

    @SuppressWarnings("unchecked")
    private void open(ShadowActivity.IntentForResult request, String activity) throws ClassNotFoundException {
        // The screen behind is paused and stopped, as when a new activity covers it.
        if (!screens.isEmpty()) screens.peekLast().pause().stop();
        screens.addLast(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(activity), request.intent).setup());
        requests.addLast(request);
    }

    /** What a press does, once what it names is shown. */
    private interface Press {
        void on() throws Exception;
    }

    /**
     * The press that the item names, or null while nothing shows it: "type:TEXT" types into the
     * field that has focus; "long:X" long-presses X; "NAME=N" drags that seek bar to N; else a tap
     * on the view with that ResourceIds name, or on an entry of a spinner shown, or on the view
     * showing that text, in an open dialog first.
     */
    private Press press(Activity screen, String item) throws IllegalAccessException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View window = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (item.startsWith("type:")) {
            View field = find(window != null ? window : screen.getWindow().getDecorView(), v -> v instanceof EditText && v.isFocused());
            return field == null ? null : () -> type((EditText) field, item.substring(5));
        }
        boolean hold = item.startsWith("long:");
        // name is the part before "=". "NAME=N" becomes a drag only when NAME is a seek bar. Any
        // other id is tapped, and a non-numeric N throws NumberFormatException.
        String what = hold ? item.substring(5) : item, name = what.split("=")[0];
        View view;
        try {
            // findViewById gives null when the id is not on this screen, so the press stays null
            // and is tried again.
            View byId = screen.findViewById(ResourceIds.class.getField(name).getInt(null));
            if (byId instanceof AbsSeekBar && !name.equals(what)) return () -> drag((AbsSeekBar) byId, Integer.parseInt(what.substring(name.length() + 1)));
            view = byId;
        } catch (NoSuchFieldException notAnId) {
            Predicate<View> shows = v -> v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(what);
            // Text in an open dialog is matched first. Spinner entries are searched only on the
            // screen itself.
            view = window != null ? find(window, shows) : null;
            if (view == null) {
                Spinner spinner = (Spinner) find(screen.getWindow().getDecorView(), v -> v instanceof Spinner && entry((Spinner) v, what) >= 0);
                if (spinner != null) return () -> spinner.setSelection(entry(spinner, what));
                view = find(screen.getWindow().getDecorView(), shows);
            }
        }
        View touched = view;
        // The tap lands at the view's centre. A long press holds 500 ms past the long-press
        // timeout.
        return view == null ? null : () -> touch(touched, touched.getWidth() / 2f, touched.getHeight() / 2f,
                hold ? ViewConfiguration.getLongPressTimeout() + 500 : 0);
    }

    private static View find(View view, Predicate<View> wanted) {
        // Depth-first: the first shown match wins, and nothing under a hidden view is found.
        if (view.isShown() && wanted.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static int entry(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) if (String.valueOf(spinner.getItemAtPosition(i)).equalsIgnoreCase(text)) return i;
        return -1;
    }

    /** A finger on the view at (x, y), held for the given time: the window finds what takes it. */
    private void touch(View view, float x, float y, long holdMillis) throws Exception {
        // Scrolls the view into sight first, so a touch at its window position reaches it.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        // Dispatching at the root lets normal hit-testing pick the receiver, as a real finger
        // would.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        run(holdMillis);
        // The ACTION_UP keeps the ACTION_DOWN's down time, so both belong to one gesture.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
    }

    /** A touch where the seek bar's track stands at that progress. */
    private void drag(AbsSeekBar bar, int progress) throws Exception {
        float track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // With 16 px paddings on a 232 px bar, the track is 200 px. Progress 25 of 0..100 then
        // touches x = 16 + 50 = 66.
        touch(bar, bar.getPaddingLeft() + track * (progress - bar.getMin()) / (bar.getMax() - bar.getMin()), bar.getHeight() / 2f, 0);
    }

    /** The keyboard types the text over the selection, then presses Enter (the field's editor action). */
    private static void type(EditText field, String text) {
        EditorInfo info = new EditorInfo();
        InputConnection keyboard = field.onCreateInputConnection(info);
        // A cursor position of 1 leaves the cursor after the committed text.
        keyboard.commitText(text, 1);
        // The mask keeps only the action bits of imeOptions and drops its flags.
        keyboard.performEditorAction(info.imeOptions & EditorInfo.IME_MASK_ACTION);
    }

    /**
     * Lets the program run: the main looper and its clock follow real time while the capture
     * posts its frames; a screen started for a result comes to the front, and one that finishes
     * hands its result back.
     */
    private void run(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            // Real sleep lets the capture thread produce frames. The looper's clock is then moved
            // on by the same 10 ms.
            Thread.sleep(10);
            looper.idleFor(Duration.ofMillis(10));
            ShadowActivity.IntentForResult started = shadowOf(screens.peekLast().get()).getNextStartedActivityForResult();
            // Only requests naming a component open a screen. Any other request is taken off the
            // queue and dropped.
            if (started != null && started.intent.getComponent() != null) {
                open(started, started.intent.getComponent().getClassName());
            } else if (screens.size() > 1 && screens.peekLast().get().isFinishing()) {
                ActivityController<? extends Activity> done = screens.removeLast();
                ShadowActivity.IntentForResult request = requests.removeLast();
                done.pause();
                // The order follows the platform: onRestart, then onActivityResult, then onResume.
                screens.peekLast().restart();
                shadowOf(screens.peekLast().get()).receiveResult(request.intent, shadowOf(done.get()).getResultCode(),
                        shadowOf(done.get()).getResultIntent());
                screens.peekLast().resume();
                done.stop().destroy();
            }
        }
    }
}
