/*
 * Tests the recording, listing, playback and storage of spectrum records. UI tests record a 440 Hz
 * tone on a real MainActivity, open RecordsActivity from the main screen's buttons and hand the
 * list's result back by receiveResult. Storage tests drive StoreRecord directly and read its JSON
 * from the "records" preferences, where keys data0, data1 and so on hold the records. Sound is
 * checked through a ShadowAudioTrack listener that gathers every written byte into played. The
 * static recorded lets the playback test reuse a record made earlier in the same run instead of
 * recording again.
 */
package ru.talrolor.furie;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.evvotec.spectrum.R;
import host.Speaker;
import ru.talrolor.furie.idle.SpectrumState;
import ru.talrolor.furie.peak.AudioCapture;
import ru.talrolor.furie.peak.Spectrum;
import ru.talrolor.furie.rec.PlaybackState;
import ru.talrolor.furie.rec.RecordsActivity;
import ru.talrolor.furie.rec.StoreRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Speaker.class)
public class RecordsTest {
    /** The 440 Hz record "a" that the main screen saved (recording takes 8 s: once a run). */
    private static String recorded;
    /**
     * Gathers every byte written to any AudioTrack. It is read later as little-endian 16-bit PCM.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Kept in a field so tearDown removes the same listener instance it added.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.write(data, 0, data.length);
    /**
     * Stays null in tests that never start the main screen; openList then builds its own intent.
     */
    private ActivityController<MainActivity> screen;
    /**
     * The intent the list was built from, reused by tap to deliver the list's result to the main
     * screen.
     */
    private Intent listIntent;

    @Before
    public void setUp() throws Exception {
        Feed.restartProcess();
        Feed.grantMicrophone();
        // The 440 Hz tone is set before any screen starts, so a recording hears it from the
        // beginning.
        Feed.hear(440f);
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        // Playback is stopped before the listener is removed, so no track is still writing when
        // the test ends.
        PlaybackState.controller.stopPlayback();
        ShadowAudioTrack.removeAudioDataListener(speaker);
        if (screen != null) screen.pause().stop().destroy();
        Feed.stop();
    }

    private static SharedPreferences records() {
        // Mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("records", 0);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs every task that falls due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void start() throws InterruptedException {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        Feed.firstFrame();
    }

    /** The record button records 32 frames; the dialog that then asks for a name saves it as "a". */
    private void recordA() throws InterruptedException {
        screen.get().findViewById(ResourceIds.imageButtonRecord).performClick();
        // After 100 ms of capture the store must report that it is recording.
        Feed.run(100);
        assertTrue(StoreRecord.Companion.getInstance().getRecording());
        // Recording stops by itself. Capture runs in 100 ms steps until the naming dialog shows,
        // for at most 20 s of wall time.
        long end = System.currentTimeMillis() + 20000;
        AlertDialog dialog;
        while (((dialog = Feed.recordDialog()) == null || !dialog.isShowing())
                && System.currentTimeMillis() < end) Feed.run(100);
        assertTrue(dialog.isShowing());
        ArrayList<View> name = new ArrayList<>();
        // Finds the name field by its suggested text for the first record and replaces it with
        // "a".
        dialog.getWindow().getDecorView().findViewsWithText(name, "Record 1", View.FIND_VIEWS_WITH_TEXT);
        ((EditText) name.get(0)).setText("a");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // Keeps slot 0's JSON in the static, so a later test can restore the record without
        // recording again.
        recorded = records().getString("data0", null);
    }

    /** Opens the records list from a main screen button (with no main screen: without sound). */
    private RecordsActivity openList(int button) {
        if (screen == null) {
            // With no main screen, the intent is built by hand with sound off.
            listIntent = new Intent(RuntimeEnvironment.getApplication(), RecordsActivity.class).putExtra("sound", false);
        } else {
            screen.get().findViewById(button).performClick();
            // Otherwise the list gets the exact intent the main screen started for a result,
            // extras included.
            listIntent = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        }
        RecordsActivity list = Robolectric.buildActivity(RecordsActivity.class, listIntent).setup().get();
        idle(100);
        return list;
    }

