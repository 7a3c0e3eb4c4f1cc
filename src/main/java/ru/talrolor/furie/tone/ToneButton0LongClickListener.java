/*
 * Long-press handler that passes the cached toneBtn0 view to assignPresetFromCurrent and returns
 * its result as the consumed flag, ignoring the view it was given.
 */
package ru.talrolor.furie.tone;

import android.view.View;
import android.widget.Button;

import ru.talrolor.furie.ResourceIds;

final class ToneButton0LongClickListener implements View.OnLongClickListener {
    final ToneActivity activity;

    ToneButton0LongClickListener(ToneActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View it) {
        return this.activity.assignPresetFromCurrent((Button)activity.findCachedView(ResourceIds.toneBtn0));
    }
}
