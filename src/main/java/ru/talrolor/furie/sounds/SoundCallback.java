/*
 * Passes the playback-start notification to the owning activity's UI thread by posting a
 * SoundSwitchTask there.
 */
package ru.talrolor.furie.sounds;

public final class SoundCallback implements SoundManager.PlaybackCallback {
    final SoundStartTask task;

    @Override
    public void onStarted() {
        // onStarted runs on whatever thread called playSound, so the UI work is posted rather than
        // run here.
        this.task.owner.activity.runOnUiThread(new SoundSwitchTask(this));
    }

    SoundCallback(SoundStartTask soundStartTask) {
        this.task = soundStartTask;
    }
}
