/*
 * Plays a 440 Hz tone into the microphone, starts MainActivity and waits for its first frame, then
 * runs the looper for 1 s. It checks that the raw series' strongest entry lies within 2 bands of
 * Spectrum.frequencyToBand(440f). tearDown destroys the screen if it was built and clears the
 * recording source.
 */
package ru.talrolor.furie;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.talrolor.furie.peak.Spectrum;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> screen;

    /**
     * Needs a non-empty set. With the strict comparison, ties keep the earliest entry.
     */
    private static float strongestX(LineDataSet set) {
        Entry best = set.getEntryForIndex(0);
        for (Entry e : set.getValues()) if (e.getY() > best.getY()) best = e;
        return best.getX();
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        Feed.stop();
    }

    @Test
    public void rawSeriesPeaksAtTheBandOfTheToneHeard() throws Exception {
        Feed.grantMicrophone();
        Feed.hear(440f);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        Feed.firstFrame();
        Feed.run(1000);
        assertEquals((int) Spectrum.frequencyToBand(440f), strongestX(MainActivity.getRawDataSet()), 2f);
    }
}
