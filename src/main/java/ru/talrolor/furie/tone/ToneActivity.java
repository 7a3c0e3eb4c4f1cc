/*
 * Lets the user pick, preview and return a tone frequency. The value lives in the static
 * currentHz, so it outlives each instance and is read elsewhere through ToneAccess. Every change
 * goes through setHz, which rounds to 0.1 Hz and updates the seek bar and label, and then
 * scheduleRefresh, which applies the value to a playing tone after a 300 ms pause. With
 * SpectrumState.analyzer enabled the value snaps to analyzer bands. Otherwise it moves between 20
 * Hz and AudioCapture's top frequency on a square-root seek bar, with five saved preset buttons.
 */
package ru.talrolor.furie.tone;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kotlin.text.StringsKt;
import ru.talrolor.furie.BaseActivity;
import ru.talrolor.furie.MainActivity;
import ru.talrolor.furie.ResourceIds;
import ru.talrolor.furie.peak.AudioCapture;
import ru.talrolor.furie.idle.SpectrumState;
import ru.evvotec.spectrum.R;

public final class ToneActivity extends BaseActivity {
    public static final ToneAccess accessor = new ToneAccess();
    /**
     * setHz keeps this on a multiple of 0.1 Hz; it starts at 440 Hz.
     */
    private static float currentHz = 440.0f;
    /**
     * Created on first use by findCachedView.
     */
    private HashMap viewCache;
    /**
     * Set only when finishWithResult returns RESULT_OK; onDestroy then leaves the tone playing.
     */
    private boolean resultSet;
    /**
     * Preset frequencies in whole Hz; each index matches the tag that bindPresetButtons gives a
     * button, 0 to 4.
     */
    private final Integer[] presets = new Integer[]{125, 250, 440, 1000, 2000};
    /**
     * Swapped for ignoreSeekListener while setHz moves the seek bar.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new FrequencySeekListener(this);
    private final SeekBar.OnSeekBarChangeListener ignoreSeekListener = new EmptySeekBarListener();
    /**
     * Carries the delayed FrequencyApplier posted by scheduleRefresh.
     */
    private final Handler updateHandler = new Handler();
    /**
     * Carries the timers that end a preview started by testPlay.
     */
    private final Handler playHandler = new Handler();
    private Runnable stopTestRunnable = new TestButtonRunnable(this);

    public static final class ToneAccess {
        private ToneAccess() {
        }

        public final float getCurrentHz() {
            return ToneActivity.getCurrentHz();
        }
    }

