/*
 * Lets the user pick a notes set from a spinner and applies it immediately. onCreate picks the
 * background and the spinner item layout from the dark-mode preference. It then selects the
 * position saved under "notesIndex", or the active_notes default, and attaches the listener. A new
 * choice goes to NoteManager.state.applyNote and is saved back to preferences, and then the screen
 * closes.
 */
package ru.evvotec.spectrum.lang;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.HashMap;

import ru.evvotec.spectrum.BaseActivity;
import ru.evvotec.spectrum.R;
import ru.evvotec.spectrum.ViewIds;
import ru.evvotec.spectrum.notes.NoteManager;

public final class LangActivity extends BaseActivity {
    private HashMap<Integer, View> viewCache;

    /**
     * The stored position, read in onCreate and -1 until then. The listener compares against it to
     * tell a new choice from the current one.
     */
    private int selectedIndex = -1;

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

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final void closeIt(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lang);

        ArrayAdapter<CharSequence> adapter;
        if (prefs.isDark()) {
            ((LinearLayout) findCachedViewById(ViewIds.langLayout)).setBackgroundColor((int) 4293848814L);
            // In dark mode the item and dropdown layouts both use the white variant. Otherwise
            // both use the black variant.
            adapter = ArrayAdapter.createFromResource(
                this, R.array.notes_items,
                R.layout.spinner_dropdown_white
            );
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_white);
        } else {
            ((LinearLayout) findCachedViewById(ViewIds.langLayout)).setBackgroundColor((int) 4280427042L);
            adapter = ArrayAdapter.createFromResource(
                this, R.array.notes_items,
                R.layout.spinner_dropdown_black
            );
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_black);
        }

        ((Spinner) findCachedViewById(ViewIds.spinner)).setAdapter(adapter);

        selectedIndex = prefs.getPreferences().getInt("notesIndex", getResources().getInteger(R.integer.active_notes));
        ((Spinner) findCachedViewById(ViewIds.spinner)).setSelection(selectedIndex);

        // Spinner click listener
        ((Spinner) findCachedViewById(ViewIds.spinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                AdapterView<?> parent,
                View view,
                int position,
                long id
            ) {
                int index = ((Spinner) findCachedViewById(ViewIds.spinner)).getSelectedItemPosition();
                // Picking the position already in use does nothing and keeps the screen open. This
                // includes the event for the initial selection.
                if (index == getSelectedIndex()) {
                    return;
                }
                String[] notesStr = getResources().getStringArray(R.array.notes_items);
                String[] notesDies = getResources().getStringArray(R.array.notes_dies);
                // The two arrays are matched by position. If the index is past notes_items or the
                // lengths differ, nothing is applied or saved and the screen just closes.
                if (index < notesStr.length && notesStr.length == notesDies.length) {
                    // For example, choosing position 3 applies entry 3 of both notes_items and
                    // notes_dies with the flag false, then saves 3. The flag is true only for
                    // positions 5 and 6.
                    NoteManager.state.applyNote(
                        notesStr[index], notesDies[index],
                        index == 5 || index == 6
                    );

                    //  Apply to preferenes.
                    SharedPreferences.Editor editor = prefs.getPreferences().edit();
                    editor.putInt("notesIndex", index);
                    editor.apply();
                }
                finish();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }
}
