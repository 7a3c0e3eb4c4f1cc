/*
 * Starts the activity's audio object, updates the status, sets raw data set visibility and peak
 * hold from the audio state, then stops audio and clears peaks.
 */
package ru.talrolor.furie;

import ru.talrolor.furie.idle.SpectrumState;
import ru.talrolor.furie.rec.StoreRecord;

final class RefreshStateTask implements Runnable {
    final MainActivity activity;

    RefreshStateTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity.getAudio(activity).start();
        MainActivity.updateStatus(activity);
        // Shown when audio has queued items or is active, or the shared record store is ready.
        MainActivity.getRawDataSet().setVisible(MainActivity.getAudio(activity).getQueued() > 0 || MainActivity.getAudio(activity).isActive() || StoreRecord.Companion.getInstance().getReady());
        SpectrumState.analyzer.setPeakHold(MainActivity.getAudio(activity).isActive());
        // An enabled analyzer forces the set visible whatever the audio state was.
        if (SpectrumState.analyzer.isEnabled()) {
            MainActivity.getRawDataSet().setVisible(true);
        }
        MainActivity.getAudio(activity).stop();
        SpectrumState.analyzer.resetPeaks();
    }
}