    private static View row(RecordsActivity list, int index) {
        // getChildAt returns laid-out rows rather than adapter positions; the small lists in these
        // tests fit on screen whole.
        return ((RecyclerView) list.findViewById(ResourceIds.my_recycler_view)).getChildAt(index);
    }

    /** The names the list shows ("" for a hidden one). */
    private static List<String> names(RecordsActivity list) {
        RecyclerView view = list.findViewById(ResourceIds.my_recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView name = view.getChildAt(i).findViewById(R.id.textViewRec);
            // A row whose name is hidden counts as "".
            names.add(name.getVisibility() == View.VISIBLE ? name.getText().toString() : "");
        }
        return names;
    }

    /** Taps a row and hands the list's result to the main screen; returns the action. */
    private int tap(RecordsActivity list, int index, long wait) {
        // Tapping a name makes the list finish with a result. After the given wait it is delivered
        // to the main screen as onActivityResult would, and its "action" extra, or -1 if absent,
        // is returned.
        row(list, index).findViewById(R.id.textViewRec).performClick();
        idle(wait);
        assertTrue(list.isFinishing());
        ShadowActivity result = shadowOf(list);
        shadowOf(screen.get()).receiveResult(listIntent, result.getResultCode(), result.getResultIntent());
        return result.getResultIntent().getIntExtra("action", -1);
    }

    private LineDataSet series(int index) {
        // Line data sets by index: the tests read 3 and 4, which hold the loaded record's
        // histogram drawing.
        return ((CombinedChart) screen.get().findViewById(ResourceIds.chart)).getData().getLineData().getDataSetByIndex(index);
    }

    /** The x (band position) of the histogram's highest spike. */
    private static float top(LineDataSet histogram) {
        Entry top = histogram.getValues().get(0);
        // The comparison is strict, so on a tie the first entry in the series wins.
        for (Entry e : histogram.getValues()) if (e.getY() > top.getY()) top = e;
        return top.getX();
    }

    @Test
    public void aRecorded440HzToneIsListedAndLoadingItDrawsItsHistogramUntilATapOnTheChart() throws Exception {
        start();
        recordA();
        // Opened from the graph-list button, a tap returns action 2. That loads the record into
        // the chart and leaves the record button checked.
        RecordsActivity list = openList(ResourceIds.imageButtonGraphList);
        assertEquals(Arrays.asList("a"), names(list));
        assertEquals(2, tap(list, 0, 0));
        assertTrue(screen.get().recordButton.isChecked());
        // The spike of the histogram bin (10 bands wide) that holds 440 Hz is the highest.
        assertEquals(Spectrum.frequencyToBand(440f), top(series(3)), 5f);
        // After 800 ms more of capture, series 4 must peak at the same place.
        Feed.run(800);
        assertEquals(Spectrum.frequencyToBand(440f), top(series(4)), 5f);
        View chart = screen.get().findViewById(ResourceIds.chart);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a tap on the chart.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(500);
        // The tap unloads the record and empties both histogram series.
        assertFalse(StoreRecord.Companion.getInstance().getReady());
        assertEquals(0, series(3).getEntryCount());
        assertEquals(0, series(4).getEntryCount());
    }

    @Test
    public void withSoundATapPlaysTheRecordAt440Hz() throws Exception {
        // With a record from an earlier test, it is written back to slot 0 and the process
        // restarted, so the store reads it fresh.
        if (recorded != null) {
            records().edit().putString("data0", recorded).commit();
            Feed.restartProcess();
        }
        start();
        // Otherwise the test records one itself, so it passes alone or in any order.
        if (recorded == null) recordA();
        // Opened from the play button, a tap returns action 1 and starts playing the record.
        assertEquals(1, tap(openList(ResourceIds.imageButtonPlayMus), 0, 600));
        assertTrue(series(3).getEntryCount() > 0);
        // The bytes arrive through the shadow's listener, so the thread sleeps instead of idling
        // the looper and waits up to 10 s for the first bytes.
        long end = System.currentTimeMillis() + 10000;
        while (played.size() == 0 && System.currentTimeMillis() < end) Thread.sleep(50);
        // Two bytes per 16-bit sample.
        short[] samples = new short[played.size() / 2];
        ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        // Goertzel power at 20..2000 Hz (1 Hz steps) over the first second at the track's rate.
        int rate = PlaybackState.getSampleRate(), loudest = 0;
        double best = 0;
        for (int hz = 20; hz <= 2000; hz++) {
            // The Goertzel coefficient is c = 2cos(2π·hz/rate). s0 takes the new state while s1
            // and s2 hold the previous two.
            double c = 2 * Math.cos(2 * Math.PI * hz / rate), s0, s1 = 0, s2 = 0;
            // rate samples make one second of sound, so the played buffer must hold at least that
            // many.
            for (int i = 0; i < rate; i++, s2 = s1, s1 = s0) s0 = samples[i] + c * s1 - s2;
            // s1² + s2² − c·s1·s2 is the Goertzel power at hz; the frequency with the highest
            // power wins.
            if (s1 * s1 + s2 * s2 - c * s1 * s2 > best) {
                best = s1 * s1 + s2 * s2 - c * s1 * s2;
                loudest = hz;
            }
        }
        // The record holds the tracker's smoothed peak, bins of 430-449 Hz (the capture's bins are 3.9 Hz).
        assertEquals(440, loudest, 8);
    }

