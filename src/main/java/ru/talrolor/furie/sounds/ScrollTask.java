/*
 * Scrolls the activity's scroller ScrollView to the vertical position stored on NoiseActivity's
 * companion, with x fixed at 0, each time it runs.
 */
package ru.talrolor.furie.sounds;

import android.widget.ScrollView;

import ru.talrolor.furie.ResourceIds;

final class ScrollTask implements Runnable {
    final NoiseActivity activity;

    @Override
    public final void run() {
        ((ScrollView) this.activity.findViewById(ResourceIds.scroller)).scrollTo(0, NoiseActivity.Companion.getScrollPosition());
    }

    ScrollTask(NoiseActivity noiseActivity) {
        this.activity = noiseActivity;
    }
}
