/*
 * Runs on the UI thread once playback has started and closes the noise screen with an action
 * chosen from the sound that was played. The sound and spectrum resource arrays are read at the
 * same index, so their entries must line up.
 */
package ru.talrolor.furie.sounds;

import ru.talrolor.furie.calibration.Calibration;
import ru.evvotec.spectrum.R;

final class SoundSwitchTask implements Runnable {
    final SoundCallback owner;

    SoundSwitchTask(SoundCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        NoiseActivity activity;
        int action;
        // sound_illuzion marks calibration not ready and gives action 2; sound_20_200 loads its
        // spectrum and gives 3; any other sound loads its spectrum and gives 1.
        if(NoiseActivity.Companion.getSoundResIds()[this.owner.task.soundIndex] == R.raw.sound_illuzion) {
            Calibration.companion.getInstance().setReady(false);
            activity = this.owner.task.owner.activity;
            action = 2;
        } else if(NoiseActivity.Companion.getSoundResIds()[this.owner.task.soundIndex] == R.raw.sound_20_200) {
            Calibration.companion.getInstance().load(NoiseActivity.Companion.getSpectrumResIds()[this.owner.task.soundIndex]);
            activity = this.owner.task.owner.activity;
            action = 3;
        } else {
            Calibration.companion.getInstance().load(NoiseActivity.Companion.getSpectrumResIds()[this.owner.task.soundIndex]);
            activity = this.owner.task.owner.activity;
            action = 1;
        }
        activity.finishWithAction(action);
    }
}
