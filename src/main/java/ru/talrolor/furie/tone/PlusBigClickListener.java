/*
 * Click handler that calls the activity's plusBig with the cached textViewPB view and ignores the
 * view that was clicked.
 */
package ru.talrolor.furie.tone;

import android.view.View;
import android.widget.TextView;

import ru.talrolor.furie.ResourceIds;

final class PlusBigClickListener implements View.OnClickListener {
    final ToneActivity activity;

    PlusBigClickListener(ToneActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        this.activity.plusBig((TextView)activity.findCachedView(ResourceIds.textViewPB));
    }
}
