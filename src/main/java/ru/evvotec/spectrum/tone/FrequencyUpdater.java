/*
 * Pushes the tone activity's current frequency to the shared tone player when run.
 */
package ru.evvotec.spectrum.tone;

final class FrequencyUpdater implements Runnable {
   public static final FrequencyUpdater instance = new FrequencyUpdater();

   public final void run() {
      ToneEngine.player.updateFrequency(ToneActivity.companion.getFrequency());
   }
}
