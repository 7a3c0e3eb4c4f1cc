/*
 * Runnable singleton that runs the generator's blocking play loop; generateTone starts it on a new
 * thread.
 */
package ru.talrolor.furie.tone;

final class PlaybackStarter implements Runnable {

    public static final PlaybackStarter instance = new PlaybackStarter();

    @Override
    public final void run() {
        ToneEngine.generator.play();
    }
}
