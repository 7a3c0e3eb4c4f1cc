/*
 * Click handler that calls the activity's minusBig with the cached textViewMB view and ignores the
 * view that was clicked.
 */
package ru.talrolor.furie.tone;

import android.view.View;
import android.widget.TextView;

import ru.talrolor.furie.ResourceIds;

final class MinusBigClickListener implements View.OnClickListener {

    final ToneActivity activity;

    MinusBigClickListener(ToneActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        activity.minusBig((TextView)activity.findCachedView(ResourceIds.textViewMB));
    }
}
