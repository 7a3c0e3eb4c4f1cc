/*
 * Lets the user pick an entry from a spinner whose items come from a string-array resource, styled
 * for the light or dark theme. The stored index is read from shared preferences and preselected
 * before the selection listener is attached. The listener then saves any different choice and
 * closes the screen.
 */
package ru.talrolor.furie.lang;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.HashMap;

import ru.talrolor.furie.BaseActivity;
import ru.talrolor.furie.ResourceIds;
import ru.evvotec.spectrum.R;

public final class LangActivity extends BaseActivity {
   private HashMap viewCache;
   /**
    * Stays -1 until onCreate loads the stored index; the listener compares each new selection
    * against it.
    */
   private int selectedIndex = -1;

   /**
    * Returns a view by id, looking it up once and reusing it; onCreate fetches the spinner through
    * it three times.
    */
   public View findCachedView(int id) {
      if(this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View)this.viewCache.get(id);
      if(view == null) {
         view = this.findViewById(id);
         this.viewCache.put(id, view);
      }

      return view;
   }

   public final void closeIt(View view) {
      this.finish();
   }

   public final int getSelectedIndex() {
      return this.selectedIndex;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_lang);
      int dropDownLayout;
      // light or dark background and drop-down style depending on the theme
      if(BaseActivity.Companion.getWhiteTheme()) {
         ((LinearLayout)this.findCachedView(ResourceIds.lang_seeker)).setBackgroundColor(0xFFEEEEEE);
         dropDownLayout = R.layout.spinner_dropdown_white;
      } else {
         ((LinearLayout)this.findCachedView(ResourceIds.lang_seeker)).setBackgroundColor(0xFF222222);
         dropDownLayout = R.layout.spinner_dropdown_black;
      }

      ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.notes_items, dropDownLayout);
      // The same layout serves both the closed spinner and its drop-down rows.
      adapter.setDropDownViewResource(dropDownLayout);
      ((Spinner)this.findCachedView(ResourceIds.spinner)).setAdapter(adapter);
      // The stored index, or the resource default on first run, is set before the listener is
      // attached. Spinner still reports this initial selection once laid out, and the listener
      // ignores it because it equals selectedIndex.
      this.selectedIndex = BaseActivity.sharedPreference.getInt("notesIndex", this.getResources().getInteger(R.integer.active_notes));
      ((Spinner)this.findCachedView(ResourceIds.spinner)).setSelection(this.selectedIndex);
      Spinner spinner = (Spinner)this.findCachedView(ResourceIds.spinner);
      spinner.setOnItemSelectedListener(new NotesSelectListener(this));
   }
}
