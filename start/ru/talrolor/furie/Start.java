package ru.talrolor.furie;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
 * it) and the speaker stand-in taking what the program plays. -Dpress=a,b,... taps, one after another, what a user would tap on the screen in front: a
 * view by its ResourceIds name, or else the view showing that text (e.g.
 * -Dpress=imageButtonCompare,Pink noise). After -Dseconds (default 4) it prints what the main
 * screen shows and writes a screenshot to -Dpng (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h400dp-land", shadows = Speaker.class)
public class Start {
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    /** The screens, the one in front last, with the request each was started for. */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Deque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String wav = System.getProperty("wav", "");
        File png = new File(System.getProperty("png", "target/screen.png"));
        WavMicrophone.install(wav.isEmpty() ? null : new File(wav));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        speakerPlaysTheRawSounds(app);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        open(new ShadowActivity.IntentForResult(launch, -1), found.get(0).activityInfo.name);
        for (String item : System.getProperty("press", "").split(",")) {
            if (item.trim().isEmpty()) continue;
            View view = null;
            for (long end = System.currentTimeMillis() + 20000; view == null && System.currentTimeMillis() < end; run(100)) {
                view = tap(screens.peekLast().get(), item.trim());
            }
            if (view == null) throw new IllegalArgumentException("nothing shows \"" + item + "\"");
            view.performClick();
            run(1500);
        }
        run(Long.getLong("seconds", 4L) * 1000);

        MainActivity screen = (MainActivity) screens.peekFirst().get();
        System.out.println("WAV: " + (wav.isEmpty() ? "(none: silence)" : wav));
        System.out.println("Screen in front: " + screens.peekLast().get().getClass().getSimpleName());
        System.out.println("Strongest frequency on the chart: " + screen.strongestFrequency());
        System.out.println("Status line: " + ((TextView) screen.findViewCached(ResourceIds.textView)).getText());
        System.out.println("Playing: " + (ToneEngine.generator.isPlaying() ? "tone " + ToneEngine.getFrequency() + " Hz"
                : SoundManager.player.isPlaying() ? "noise" : PlaybackState.controller.isPlaying() ? "record" : "nothing"));

        View root = screens.peekLast().get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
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
                int rate = (header[24] & 0xff) | (header[25] & 0xff) << 8 | (header[26] & 0xff) << 16;
                int bytes = (header[40] & 0xff) | (header[41] & 0xff) << 8 | (header[42] & 0xff) << 16 | (header[43] & 0xff) << 24;
                if (rate > 0) lengths.put(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id)), (int) (bytes / 2 * 1000L / rate));
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(lengths.getOrDefault(source, 0), 0));
    }

    @SuppressWarnings("unchecked")
    private void open(ShadowActivity.IntentForResult request, String activity) throws ClassNotFoundException {
        if (!screens.isEmpty()) screens.peekLast().pause().stop();
        screens.addLast(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(activity), request.intent).setup());
        requests.addLast(request);
    }

    /**
     * The view with that ResourceIds name, or else the clickable view that shows that text, in an
     * open dialog first; null while nothing shows it.
     */
    private static View tap(Activity screen, String item) throws IllegalAccessException {
        try {
            return screen.findViewById(ResourceIds.class.getField(item).getInt(null));
        } catch (NoSuchFieldException notAnId) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), item) : null;
            if (view == null) view = find(screen.getWindow().getDecorView(), item);
            while (view != null && !view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
            return view;
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equalsIgnoreCase(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Lets the program run: the main looper and its clock follow real time while the capture
     * posts its frames; a screen started for a result comes to the front, and one that finishes
     * hands its result back.
     */
    private void run(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            looper.idleFor(Duration.ofMillis(10));
            ShadowActivity.IntentForResult started = shadowOf(screens.peekLast().get()).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent() != null) {
                open(started, started.intent.getComponent().getClassName());
            } else if (screens.size() > 1 && screens.peekLast().get().isFinishing()) {
                ActivityController<? extends Activity> done = screens.removeLast();
                ShadowActivity.IntentForResult request = requests.removeLast();
                done.pause();
                screens.peekLast().restart();
                shadowOf(screens.peekLast().get()).receiveResult(request.intent, shadowOf(done.get()).getResultCode(),
                        shadowOf(done.get()).getResultIntent());
                screens.peekLast().resume();
                done.stop().destroy();
            }
        }
    }
}