    /**
     * Linear search for the first analyzer band whose compareFrequency returns 0 for f. Returns -1
     * when none matches, which presetHzAt maps to the first frequency.
     */
    public final int findPresetIndex(float f) {
        int length = SpectrumState.analyzer.getBands().length;
        for(int i = 0; i < length; i++) {
            if(SpectrumState.analyzer.getBands()[i].compareFrequency(f) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The button's Integer tag picks the slot, which gets currentHz truncated to whole Hz (440.7
     * becomes 440); the labels are then redrawn and the presets saved. Views without a valid tag
     * are ignored, and returning true always consumes the long click.
     */
    public final boolean assignPresetFromCurrent(View view) {
        if(!(view instanceof Button) || ((Button) view).getTag() == null) {
            return true;
        }
        if(((Button) view).getTag() instanceof Integer) {
            Object tag = ((Button) view).getTag();
            if(!(tag instanceof Integer)) {
                tag = null;
            }
            Integer num = (Integer) tag;
            int intValue = num != null ? num.intValue() : -1;
            if(intValue >= 0 && intValue < this.presets.length) {
                this.presets[intValue] = Integer.valueOf((int) currentHz);
                bindPresetButtons();
                savePresets();
            }
        }
        return true;
    }

    /**
     * Clamps the index into the analyzer's bin frequencies: below 0 gives the first, past the end
     * gives the last, so plusBig and minusBig stop at either end.
     */
    public final float presetHzAt(int i) {
        if(i < 0) {
            return SpectrumState.analyzer.getBinFrequencies()[0];
        }
        return i >= SpectrumState.analyzer.getBinFrequencies().length ? SpectrumState.analyzer.getBinFrequencies()[SpectrumState.analyzer.getBinFrequencies().length - 1] : SpectrumState.analyzer.getBinFrequencies()[i];
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_tone);
        // Leaving the activity without choosing reports cancel.
        setResult(RESULT_CANCELED, null);
        TextView textView;
        LinearLayout linearLayout;
        TextView textView2;
        if(SpectrumState.analyzer.isEnabled()) {
            // Snaps the remembered frequency onto a band; with no match the index is -1 and the
            // first frequency is used.
            currentHz = presetHzAt(findPresetIndex(currentHz));
            textView = (TextView) findCachedView(ResourceIds.textViewMM);
            textView.setVisibility(View.GONE);
            textView = (TextView) findCachedView(ResourceIds.textViewPM);
            textView.setVisibility(View.GONE);
            textView = (TextView) findCachedView(ResourceIds.textViewHZ);
            textView.setMaxLines(2);
            // Shrinks the label to three quarters so the band name and frequency fit on two lines;
            // for example, 40 px becomes 30 px.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textView.getTextSize() * 3) / 4.0f);
            linearLayout = (LinearLayout) findCachedView(ResourceIds.toneTemplates);
            // Preset buttons are hidden in band mode.
            linearLayout.setVisibility(View.GONE);
        } else {
            textView2 = (TextView) findCachedView(ResourceIds.textViewHZ);
            textView2.setMaxLines(1);
            linearLayout = (LinearLayout) findCachedView(ResourceIds.toneTemplates);
            linearLayout.setVisibility(View.VISIBLE);
        }
        setHz(currentHz);
        SeekBar seekBar = (SeekBar) findCachedView(ResourceIds.seekBarHz);
        seekBar.getProgressDrawable().setColorFilter(MainActivity.Companion.getAccentColor(), PorterDuff.Mode.SRC_IN);
        // Thumb tinting needs API 21; older versions keep the default thumb colour.
        if(Build.VERSION.SDK_INT >= 21) {
            ColorStateList colorStateList = new ColorStateList(new int[][]{{android.R.attr.state_pressed},
                    {android.R.attr.state_focused}, {android.R.attr.state_enabled}},
                    new int[]{MainActivity.Companion.getAccentColor(), MainActivity.Companion.getAccentColor(), MainActivity.Companion.getAccentColor()});
            SeekBar seekBar2 = (SeekBar) findCachedView(ResourceIds.seekBarHz);
            seekBar2.setThumbTintList(colorStateList);
        }
        ((SeekBar) findCachedView(ResourceIds.seekBarHz)).setOnSeekBarChangeListener(seekListener);
        LinearLayout linearLayout2;
        long j;
        if(BaseActivity.Companion.getWhiteTheme()) {
            linearLayout2 = (LinearLayout) findCachedView(ResourceIds.wind);
            j = 0xFFEEEEEEL;
        } else {
            linearLayout2 = (LinearLayout) findCachedView(ResourceIds.wind);
            j = 0xFF222222L;
        }
        // The long colour is cast to int, and its low 32 bits form an opaque ARGB value.
        linearLayout2.setBackgroundColor((int) j);
        ((TextView) findCachedView(ResourceIds.textViewPB)).setOnTouchListener(new RepeatTouchListener(500, 50, new PlusBigClickListener(this)));
        ((TextView) findCachedView(ResourceIds.textViewMB)).setOnTouchListener(new RepeatTouchListener(500, 50, new MinusBigClickListener(this)));
        // Runs after the views are set up because it ends by labelling the preset buttons.
        loadPresets();
    }

    /**
     * Reads the comma-separated "tones" preference. An empty value or one without a comma keeps
     * the defaults. Otherwise up to five parts are parsed, and a part replaces its slot only if it
     * is an integer from 20 to 24000, so "100,abc,30000" sets slot 0 to 100 and leaves slots 1 and
     * 2 at 250 and 440.
     */
    private final void loadPresets() {
        String string = BaseActivity.sharedPreference.getString("tones", "");
        if(string.length() != 0) {
            if(!StringsKt.contains(string, ',', false)) {
                bindPresetButtons();
                return;
            }
            int i = 0;
            List parts = StringsKt.split(string, new char[]{','}, false, 0);
            int size = parts.size();
            while(i < size && i < this.presets.length) {
                Integer value = StringsKt.toIntOrNull((String) parts.get(i));
                if(value != null) {
                    int intValue = value.intValue();
                    if(intValue >= 20 && intValue <= 24000) {
                        this.presets[i] = intValue;
                    }
                }
                i++;
            }
        }
        bindPresetButtons();
    }

    /**
     * Writes all five slots in the comma format that loadPresets reads; apply() stores the value
     * in the background.
     */
    private final void savePresets() {
        String tones = String.valueOf(this.presets[0].intValue()) + "," + String.valueOf(this.presets[1].intValue()) + ","
                + String.valueOf(this.presets[2].intValue()) + "," + String.valueOf(this.presets[3].intValue()) + ","
                + String.valueOf(this.presets[4].intValue());
        SharedPreferences.Editor edit = BaseActivity.sharedPreference.edit();
        edit.putString("tones", tones);
        edit.apply();
    }

    /**
     * Gives each button its preset as text, its slot index as the tag read by
     * assignPresetFromCurrent, and its own long-click listener. An exception stops binding at that
     * button and is swallowed.
     */
    public final void bindPresetButtons() {
        try {
            Button button = (Button) findCachedView(ResourceIds.toneBtn0);
            button.setText(String.valueOf(this.presets[0].intValue()));
            button = (Button) findCachedView(ResourceIds.toneBtn0);
            button.setTag(Integer.valueOf(0));
            ((Button) findCachedView(ResourceIds.toneBtn0)).setOnLongClickListener(new ToneButton0LongClickListener(this));
            button = (Button) findCachedView(ResourceIds.toneBtn1);
            button.setText(String.valueOf(this.presets[1].intValue()));
            button = (Button) findCachedView(ResourceIds.toneBtn1);
            button.setTag(Integer.valueOf(1));
            ((Button) findCachedView(ResourceIds.toneBtn1)).setOnLongClickListener(new ToneButton1LongClickListener(this));
            button = (Button) findCachedView(ResourceIds.toneBtn2);
            button.setText(String.valueOf(this.presets[2].intValue()));
            button = (Button) findCachedView(ResourceIds.toneBtn2);
            button.setTag(Integer.valueOf(2));
            ((Button) findCachedView(ResourceIds.toneBtn2)).setOnLongClickListener(new ToneButton2LongClickListener(this));
            button = (Button) findCachedView(ResourceIds.toneBtn3);
            button.setText(String.valueOf(this.presets[3].intValue()));
            button = (Button) findCachedView(ResourceIds.toneBtn3);
            button.setTag(Integer.valueOf(3));
            ((Button) findCachedView(ResourceIds.toneBtn3)).setOnLongClickListener(new ToneButton3LongClickListener(this));
            button = (Button) findCachedView(ResourceIds.toneBtn4);
            button.setText(String.valueOf(this.presets[4].intValue()));
            button = (Button) findCachedView(ResourceIds.toneBtn4);
            button.setTag(Integer.valueOf(4));
            ((Button) findCachedView(ResourceIds.toneBtn4)).setOnLongClickListener(new ToneButton4LongClickListener(this));
        } catch(Exception e) {
        }
    }

    /**
     * Uses the tapped preset button's own label as the frequency; a label that is not an integer
     * is ignored.
     */
    public final void toneTmpl(View view) {
        CharSequence text;
        if(view instanceof Button) {
            text = ((Button) view).getText();
            Integer hz = StringsKt.toIntOrNull(text.toString());
            if(hz != null) {
                setHz((float) hz.intValue());
                scheduleRefresh();
            }
        }
    }

    /**
     * Always finishes with action 1; a new tone is started only when none is playing, and a playing
     * one takes a changed frequency at once (the screen's pending refresh ends with it).
     */
    public final void startPlay(View view) {
        // Cancels a pending preview stop so it cannot release the tone just confirmed.
        this.playHandler.removeCallbacksAndMessages(null);
        if(ToneEngine.generator.isPlaying()) {
            // A playing tone is retuned in place only when its frequency differs from the chosen
            // one.
            if(ToneEngine.generator.getFrequency() != currentHz) {
                FrequencyApplier.instance.run();
            }
        } else {
            // Any old track is released before a new tone is generated.
            ToneEngine.generator.releaseTrack();
            ToneEngine.generator.generateTone(currentHz);
        }
        finishWithResult(1);
    }

    /**
     * Toggles a preview; a started preview is stopped after 3000 ms, where stopTestRunnable sets the
     * label back.
     */
    public final void testPlay(View view) {
        try {
            // Cancelling pending stops gives a restarted preview its full 3000 ms and keeps an old
            // timer from ending it early.
            this.playHandler.removeCallbacksAndMessages(null);
            this.playHandler.removeCallbacks(this.stopTestRunnable);
        } catch(Exception e) {
        }
        Button button;
        if(ToneEngine.generator.isPlaying()) {
            ToneEngine.generator.releaseTrack();
            button = (Button) findCachedView(ResourceIds.buttonTest);
            button.setText("Test");
            return;
        }
        ToneEngine.generator.generateTone(currentHz);
        button = (Button) findCachedView(ResourceIds.buttonTest);
        button.setText("Pause");
        this.playHandler.postDelayed(ToneEngine.generator::releaseTrack, 3000);
        this.playHandler.postDelayed(this.stopTestRunnable, 3000);
    }

    public final void plusSmall(View view) {
        // Repeated float additions can land slightly off the 0.1 grid; setHz rounds the result
        // back onto it.
        currentHz += 0.1f;
        // The upper limit comes from AudioCapture.getTopFrequency(); the lower limit is a fixed 20 Hz.
        if(currentHz > AudioCapture.getTopFrequency()) {
            currentHz = AudioCapture.getTopFrequency();
        }
        setHz(currentHz);
        scheduleRefresh();
    }

    public final void minusSmall(View view) {
        currentHz -= 0.1f;
        // The 20 Hz floor is also the low end of the free-mode seek bar scale in setHz.
        if(currentHz < 20.0f) {
            currentHz = 20.0f;
        }
        setHz(currentHz);
        scheduleRefresh();
    }

    /**
     * In band mode this steps to the next bin frequency and stops at the last one; when currentHz
     * matches no band, the index -1 + 1 = 0 selects the first. Otherwise it adds 1 Hz, up to the
     * top frequency.
     */
    public final void plusBig(View view) {
        if(SpectrumState.analyzer.isEnabled()) {
            currentHz = presetHzAt(findPresetIndex(currentHz) + 1);
        } else {
            currentHz += 1.0f;
            if(currentHz > AudioCapture.getTopFrequency()) {
                currentHz = AudioCapture.getTopFrequency();
            }
        }
        setHz(currentHz);
        scheduleRefresh();
    }

    /**
     * In band mode this steps back one entry; from index 0, or from no match (-1 - 1 = -2),
     * presetHzAt clamps to the first frequency. Otherwise it subtracts 1 Hz, but not below 20 Hz.
     */
    public final void minusBig(View view) {
        if(SpectrumState.analyzer.isEnabled()) {
            currentHz = presetHzAt(findPresetIndex(currentHz) - 1);
        } else {
            currentHz -= 1.0f;
            if(currentHz < 20.0f) {
                currentHz = 20.0f;
            }
        }
        setHz(currentHz);
        scheduleRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            this.playHandler.removeCallbacksAndMessages(null);
            this.updateHandler.removeCallbacksAndMessages(null);
            this.playHandler.removeCallbacks(this.stopTestRunnable);
        } catch(Exception e) {
        }
        if(!this.resultSet) {
            ToneEngine.generator.releaseTrack();
        }
    }

