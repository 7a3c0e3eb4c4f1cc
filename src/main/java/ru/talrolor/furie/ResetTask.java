/*
 * Runnable that turns spectrum smoothing on, then refreshes the activity through updateStatus.
 */
package ru.talrolor.furie;

import ru.talrolor.furie.peak.Spectrum;

final class ResetTask implements Runnable {
    final MainActivity activity;

    ResetTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Spectrum.enableSmoothing();
        MainActivity.updateStatus(activity);
    }
}
