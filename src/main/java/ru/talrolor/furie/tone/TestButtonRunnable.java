/*
 * Polls the shared generator every 2000 ms while it plays, keeping the test button labelled
 * "Pause". Once isPlaying returns false, it sets "Test" and clears the activity's play handler,
 * which ends the polling. Because isPlaying releases the track after its deadline, this polling
 * can itself end playback.
 */
package ru.talrolor.furie.tone;

import android.widget.Button;

import ru.talrolor.furie.ResourceIds;

public final class TestButtonRunnable implements Runnable {

    final ToneActivity activity;

    TestButtonRunnable(ToneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (ToneEngine.generator.isPlaying()) {
            Button button = (Button) activity.findCachedView(ResourceIds.buttonTest);
            button.setText("Pause");
            ToneActivity.getPlayHandler(activity).postDelayed(this, 2000L);
        } else {
            Button button = (Button) activity.findCachedView(ResourceIds.buttonTest);
            button.setText("Test");
            try {
                ToneActivity.getPlayHandler(activity).removeCallbacksAndMessages(null);
                ToneActivity.getPlayHandler(activity).removeCallbacks(this);
            } catch (Exception e) {
                /* handled silently */
            }
        }
    }
}