    public final void setHz(float f) {
        currentHz = f;
        // Rounds to one decimal: 440.26 × 10 = 4402.6, which rounds to 4403, giving 440.3.
        currentHz = ((float) Math.round(currentHz * 10.0f)) / 10.0f;
        // The ignoring listener keeps the progress update below from being handled as user input
        ((SeekBar) findCachedView(ResourceIds.seekBarHz)).setOnSeekBarChangeListener(this.ignoreSeekListener);
        int progress;
        SeekBar seekBar;
        if(SpectrumState.analyzer.isEnabled()) {
            seekBar = (SeekBar) findCachedView(ResourceIds.seekBarHz);
            // In band mode, progress is the band's offset from the first active band scaled to the
            // bar; for example, max 1000, 50 active bands and offset 10 give 10 × 20 = 200.
            float offset = findPresetIndex(currentHz) - SpectrumState.analyzer.getFirstBandIndex();
            SeekBar seekBar2 = (SeekBar) findCachedView(ResourceIds.seekBarHz);
            progress = Math.round(offset * (((float) seekBar2.getMax()) / SpectrumState.analyzer.getActiveBandCount()));
        } else {
            seekBar = (SeekBar) findCachedView(ResourceIds.seekBarHz);
            SeekBar seekBar3 = (SeekBar) findCachedView(ResourceIds.seekBarHz);
            // In free mode, progress is the linear position between 20 Hz and the top frequency,
            // truncated and then bent by valueToProgress. With max 1000 and a top of 20020 Hz, 440
            // Hz gives 0.05 × 420 = 21, and sqrt(21 / 1000) × 1000 rounds to 145.
            progress = valueToProgress((int) ((((float) seekBar3.getMax()) / (AudioCapture.getTopFrequency() - 20.0f)) * (currentHz - 20.0f)));
        }
        // The real listener is reattached right after this update.
        seekBar.setProgress(progress);
        ((SeekBar) findCachedView(ResourceIds.seekBarHz)).setOnSeekBarChangeListener(this.ignoreSeekListener);
        ((SeekBar) findCachedView(ResourceIds.seekBarHz)).setOnSeekBarChangeListener(this.seekListener);
        TextView textView;
        if(SpectrumState.analyzer.isEnabled()) {
            // Snapping again after the bar update makes the label show an exact band frequency.
            currentHz = presetHzAt(findPresetIndex(currentHz));
            textView = (TextView) findCachedView(ResourceIds.textViewHZ);
            textView.setMaxLines(2);
            String bandName = SpectrumState.analyzer.noteName(findPresetIndex(currentHz));
            textView = (TextView) findCachedView(ResourceIds.textViewHZ);
            Locale locale = Locale.ROOT;
            // Locale.ROOT keeps the decimal separator a dot whatever the device locale.
            String format = String.format(locale, "%.1f", currentHz);
            textView.setText(bandName + "\n" + format);
        } else {
            textView = (TextView) findCachedView(ResourceIds.textViewHZ);
            Locale locale = Locale.ROOT;
            String format = String.format(locale, "%.1f", currentHz);
            textView.setText(format);
        }
    }

