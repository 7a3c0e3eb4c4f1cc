/*
 * Reacts to a spinner pick that differs from the stored index. It applies the matching pair of
 * strings from two parallel resource arrays to the shared analyzer, saves the index under the key
 * LangActivity reads, and closes the screen.
 */
package ru.talrolor.furie.lang;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import ru.talrolor.furie.BaseActivity;
import ru.talrolor.furie.ResourceIds;
import ru.talrolor.furie.idle.SpectrumState;
import ru.evvotec.spectrum.R;

public final class NotesSelectListener implements AdapterView.OnItemSelectedListener {
   final LangActivity activity;

   NotesSelectListener(LangActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      Spinner spinner = (Spinner)this.activity.findCachedView(ResourceIds.spinner);
      // The position is reread from the spinner rather than taken from the callback argument.
      position = spinner.getSelectedItemPosition();
      // the already active entry neither changes anything nor closes the screen
      if(position != this.activity.getSelectedIndex()) {
         String[] notesStr = this.activity.getResources().getStringArray(R.array.notes_items);
         String[] notesDies = this.activity.getResources().getStringArray(R.array.notes_dies);
         // Guards against an index past the array and against arrays of different length. For
         // example, picking 2 from two equal arrays passes notesStr[2] and notesDies[2] with
         // false; only positions 5 and 6 pass true.
         if(position < notesStr.length && notesStr.length == notesDies.length) {
            SpectrumState.analyzer.setNoteNames(notesStr[position], notesDies[position], position == 5 || position == 6);
            SharedPreferences.Editor editor = BaseActivity.sharedPreference.edit();
            editor.putInt("notesIndex", position);
            editor.apply();
         }

         // The screen closes even when the guard fails, and nothing is saved then.
         this.activity.finish();
      }
   }

   @Override
   public void onNothingSelected(AdapterView<?> parent) {
   }
}
