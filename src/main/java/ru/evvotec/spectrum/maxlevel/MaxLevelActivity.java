/*
 * Edits the shared maximum level in MainActivity.companion with a 0 to 100 seek bar. onCreate
 * tints the bar with the theme's accent colour, shows the current value and attaches the listener.
 * The listener writes each user move straight into the companion and refreshes the label.
 * closeWithApplyValue keeps the value as it stands, while useAutoLevels first resets it to 0.
 * onStop saves whatever is current under "fixedMax".
 */
package ru.evvotec.spectrum.maxlevel;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;

import ru.evvotec.spectrum.BaseActivity;
import ru.evvotec.spectrum.MainActivity;
import ru.evvotec.spectrum.R;
import ru.evvotec.spectrum.ViewIds;

public final class MaxLevelActivity extends BaseActivity {
    private HashMap<Integer, View> viewCache;

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
            // Programmatic moves, such as setProgress in onCreate, are ignored, so only the user's
            // drags change the stored level.
            if (!fromUser) {
                return;
            }
            MainActivity.Companion companion = MainActivity.companion;
            companion.setMaxLevel(progress);
            if (companion.getMaxLevel() > 100) {
                companion.setMaxLevel(100);
            }
            if (companion.getMaxLevel() < 0) {
                companion.setMaxLevel(0);
            }
            // Any level below 1 means automatic and shows "Auto". For example, progress 40 shows
            // "Max 40%".
            if (companion.getMaxLevel() < 1) {
                ((TextView) findCachedViewById(ViewIds.textViewMaxLevels)).setText("Auto");
            } else {
                ((TextView) findCachedViewById(ViewIds.textViewMaxLevels)).setText("Max " + companion.getMaxLevel() + "%");
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seek) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seek) {
        }
    };

    /**
     * Caches view lookups by id and creates the map on the first call. An id whose lookup returned
     * null is searched again next time.
     */
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    /**
     * Only finishes the screen. The listener has already applied the value, and onStop saves it.
     */
    public final void closeWithApplyValue(View view) { finish(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maxlevel);
        // The result is always cancelled. Changes are passed on through the companion and
        // preferences, not through the result.
        setResult(RESULT_CANCELED, null);

        MainActivity.Companion companion = MainActivity.companion;
        SeekBar seekBarMaxLevels = (SeekBar) findCachedViewById(ViewIds.seekBarMaxLevels);
        seekBarMaxLevels.getProgressDrawable()
            .setColorFilter(companion.currentTheme().accentColor(), PorterDuff.Mode.SRC_IN);
        // setThumbTintList needs API 21. The same accent colour is used for the pressed, focused
        // and enabled states.
        if (Build.VERSION.SDK_INT >= 21) {
            seekBarMaxLevels.setThumbTintList(new ColorStateList(
                new int[][]{
                    {android.R.attr.state_pressed},
                    {android.R.attr.state_focused},
                    {android.R.attr.state_enabled}
                },
                new int[]{
                    companion.currentTheme().accentColor(),
                    companion.currentTheme().accentColor(), companion.currentTheme().accentColor()
                }
            ));
        }

        // Only the copy given to the bar is clamped to its range. The companion's value is left
        // unchanged here.
        int value = companion.getMaxLevel();
        if (value < 0) {
            value = 0;
        }
        if (value > 100) {
            value = 100;
        }
        seekBarMaxLevels.setMax(100);
        // setMin exists only from API 26. Without it the bar's minimum defaults to 0.
        if (Build.VERSION.SDK_INT >= 26) {
            seekBarMaxLevels.setMin(0);
        }
        seekBarMaxLevels.setProgress(value);
        seekBarMaxLevels.setOnSeekBarChangeListener(seekListener);

        if (prefs.isDark()) {
            ((LinearLayout) findCachedViewById(ViewIds.maxLevelLayout)).setBackgroundColor((int) 4293848814L);
        } else {
            ((LinearLayout) findCachedViewById(ViewIds.maxLevelLayout)).setBackgroundColor((int) 4280427042L);
        }

        if (companion.getMaxLevel() < 1) {
            ((TextView) findCachedViewById(ViewIds.textViewMaxLevels)).setText("Auto");
        } else {
            ((TextView) findCachedViewById(ViewIds.textViewMaxLevels)).setText("Max " + companion.getMaxLevel() + "%");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This runs whenever the screen stops, so the level is saved however the screen is left,
        // including the 0 set by useAutoLevels.
        SharedPreferences.Editor editor = prefs.getPreferences().edit();
        editor.putInt("fixedMax", MainActivity.companion.getMaxLevel());
        editor.apply();
    }

    public final void useAutoLevels(View view) {
        MainActivity.companion.setMaxLevel(0);
        finish();
    }
}