    /**
     * Gives classes outside the activity the handler that runs the preview timers.
     */
    public static final Handler getPlayHandler(ToneActivity toneActivity) {
        return toneActivity.playHandler;
    }

    /**
     * A negative action stops the tone and reports cancel. Any other value returns RESULT_OK with
     * an "action" extra and sets resultSet, so onDestroy keeps the tone playing. Both paths finish
     * the activity.
     */
    public final void finishWithResult(int action) {
        if(action < 0) {
            ToneEngine.generator.releaseTrack();
            setResult(RESULT_CANCELED, null);
        } else {
            Intent intent = new Intent();
            intent.putExtra("action", action);
            setResult(RESULT_OK, intent);
            this.resultSet = true;
        }
        finish();
    }

    public static final float getCurrentHz() {
        return currentHz;
    }

    /**
     * Square-root curve, progress = max × sqrt(value / max): with max 1000, a value of 250 maps to
     * 500, so the lower half of the bar covers the bottom quarter of values.
     */
    public final int valueToProgress(int i) {
        SeekBar seekBar = (SeekBar) findCachedView(ResourceIds.seekBarHz);
        float max = ((float) i) / ((float) seekBar.getMax());
        seekBar = (SeekBar) findCachedView(ResourceIds.seekBarHz);
        return Math.round(((float) seekBar.getMax()) * ((float) Math.sqrt((double) max)));
    }

