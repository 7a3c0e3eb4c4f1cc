package ru.talrolor.furie;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import host.WavMicrophone;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program on Robolectric, its host: the launcher activity of the manifest, with
 * RECORD_AUDIO granted and the microphone hearing the WAV file named by -Dwav (silence without
 * it). -Dpress=imageButtonNotes,... taps those main-screen buttons (ResourceIds names) once the
 * screen is up. After -Dseconds (default 4) it prints what the main screen shows and writes a
 * screenshot to -Dpng (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h400dp-land")
public class Start {

    @Test
    public void run() throws Exception {
        String wav = System.getProperty("wav", "");
        long seconds = Long.getLong("seconds", 4L);
        File png = new File(System.getProperty("png", "target/screen.png"));
        WavMicrophone.install(wav.isEmpty() ? null : new File(wav));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();

        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        for (String name : System.getProperty("press", "").split(",")) {
            if (!name.isEmpty()) controller.get().findViewById(ResourceIds.class.getField(name.trim()).getInt(null)).performClick();
        }
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
            looper.idle();
            Thread.sleep(10);
        }
        looper.idle();

        MainActivity screen = (MainActivity) controller.get();
        System.out.println("WAV: " + (wav.isEmpty() ? "(none: silence)" : wav));
        System.out.println("Strongest frequency on the chart: " + screen.strongestFrequency());
        System.out.println("Status line: " + ((TextView) screen.findViewCached(ResourceIds.textView)).getText());

        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = png.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getPath());
        controller.pause().stop().destroy();
    }
}