    @Test
    public void renameAndDeleteChangeTheListAndSurviveARestart() throws Exception {
        // "y" is saved after "x", so the list, newest first, shows y then x. openList(0) here
        // builds its intent without a main screen.
        save(StoreRecord.Companion.getInstance(), "x", new float[]{1f}, null, 1);
        save(StoreRecord.Companion.getInstance(), "y", new float[]{1f}, null, 1);
        RecordsActivity list = openList(0);
        assertEquals(Arrays.asList("y", "x"), names(list));
        // A long click on a name shows the editor in its row.
        row(list, 0).findViewById(R.id.textViewRec).performLongClick();
        EditText edit = row(list, 0).findViewById(R.id.editTextRec);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.setText("b");
        // The DONE action commits the new name.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(1000);
        assertEquals(Arrays.asList("b", "x"), names(list));
        // Removes row 1, which is "x".
        row(list, 1).findViewById(R.id.textViewRemove).performClick();
        idle(1000);
        assertEquals(Arrays.asList("b"), names(list));

        // After a restart the list reads the preferences again, so it shows only what the rename
        // and delete wrote.
        Feed.restartProcess();
        list = openList(0);
        assertEquals(Arrays.asList("b"), names(list));
        // Deleting the last record closes the list at once with RESULT_CANCELED.
        row(list, 0).findViewById(R.id.textViewRemove).performClick();
        assertTrue(list.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(list).getResultCode());

        Feed.restartProcess();
        // With no records the list finishes as soon as it opens and shows the "No items" toast.
        assertTrue(openList(0).isFinishing());
        assertEquals("No items", ShadowToast.getTextOfLatestToast());
    }

    /** Records the frame (256 ms) the given number of times and saves it under the name. */
    private static void save(StoreRecord store, String name, float[] values, float[] positions, int frames) {
        store.startRecording();
        // Each frame is recorded with a delta time of 256 ms and a window of 5. positions may be
        // null, as in most callers here.
        for (int i = 0; i < frames; i++) store.recordFrame(values, positions, 256f, 5);
        store.saveRecord(name, false);
    }

    @Test
    public void thirteenRecordsAreKeptNewestFirst() {
        // A fresh store on each run; all 14 saves go through it.
        StoreRecord store = new StoreRecord();
        for (int i = 0; i < 14; i++) save(store, "r" + i, new float[]{1f}, null, 1);
        List<String> kept = new ArrayList<>();
        // Only 13 records are kept, newest first: r13 down to r1, with r0 dropped.
        for (int i = 13; i > 0; i--) kept.add("r" + i);
        assertEquals(kept, store.getNames());
        // A new store reads the same 13 names back, so the limit also holds in what was saved.
        assertEquals(kept, new StoreRecord().getNames());
    }

