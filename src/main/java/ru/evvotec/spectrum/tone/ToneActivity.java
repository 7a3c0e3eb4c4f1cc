/*
 * Lets the user pick a tone frequency with a slider, fine and coarse step controls and five stored
 * preset buttons, and starts, tests or stops playback through ToneEngine.player. The chosen value
 * lives in the static frequency field, which Companion exposes so FrequencyUpdater can push it to
 * the player. scheduleUpdate posts that push 300 ms after the last change, and only while a tone
 * is playing. In note mode the slider and coarse steps move through NoteManager's frequency table;
 * otherwise the slider maps quadratically onto 20 up to AudioLimits.getMaxFrequency(). Slider,
 * step and preset changes go through setFrequency, which rounds the value, moves the slider
 * without its real listener attached and refreshes the label.
 */
package ru.evvotec.spectrum.tone;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kotlin.text.StringsKt;
import ru.evvotec.spectrum.BaseActivity;
import ru.evvotec.spectrum.MainActivity;
import ru.evvotec.spectrum.R;
import ru.evvotec.spectrum.ViewIds;
import ru.evvotec.spectrum.audio.AudioLimits;
import ru.evvotec.spectrum.notes.NoteManager;

public final class ToneActivity extends BaseActivity {
    /**
     * Single holder through which code outside the activity, such as FrequencyUpdater, reads the
     * current frequency.
     */
    public static final ToneActivity.Companion companion = new ToneActivity.Companion();
    /**
     * Set only when finishing with a non-negative action; onDestroy then leaves playback running
     * instead of stopping it.
     */
    private boolean resultSet;
    /**
     * Five preset values shown on toneBtn0 to toneBtn4 by index; loadPresets may overwrite them
     * from preferences, and a long press on a button replaces one.
     */
    private final Integer[] presetTones = new Integer[]{125, 250, 440, 1000, 2000};
    private SeekBar.OnSeekBarChangeListener progressListener = (SeekBar.OnSeekBarChangeListener)(new SeekBar.OnSeekBarChangeListener() {
        // Ignores changes not made by the user, so setProgress calls from setFrequency never feed
        // back here. In note mode the position is scaled to a step count over NoteManager's range,
        // shifted by its offset and clamped to a table frequency by stepToFrequency. Otherwise the
        // position is squared by progressToHz and scaled onto the span above 20; e.g. with a max
        // of 100, progress 50 gives 25, and if the max frequency were 24000 the result is
        // round(23980 / 100 * 25 + 20) = 6015.
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            } else {
                if (NoteManager.instance.isEnabled()) {
                    ToneActivity activity = ToneActivity.this;
                    float range = NoteManager.instance.getRange();
                    SeekBar hzBar = (SeekBar)ToneActivity.this.findCachedView(ViewIds.seekBarHz);
                    activity.setFrequency(activity.stepToFrequency(Math.round(range / (float)hzBar.getMax() * (float)progress) + NoteManager.instance.getOffset()));
                } else {
                    ToneActivity activity = ToneActivity.this;
                    float span = AudioLimits.getMaxFrequency() - (float)20;
                    SeekBar hzBar = (SeekBar)ToneActivity.this.findCachedView(ViewIds.seekBarHz);
                    activity.setFrequency((float)Math.round(span / (float)hzBar.getMax() * (float)ToneActivity.this.progressToHz(progress) + (float)20));
                }

                // Each drag event restarts the delay, so the player gets the value only once
                // dragging pauses.
                ToneActivity.this.scheduleUpdate();
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    });
    /**
     * Swapped in while setFrequency changes the slider from code.
     */
    private final SeekBar.OnSeekBarChangeListener noOpListener = (SeekBar.OnSeekBarChangeListener)(new NoOpSeekBarListener());
    /**
     * Carries only the delayed FrequencyUpdater posts, so clearing it cancels a pending push.
     */
    private final Handler updateHandler = new Handler();
    /**
     * Carries testRunnable, which polls playback state after a test start.
     */
    private final Handler testHandler = new Handler();
    private Runnable testRunnable = (Runnable)(new Runnable() {
        // While the player is still playing, keeps the button on Pause and checks again in 2000
        // ms; once playback has stopped, resets the label to Test and clears the handler so
        // polling ends.
        public void run() {
            if (ToneEngine.player.isPlaying()) {
                Button button = (Button)ToneActivity.this.findCachedView(ViewIds.buttonTest);
                button.setText((CharSequence)"Pause");
                ToneActivity.this.testHandler.postDelayed((Runnable)this, 2000L);
            } else {
                Button button = (Button)ToneActivity.this.findCachedView(ViewIds.buttonTest);
                button.setText((CharSequence)"Test");

                try {
                    ToneActivity.this.testHandler.removeCallbacksAndMessages((Object)null);
                    ToneActivity.this.testHandler.removeCallbacks((Runnable)this);
                } catch (Exception e) {
                }
            }

        }
    });
    /**
     * Starts at 440 and is shared by all instances, so the last chosen value is kept between
     * openings of the screen within the process.
     */
    private static float frequency = 440.0F;
    /**
     * Lazily created map from view id to view, filled by findCachedView.
     */
    private HashMap _$_findViewCache;

