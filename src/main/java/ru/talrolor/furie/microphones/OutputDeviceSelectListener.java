/*
 * Forwards each spinner pick to the audio settings screen as the output index. onNothingSelected
 * does nothing, so the last index set stays.
 */
package ru.talrolor.furie.microphones;

import android.view.View;
import android.widget.AdapterView;

public final class OutputDeviceSelectListener implements AdapterView.OnItemSelectedListener {
   final AudioSettingsActivity activity;

   OutputDeviceSelectListener(AudioSettingsActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      this.activity.setOutputIndex(position);
   }

   @Override
   public void onNothingSelected(AdapterView<?> parent) {
   }
}
