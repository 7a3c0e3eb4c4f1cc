/*
 * Starts the sound at soundIndex in NoiseActivity's resource list through the shared player, with
 * a callback that leads back to this task.
 */
package ru.talrolor.furie.sounds;

final class SoundStartTask implements Runnable {
    final int soundIndex;
    final NoiseClickListener owner;

    @Override
    public final void run() {
        SoundManager.player.playSound(NoiseActivity.Companion.getSoundResIds()[this.soundIndex], new SoundCallback(this));
    }

    SoundStartTask(int soundIndex, NoiseClickListener owner) {
        this.soundIndex = soundIndex;
        this.owner = owner;
    }
}
