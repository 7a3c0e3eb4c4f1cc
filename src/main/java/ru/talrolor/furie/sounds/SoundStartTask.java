package ru.talrolor.furie.sounds;

/**
 * Starts the sound at soundIndex; the same index is later used to pick the calibration profile.
 */
final class SoundStartTask implements Runnable {
    final int soundIndex;
    final NoiseClickListener owner;

    @Override
    public final void run() {
        SoundManager.player.playSound(NoiseActivity.Companion.getSoundResIds()[this.soundIndex].intValue(), new SoundCallback(this));
    }

    SoundStartTask(int i, NoiseClickListener noiseClickListener) {
        this.soundIndex = i;
        this.owner = noiseClickListener;
    }
}