    @Test
    public void aFrameKeepsItsThirteenStrongestPeaksInPositionOrder() throws Exception {
        // 21 values holding 0 to 20 once each, so the 13 strongest are exactly those of 8 and up.
        float[] values = {5, 19, 2, 11, 0, 17, 8, 14, 1, 20, 3, 13, 16, 7, 18, 4, 10, 15, 6, 12, 9};
        save(new StoreRecord(), "p", values, null, 1);
        // The first frame's stored peaks, each an object with "i" for the position and "a" for the
        // amplitude.
        JSONArray peaks = new JSONObject(records().getString("data0", "")).getJSONArray("frames")
                .getJSONObject(0).getJSONArray("values");
        assertEquals(13, peaks.length());
        for (int k = 0; k < peaks.length(); k++) {
            int i = peaks.getJSONObject(k).getInt("i");
            assertTrue(values[i] >= 8);
            assertEquals(values[i], peaks.getJSONObject(k).getDouble("a"), 0);
            // Positions rise from one peak to the next, so the peaks are stored in position order,
            // not by strength.
            if (k > 0) assertTrue(i > peaks.getJSONObject(k - 1).getInt("i"));
        }
    }

    @Test
    public void renameReplacesOnlyTheWrappedNameAndDropsQuotes() throws Exception {
        StoreRecord store = new StoreRecord();
        save(store, "a", new float[]{1f}, null, 1);
        // The new name b"a' loses both quote marks and becomes "ba".
        store.renameRecord("b\"a'", 0);
        assertEquals(Arrays.asList("ba"), new StoreRecord().getNames());
        // The samples' "a" keys are untouched.
        assertEquals(1, new JSONObject(records().getString("data0", "")).getJSONArray("frames")
                .getJSONObject(0).getJSONArray("values").getJSONObject(0).getDouble("a"), 0);

        // A slash in the old name and a backslash in the new one.
        save(store, "c/d", new float[]{1f}, null, 1);
        // Index 0 is now "c/d", the newest, so it is the one renamed to "e\f".
        store.renameRecord("e\\f", 0);
        assertEquals(Arrays.asList("e\\f", "ba"), new StoreRecord().getNames());

        // A stored record that can't be read (here between the two) leaves the others' indexes alone.
        records().edit().putString("data2", records().getString("data1", "")).putString("data1", "{\"name\":").commit();
        store = new StoreRecord();
        // Index 1 counts only records that can be read, so it addresses the copy in data2 and
        // renames "ba" to "g".
        store.renameRecord("g", 1);
        assertEquals(Arrays.asList("e\\f", "g"), new StoreRecord().getNames());
    }

    @Test
    public void aSynthesisedRecordWhoseLowestSampleOutweighsItsHighestKeepsItsSign() throws Exception {
        JSONArray frames = new JSONArray();
        // Each row gives two frames' four peaks as (amplitude, position) pairs, written in the
        // stored JSON layout to slot 0.
        for (double[] peaks : new double[][]{{0.83, 252, 0.47, 192.2, 0.83, 125.8, 0.66, 82.6},
                {0.27, 94.7, 0.91, 178, 0.94, 148.2, 0.42, 240.4}}) {
            JSONArray values = new JSONArray();
            for (int k = 0; k < peaks.length; k += 2) values.put(new JSONObject().put("a", peaks[k]).put("i", peaks[k + 1]));
            frames.put(new JSONObject().put("deltaTime", 256).put("values", values).put("window", 5).put("sorted", true));
        }
        records().edit().putString("data0", new JSONObject().put("name", "*^*s*^*").put("frames", frames).toString()).commit();
        StoreRecord store = new StoreRecord();
        // Builds PCM for slot 0 without going through a save.
        store.synthesize(0);
        short[] pcm = store.getPcmSamples();
        int loudest = 0;
        for (int i = 1; i < pcm.length; i++) {
            loudest = Math.max(loudest, Math.abs(pcm[i]));
            // No step between adjacent samples reaches 20000, so the signal has no jumps.
            assertTrue(Math.abs(pcm[i] - pcm[i - 1]) < 20000);
        }
        // The loudest sample is exactly 32700.
        assertEquals(32700, loudest);
    }