    /**
     * Inverse of valueToProgress, value = max × (progress / max)², so 500 maps back to 250;
     * rounding can shift a round trip by one.
     */
    public final int progressToValue(int i) {
        SeekBar seekBar = (SeekBar) findCachedView(ResourceIds.seekBarHz);
        float max = ((float) i) / ((float) seekBar.getMax());
        seekBar = (SeekBar) findCachedView(ResourceIds.seekBarHz);
        return Math.round(((float) seekBar.getMax()) * (max * max));
    }

    /**
     * Stops the tone and leaves; the result stays RESULT_CANCELED as set in onCreate.
     */
    public final void closeIt(View view) {
        ToneEngine.generator.releaseTrack();
        finish();
    }

    public final void scheduleRefresh() {
        // Each call cancels the previous pending update, so rapid changes apply once, 300 ms after
        // the last; nothing is posted while no tone is playing.
        this.updateHandler.removeCallbacksAndMessages(null);
        if(ToneEngine.generator.isPlaying()) {
            this.updateHandler.postDelayed(FrequencyApplier.instance, 300);
        }
    }

    /**
     * Looks each view up once and caches it by id. A null result is cached too but reads back as
     * null, so a missing view is searched for again on every call.
     */
    public View findCachedView(int i) {
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if(view != null) {
            return view;
        }
        view = findViewById(i);
        this.viewCache.put(Integer.valueOf(i), view);
        return view;
    }
}
