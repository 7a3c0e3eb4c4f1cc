/*
 * Runnable singleton that restarts the shared tone generator at the activity's current frequency.
 */
package ru.talrolor.furie.tone;

final class FrequencyApplier implements Runnable {

    public static final FrequencyApplier instance = new FrequencyApplier();

    @Override
    public final void run() {
        ToneEngine.generator.restartTone(ToneActivity.accessor.getCurrentHz());
    }

}