    @Test
    public void histogramBinsAverageTheFramesPeaksScaledToTheStrongestBin() {
        // Sets the bins that frequencyToBand and the record's band positions are measured against.
        Spectrum.getInstance().configure(AudioCapture.getBinCount());
        float[] values = new float[50], bands = new float[50];
        // Each value's position is its own index, so value i stands at band i.
        for (int i = 0; i < bands.length; i++) bands[i] = i;
        // Bands 15 and 17 share the bin of bands 10-19; band 45 is in the bin of 40-49.
        values[15] = 4f;
        // Bin values are averaged over the two identical frames and scaled by the strongest bin.
        // The 0.8 at band 17 does not add to band 15's 4: band 45's 2 comes out as 2 / 4 = 0.5,
        // and the bin stands at band 15.
        values[17] = 0.8f;
        values[45] = 2f;
        StoreRecord store = new StoreRecord();
        save(store, "loud", values, bands, 2);
        store.loadRecord(0, false);
        StoreRecord.Sample[] histogram = store.getHistogram();
        assertEquals(2, histogram.length);
        assertEquals(15f, histogram[0].getPosition(), 0f);
        assertEquals(1f, histogram[0].getValue(), 1e-6f);
        assertEquals(45f, histogram[1].getPosition(), 0f);
        assertEquals(0.5f, histogram[1].getValue(), 1e-6f);

        values = new float[50];
        values[15] = 0.005f;
        // A single tiny peak gives a value of 0 rather than being scaled up to 1. loadRecord(0)
        // loads "silent", the newest record.
        save(store, "silent", values, bands, 1);
        store.loadRecord(0, false);
        assertEquals(0f, store.getHistogram()[0].getValue(), 0f);

        // A notes record's peaks stand at the notes' frequencies.
        int a4 = 0;
        while (SpectrumState.analyzer.getBinFrequencies()[a4] != 440f) a4++;
        // A record saved without positions in notes mode: its index a4 is the analyzer's bin at
        // 440 Hz, so its histogram must peak at 440 Hz's band.
        values = new float[a4 + 1];
        values[a4] = 1f;
        save(store, "notes", values, null, 1);
        store.loadRecord(0, false);
        assertEquals(Spectrum.frequencyToBand(440f), store.getHistogram()[0].getPosition(), 5f);
    }

    @Test
    public void playbackStopsAtItsDeadline() throws InterruptedException {
        // An empty clip plays nothing.
        PlaybackState.controller.setSamples(new short[0]);
        // With no samples, startPlayback leaves the controller not playing.
        PlaybackState.controller.startPlayback();
        assertFalse(PlaybackState.controller.isPlaying());

        // Two seconds of silence at the track's rate.
        PlaybackState.controller.setSamples(new short[2 * PlaybackState.getSampleRate()]);
        long start = System.currentTimeMillis();
        PlaybackState.controller.startPlayback();
        long deadline = PlaybackState.controller.getDeadline();
        // The deadline is the clip's end: its 500 ms wait, then its 2 s.
        assertEquals(2500, deadline - start, 100);
        assertTrue(PlaybackState.controller.isPlaying());
        assertNotNull(PlaybackState.getTrack());
        // Sleeps 20 ms past the deadline.
        Thread.sleep(deadline - System.currentTimeMillis() + 20);
        // By then playback has ended, the track is released and the deadline is reset to 0.
        assertFalse(PlaybackState.controller.isPlaying());
        assertNull(PlaybackState.getTrack());
        assertEquals(0L, PlaybackState.controller.getDeadline());
    }

    @Test
    public void aClipStartedWhileAnotherStartsReleasesTheFirstsTrack() throws InterruptedException {
        CopyOnWriteArrayList<AudioTrack> tracks = new CopyOnWriteArrayList<>();
        // Records each distinct track that receives data. addIfAbsent keeps repeated writes from
        // adding the same track again.
        ShadowAudioTrack.OnAudioDataWrittenListener writes = (track, data, format) -> tracks.addIfAbsent(track);
        ShadowAudioTrack.addAudioDataListener(writes);
        try {
            short[] clip = new short[PlaybackState.getSampleRate()];
            PlaybackState.controller.playSamples(clip);
            // The second clip starts while the first is still starting.
            PlaybackState.controller.playSamples(clip);
            // Waits up to about 3 s for both tracks to have been written to.
            for (int i = 0; i < 300 && tracks.size() < 2; i++) Thread.sleep(10);
            assertEquals(2, tracks.size());
            // The first track has been stopped, and the controller now holds the second.
            assertEquals(AudioTrack.PLAYSTATE_STOPPED, tracks.get(0).getPlayState());
            assertEquals(tracks.get(1), PlaybackState.getTrack());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(writes);
        }
    }
}