    private final void loadPresets() {
        // Expects a comma-separated list such as "125,250,440,1000,2000"; an empty value or one
        // without any comma leaves the defaults.
        String saved = BaseActivity.settings.getPrefs().getString("tones", "");
        if (saved.length() == 0) {
            this.updateToneButtons();
        } else if (!StringsKt.contains((CharSequence)saved, ',', false)) {
            this.updateToneButtons();
        } else {
            List<String> parts = StringsKt.split((CharSequence)saved, new char[]{','}, false, 0);
            int size = parts.size();

            // Reads at most five entries; extra parts are ignored and missing parts leave the
            // remaining defaults.
            for (int i = 0; i < size && i < this.presetTones.length; i++) {
                Integer value = StringsKt.toIntOrNull(parts.get(i));
                if (value != null) {
                    int tone = value.intValue();
                    // Unparsable or out-of-range entries keep the default at that index, e.g. "10"
                    // or "abc" in the first slot leaves 125.
                    if (tone >= 20 && tone <= 24000) {
                        this.presetTones[i] = tone;
                    }
                }
            }

            // Buttons are refreshed on every branch, so their text, tags and long-press handlers
            // get set even when nothing was loaded.
            this.updateToneButtons();
        }
    }

    private final void savePresets() {
        StringBuilder builder = new StringBuilder();
        Integer first = this.presetTones[0];
        // Writes all five slots in order, in the same format loadPresets parses.
        String joined = builder.append(first).append(",").append(this.presetTones[1]).append(",").append(this.presetTones[2]).append(",").append(this.presetTones[3]).append(",").append(this.presetTones[4]).toString();
        SharedPreferences.Editor editor = BaseActivity.settings.getPrefs().edit();
        editor.putString("tones", joined);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Looks each id up once and reuses the view afterwards; a null lookup is stored but retried
     * next time, since get then returns null again.
     */
    public View findCachedView(int id) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }

