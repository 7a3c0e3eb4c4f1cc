package ru.talrolor.furie.sounds;

import android.media.MediaPlayer;
import android.os.Build;

/**
 * Shared completion listener for every player created by createPlayer; it drives the repetition
 * countdown.
 */
public final class TrackCompletionListener implements MediaPlayer.OnCompletionListener {
    TrackCompletionListener() {
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // One repetition finished: release it and switch to the prepared next player
        SoundManager.player.setRepeatsLeft(SoundManager.player.getRepeatsLeft() - 1);
        try {
            MediaPlayer currentPlayer = SoundManager.getInstance().getCurrentPlayer();
            if(currentPlayer != null) {
                currentPlayer.stop();
            }
        } catch(Exception e) {
        }
        try {
            MediaPlayer currentPlayer = SoundManager.getInstance().getCurrentPlayer();
            if(currentPlayer != null) {
                currentPlayer.release();
            }
        } catch(Exception e) {
        }
        // If the total expected time has already passed, playback is stopped regardless of
        // repetitions left.
        if(SoundManager.player.getCurrentStartTime() + SoundManager.player.estimateDuration() < System.currentTimeMillis()) {
            SoundManager.player.stopAll();
        }
        // With repetitions left, the chained next player, which the platform starts on its own,
        // becomes current, and another one is chained behind it while it is not the last.
        if(SoundManager.player.getRepeatsLeft() > 0) {
            SoundManager.getInstance().setCurrentPlayer(SoundManager.getInstance().getNextPlayer());
            // setNextMediaPlayer requires API 16 or higher, and this check only takes it from 17
            // onward.
            if(SoundManager.player.getRepeatsLeft() > 1 && Build.VERSION.SDK_INT > 16) {
                mediaPlayer = SoundManager.getInstance().getCurrentPlayer();
                if(mediaPlayer != null) {
                    mediaPlayer.setNextMediaPlayer(SoundManager.player.createPlayer());
                }
            }
            return;
        }
        SoundManager.player.setRepeatsLeft(0);
        SoundManager.player.stopAll();
    }
}
