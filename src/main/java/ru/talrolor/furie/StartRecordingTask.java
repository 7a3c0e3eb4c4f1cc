/*
 * Runnable that stops the activity's audio, clears analyzer peaks and starts recording on the
 * shared record store, in that order, then refreshes the status.
 */
package ru.talrolor.furie;

import ru.talrolor.furie.idle.SpectrumState;
import ru.talrolor.furie.rec.StoreRecord;

final class StartRecordingTask implements Runnable {
    final MainActivity activity;

    StartRecordingTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity.getAudio(activity).stop();
        SpectrumState.analyzer.resetPeaks();
        StoreRecord.Companion.getInstance().startRecording();
        MainActivity.updateStatus(activity);
    }
}