        View view = (View)this._$_findViewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this._$_findViewCache.put(id, view);
        }

        return view;
    }

    public final void scheduleUpdate() {
        // Cancels any pending push first, so each call restarts the 300 ms wait; when nothing is
        // playing, nothing is posted.
        this.updateHandler.removeCallbacksAndMessages((Object)null);
        if (ToneEngine.player.isPlaying()) {
            this.updateHandler.postDelayed((Runnable)FrequencyUpdater.instance, 300L);
        }

    }

    /**
     * A negative action stops playback and reports result 0 (canceled); any other value is
     * returned as the "action" extra with result -1 (OK) and sets resultSet so onDestroy keeps the
     * tone playing.
     */
    public final void finishWithResult(int action) {
        if (action < 0) {
            ToneEngine.player.stop();
            this.setResult(0, (Intent)null);
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("action", action);
            this.setResult(-1, returnIntent);
            this.resultSet = true;
        }

        this.finish();
    }

    /**
     * Clamps the index into NoteManager's frequency table: below 0 gives the first entry and past
     * the end gives the last, so -1 from frequencyToStep yields the lowest frequency.
     */
    public final float stepToFrequency(int step) {
        float result;
        if (step < 0) {
            result = NoteManager.instance.getFrequencies()[0];
        } else if (step >= NoteManager.instance.getFrequencies().length) {
            result = NoteManager.instance.getFrequencies()[NoteManager.instance.getFrequencies().length - 1];
        } else {
            result = NoteManager.instance.getFrequencies()[step];
        }

        return result;
    }

    /**
     * Linear search for the first note whose centsFrom(f) is 0; returns -1 when none matches.
     */
    public final int frequencyToStep(float f) {
        int count = NoteManager.instance.getNotes().length;

        for(int i = 0; i < count; ++i) {
            if (NoteManager.instance.getNotes()[i].centsFrom(f) == 0) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The result stays the canceled one set in onCreate, and resultSet stays false, so the caller
     * sees no action.
     */
    public final void closeIt(View v) {
        ToneEngine.player.stop();
        this.finish();
    }

    // Maps a linear slider position onto a quadratic scale.
    public final int progressToHz(int progress) {
        SeekBar bar = (SeekBar)this.findCachedView(ViewIds.seekBarHz);
        float ratio = (float)progress / (float)bar.getMax();
        SeekBar hzBar = (SeekBar)this.findCachedView(ViewIds.seekBarHz);
        return Math.round((float)hzBar.getMax() * (ratio * ratio));
    }

    // Inverse of progressToHz.
    public final int hzToProgress(int hz) {
        SeekBar bar = (SeekBar)this.findCachedView(ViewIds.seekBarHz);
        float root = (float)Math.sqrt((float)hz / (float)bar.getMax());
        SeekBar hzBar = (SeekBar)this.findCachedView(ViewIds.seekBarHz);
        return Math.round(root * (float)hzBar.getMax());
    }

    /**
     * Rounds to one decimal, e.g. 440.04 becomes 440.0, then repositions the slider and refreshes
     * the label.
     */
    public final void setFrequency(float f) {
        frequency = f;
        frequency = (float)Math.round(frequency * 10.0F) / 10.0F;
        ((SeekBar)this.findCachedView(ViewIds.seekBarHz)).setOnSeekBarChangeListener(this.noOpListener);
        int progress;
        if (NoteManager.instance.isEnabled()) {
            SeekBar bar = (SeekBar)this.findCachedView(ViewIds.seekBarHz);
            // In note mode the position is the step minus NoteManager's offset, scaled by max /
            // range, the reverse of the listener's mapping.
            float stepOffset = (float)this.frequencyToStep(frequency) - (float)NoteManager.instance.getOffset();
            SeekBar hzBar = (SeekBar)this.findCachedView(ViewIds.seekBarHz);
            progress = Math.round(stepOffset * ((float)hzBar.getMax() / NoteManager.instance.getRange()));
            bar.setProgress(progress);
        } else {
            SeekBar bar = (SeekBar)this.findCachedView(ViewIds.seekBarHz);
            SeekBar hzBar = (SeekBar)this.findCachedView(ViewIds.seekBarHz);
            // Linear position over the span above 20, then converted by hzToProgress to the
            // quadratic scale; e.g. with max 100 and max frequency 24000, 3000 gives (int)(100 /
            // 23980 * 2980) = 12 and then round(sqrt(0.12) * 100) = 35.
            progress = (int)((float)hzBar.getMax() / (AudioLimits.getMaxFrequency() - (float)20) * (frequency - (float)20));
            bar.setProgress(this.hzToProgress(progress));
        }

        ((SeekBar)this.findCachedView(ViewIds.seekBarHz)).setOnSeekBarChangeListener(this.noOpListener);
        ((SeekBar)this.findCachedView(ViewIds.seekBarHz)).setOnSeekBarChangeListener(this.progressListener);
        // Snaps the value to a table frequency before labelling, and shows the note name above the
        // frequency on two lines.
        if (NoteManager.instance.isEnabled()) {
            frequency = this.stepToFrequency(this.frequencyToStep(frequency));
            TextView hzText = (TextView)this.findCachedView(ViewIds.textViewHZ);
            hzText.setMaxLines(2);
            TextView label = (TextView)this.findCachedView(ViewIds.textViewHZ);
            String format = "%.1f";
            Locale locale = Locale.ROOT;
            Object[] args = new Object[]{frequency};
            // Locale.ROOT keeps a dot as decimal separator whatever the device locale.
            String formatted = String.format(locale, format, Arrays.copyOf(args, args.length));
            label.setText(NoteManager.instance.getNoteName(this.frequencyToStep(frequency)) + "\n" + formatted);
        } else {
            TextView label = (TextView)this.findCachedView(ViewIds.textViewHZ);
            String format = "%.1f";
            Locale locale = Locale.ROOT;
            Object[] args = new Object[]{frequency};
            String formatted = String.format(locale, format, Arrays.copyOf(args, args.length));
            label.setText((CharSequence)formatted);
        }

    }

    /**
     * Fine step down by 0.1, floored at 20; the player picks it up after the debounce.
     */
    public final void minusSmall(View v) {
        frequency -= 0.1F;
        if (frequency < (float)20) {
            frequency = (float)20;
        }

        this.setFrequency(frequency);
        this.scheduleUpdate();
    }

    /**
     * Note mode moves one table step down, stopping at the first entry; otherwise the value drops
     * by 1, floored at 20.
     */
    public final void minusBig(View v) {
        if (NoteManager.instance.isEnabled()) {
            frequency = this.stepToFrequency(this.frequencyToStep(frequency) - 1);
        } else {
            frequency -= 1.0F;
            if (frequency < (float)20) {
                frequency = (float)20;
            }
        }

        this.setFrequency(frequency);
        this.scheduleUpdate();
    }

    /**
     * Stores the current frequency, truncated to a whole number, in the preset at the button's tag
     * index, then refreshes the buttons and saves. Returns true in every case, so the long press
     * is consumed.
     */
    public final boolean onPresetLongClick(View v) {
        if (v instanceof Button) {
            Button button = (Button)v;
            Object tag = button.getTag();
            if (tag != null && tag instanceof Integer) {
                Object currentTag = button.getTag();
                if (currentTag != null && currentTag instanceof Integer) {
                    int i = ((Number)currentTag).intValue();
                    if (i >= 0 && i < this.presetTones.length) {
                        this.presetTones[i] = (int)frequency;
                        this.updateToneButtons();
                        this.savePresets();
                    }
                }
            }
        }

        return true;
    }

    /**
     * Gives each of the five buttons its preset value as text, its index as tag for
     * onPresetLongClick and a long-press handler; toneTmpl later parses that text back into a
     * frequency.
     */
    public final void updateToneButtons() {
        try {
            Button button = (Button)this.findCachedView(ViewIds.toneBtn0);
            button.setText((CharSequence)String.valueOf(this.presetTones[0]));
            button = (Button)this.findCachedView(ViewIds.toneBtn0);
            button.setTag((Object)0);
            ((Button)this.findCachedView(ViewIds.toneBtn0)).setOnLongClickListener((View.OnLongClickListener)(new View.OnLongClickListener() {
                public final boolean onLongClick(View it) {
                    ToneActivity activity = ToneActivity.this;
                    return activity.onPresetLongClick((Button)activity.findCachedView(ViewIds.toneBtn0));
                }
            }));
            button = (Button)this.findCachedView(ViewIds.toneBtn1);
            button.setText((CharSequence)String.valueOf(this.presetTones[1]));
            button = (Button)this.findCachedView(ViewIds.toneBtn1);
            button.setTag((Object)1);
            ((Button)this.findCachedView(ViewIds.toneBtn1)).setOnLongClickListener((View.OnLongClickListener)(new View.OnLongClickListener() {
                public final boolean onLongClick(View it) {
                    ToneActivity activity = ToneActivity.this;
                    return activity.onPresetLongClick((Button)activity.findCachedView(ViewIds.toneBtn1));
                }
            }));
            button = (Button)this.findCachedView(ViewIds.toneBtn2);
            button.setText((CharSequence)String.valueOf(this.presetTones[2]));
            button = (Button)this.findCachedView(ViewIds.toneBtn2);
            button.setTag((Object)2);
            ((Button)this.findCachedView(ViewIds.toneBtn2)).setOnLongClickListener((View.OnLongClickListener)(new View.OnLongClickListener() {
                public final boolean onLongClick(View it) {
                    ToneActivity activity = ToneActivity.this;
                    return activity.onPresetLongClick((Button)activity.findCachedView(ViewIds.toneBtn2));
                }
            }));
            button = (Button)this.findCachedView(ViewIds.toneBtn3);
            button.setText((CharSequence)String.valueOf(this.presetTones[3]));
            button = (Button)this.findCachedView(ViewIds.toneBtn3);
            button.setTag((Object)3);
            ((Button)this.findCachedView(ViewIds.toneBtn3)).setOnLongClickListener((View.OnLongClickListener)(new View.OnLongClickListener() {
                public final boolean onLongClick(View it) {
                    ToneActivity activity = ToneActivity.this;
                    return activity.onPresetLongClick((Button)activity.findCachedView(ViewIds.toneBtn3));
                }
            }));
            button = (Button)this.findCachedView(ViewIds.toneBtn4);
            button.setText((CharSequence)String.valueOf(this.presetTones[4]));
            button = (Button)this.findCachedView(ViewIds.toneBtn4);
            button.setTag((Object)4);
            ((Button)this.findCachedView(ViewIds.toneBtn4)).setOnLongClickListener((View.OnLongClickListener)(new View.OnLongClickListener() {
                public final boolean onLongClick(View it) {
                    ToneActivity activity = ToneActivity.this;
                    return activity.onPresetLongClick((Button)activity.findCachedView(ViewIds.toneBtn4));
                }
            }));
        } catch (Exception e) {
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_tone);
        // Until finishWithResult runs, leaving the screen reports a canceled result.
        this.setResult(0, (Intent)null);
        // Note mode snaps the starting frequency to a table entry, hides textViewMM, textViewPM
        // and the presets, and shrinks the two-line label to three quarters of its current size;
        // free mode shows the presets and a one-line label.
        if (NoteManager.instance.isEnabled()) {
            frequency = this.stepToFrequency(this.frequencyToStep(frequency));
            TextView textView = (TextView)this.findCachedView(ViewIds.textViewMM);
            textView.setVisibility(8);
            textView = (TextView)this.findCachedView(ViewIds.textViewPM);
            textView.setVisibility(8);
            textView = (TextView)this.findCachedView(ViewIds.textViewHZ);
            textView.setMaxLines(2);
            textView = (TextView)this.findCachedView(ViewIds.textViewHZ);
            TextView hzText = (TextView)this.findCachedView(ViewIds.textViewHZ);
            textView.setTextSize(0, hzText.getTextSize() * (float)3 / (float)4);
            LinearLayout templates = (LinearLayout)this.findCachedView(ViewIds.toneTemplates);
            templates.setVisibility(8);
        } else {
            TextView hzText = (TextView)this.findCachedView(ViewIds.textViewHZ);
            hzText.setMaxLines(1);
            LinearLayout templates = (LinearLayout)this.findCachedView(ViewIds.toneTemplates);
            templates.setVisibility(0);
        }

        // Slider and label are set before progressListener is attached below.
        this.setFrequency(frequency);
        Drawable progressDrawable = ((SeekBar)this.findCachedView(ViewIds.seekBarHz)).getProgressDrawable();
        MainActivity.Companion mainCompanion = MainActivity.companion;
        progressDrawable.setColorFilter(mainCompanion.getPalette().getAccentColor(), PorterDuff.Mode.SRC_IN);
        ColorStateList csl;
        // Thumb tint lists need API 21; each listed state gets the same accent colour.
        if (Build.VERSION.SDK_INT >= 21) {
            csl = new ColorStateList(new int[][]{{16842919}, {16842908}, {16842910}}, new int[]{mainCompanion.getPalette().getAccentColor(), mainCompanion.getPalette().getAccentColor(), mainCompanion.getPalette().getAccentColor()});
            SeekBar hzBar = (SeekBar)this.findCachedView(ViewIds.seekBarHz);
            hzBar.setThumbTintList(csl);
        }

        ((SeekBar)this.findCachedView(ViewIds.seekBarHz)).setOnSeekBarChangeListener(this.progressListener);
        if (BaseActivity.settings.isLightTheme()) {
            ((LinearLayout)this.findCachedView(ViewIds.TtoolsL)).setBackgroundColor((int)4293848814L);
        } else {
            ((LinearLayout)this.findCachedView(ViewIds.TtoolsL)).setBackgroundColor((int)4280427042L);
        }

        ((TextView)this.findCachedView(ViewIds.textViewPlus)).setOnTouchListener((View.OnTouchListener)(new RepeatTouchListener(500L, 50L, (View.OnClickListener)(new View.OnClickListener() {
            public final void onClick(View it) {
                TextView plusView = (TextView)ToneActivity.this.findCachedView(ViewIds.textViewPlus);
                ToneActivity.this.plusBig(plusView);
            }
        }))));
        ((TextView)this.findCachedView(ViewIds.textViewMinus)).setOnTouchListener((View.OnTouchListener)(new RepeatTouchListener(500L, 50L, (View.OnClickListener)(new View.OnClickListener() {
            public final void onClick(View it) {
                TextView minusView = (TextView)ToneActivity.this.findCachedView(ViewIds.textViewMinus);
                ToneActivity.this.minusBig(minusView);
            }
        }))));
        // Presets are loaded last, after the layout and the other controls are set up.
        this.loadPresets();
    }

    protected void onDestroy() {
        super.onDestroy();

        try {
            // Drops pending pushes and test polls so none runs after destruction; the tone is then
            // stopped unless finishWithResult handed playback to the caller.
            this.testHandler.removeCallbacksAndMessages((Object)null);
            this.updateHandler.removeCallbacksAndMessages((Object)null);
            this.testHandler.removeCallbacks(this.testRunnable);
        } catch (Exception e) {
        }

        if (!this.resultSet) {
            ToneEngine.player.stop();
        }

    }

    /**
     * Fine step up by 0.1, capped at AudioLimits.getMaxFrequency().
     */
    public final void plusSmall(View v) {
        frequency += 0.1F;
        if (frequency > AudioLimits.getMaxFrequency()) {
            frequency = AudioLimits.getMaxFrequency();
        }

        this.setFrequency(frequency);
        this.scheduleUpdate();
    }

    /**
     * Note mode moves one table step up, stopping at the last entry; otherwise the value rises by
     * 1, capped at the maximum frequency.
     */
    public final void plusBig(View v) {
        if (NoteManager.instance.isEnabled()) {
            frequency = this.stepToFrequency(this.frequencyToStep(frequency) + 1);
        } else {
            frequency += 1.0F;
            if (frequency > AudioLimits.getMaxFrequency()) {
                frequency = AudioLimits.getMaxFrequency();
            }
        }

        this.setFrequency(frequency);
        this.scheduleUpdate();
    }

    /**
     * Stops test polling, then either schedules a push of the current frequency to the running
     * tone or starts a fresh one, and finishes with action 1 so playback continues after the
     * activity closes.
     */
    public final void startPlay(View v) {
        this.testHandler.removeCallbacksAndMessages((Object)null);
        if (ToneEngine.player.isPlaying()) {
            this.scheduleUpdate();
        } else {
            ToneEngine.player.stop();
            ToneEngine.player.play(frequency);
        }

        this.finishWithResult(1);
    }

    /**
     * Uses the preset button's label as the frequency; text that is not a whole number is ignored.
     */
    public final void toneTmpl(View v) {
        if (v instanceof Button) {
            Integer newFrequency = StringsKt.toIntOrNull(((Button)v).getText().toString());
            if (newFrequency != null) {
                this.setFrequency((float)newFrequency.intValue());
                this.scheduleUpdate();
            }
        }

    }

    /**
     * Toggles a test tone: if playing, stops it and shows Test; otherwise starts it at the current
     * frequency, shows Pause and posts testRunnable after 3000 ms to track when playback ends. Any
     * earlier poll is cancelled first.
     */
    public final void testPlay(View v) {
        try {
            this.testHandler.removeCallbacksAndMessages((Object)null);
            this.testHandler.removeCallbacks(this.testRunnable);
        } catch (Exception e) {
        }

        if (ToneEngine.player.isPlaying()) {
            ToneEngine.player.stop();
            Button button = (Button)this.findCachedView(ViewIds.buttonTest);
            button.setText((CharSequence)"Test");
        } else {
            ToneEngine.player.play(frequency);
            Button button = (Button)this.findCachedView(ViewIds.buttonTest);
            button.setText((CharSequence)"Pause");
            this.testHandler.postDelayed(this.testRunnable, 3000L);
        }

    }

    /**
     * Instantiated once as companion; getFrequency reads the shared static field without needing
     * an activity instance.
     */
    public static final class Companion {
        public final float getFrequency() {
            return ToneActivity.frequency;
        }

        private Companion() {
        }
    }
}
