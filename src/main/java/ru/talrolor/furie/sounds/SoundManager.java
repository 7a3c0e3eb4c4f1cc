/*
 * Plays one raw sound resource a set number of times in a row by chaining MediaPlayer instances.
 * The sound id, repeat count, start time and callback sit in static fields, while the singleton
 * holds the current and next players. playSound resets everything, builds the first player, chains
 * a second one when more than one repetition is due, starts it and fires the callback. The shared
 * TrackCompletionListener then advances the chain on each completion. stopAll releases both
 * players and zeroes the state, and estimateDuration gives the expected total length, which the
 * listener uses to cut playback off.
 */
package ru.talrolor.furie.sounds;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import ru.talrolor.furie.MyApp;
import ru.talrolor.furie.microphones.AudioSettingsActivity;
import ru.evvotec.spectrum.R;

public final class SoundManager {
    /**
     * Number of repetitions still to play.
     */
    private static int repeatsLeft;
    /**
     * Raw resource id of the sound being played; 0 means none, and createPlayer builds nothing
     * while it is 0 or below.
     */
    private static int currentSoundId;
    private static int playState;
    /**
     * Player now sounding; kept on the singleton, not statically, and replaced by the next player
     * as each repetition completes.
     */
    private MediaPlayer currentPlayer;
    /**
     * Wall-clock milliseconds at which playSound began; 0 after stopAll.
     */
    private static long currentStartTime;
    /**
     * Callback from the last playSound call; stopAll leaves it set.
     */
    private static PlaybackCallback currentCallback;
    public static final SoundPlayer player = new SoundPlayer();
    private static final SoundManager instance = new SoundManager();
    /**
     * One listener shared by every player that createPlayer builds.
     */
    private static final MediaPlayer.OnCompletionListener completionListener = new TrackCompletionListener();
    /**
     * Player chained to start after the current one; createPlayer overwrites it on every call.
     */
    private MediaPlayer nextPlayer;

    public static final PlaybackCallback getCurrentCallback() {
        return currentCallback;
    }

    public static final void setRepeatsLeft(int repeats) {
        repeatsLeft = repeats;
    }

    public static final void setCurrentStartTime(long j) {
        currentStartTime = j;
    }

    public static final void setCurrentCallback(PlaybackCallback playbackCallback) {
        currentCallback = playbackCallback;
    }

    public static final int getRepeatsLeft() {
        return repeatsLeft;
    }

    public static final void setCurrentSoundId(int i) {
        currentSoundId = i;
    }

    public static final SoundManager getInstance() {
        return instance;
    }

    public static final void setPlayState(int i) {
        playState = i;
    }

    public static final MediaPlayer.OnCompletionListener getCompletionListener() {
        return completionListener;
    }

    public static final int getCurrentSoundId() {
        return currentSoundId;
    }

    public static final long getCurrentStartTime() {
        return currentStartTime;
    }

    public interface PlaybackCallback {
        void onStarted();
    }

    public static final class SoundPlayer {
        private SoundPlayer() {
        }

        public final void resetState() {
            stopAll();
            setCurrentStartTime(0L);
        }

        public final void idle() {
        }

        /**
         * stopAll must run first because it zeroes the sound id, repeats and start time set on the
         * following lines, and the sound id must be set before createPlayer, which reads it.
         */
        public final void playSound(int soundId, PlaybackCallback playbackCallback) {
            stopAll();
            setCurrentCallback(playbackCallback);
            setCurrentSoundId(soundId);
            // For example, sound_illuzion gives 3 repetitions and sound_20_20k gives 1.
            setRepeatsLeft(repeatsForSound(getCurrentSoundId()));
            setCurrentStartTime(System.currentTimeMillis());
            // createPlayer also records the new player as next, so current and next are the same
            // object until a second createPlayer call replaces next.
            getInstance().setCurrentPlayer(createPlayer());
            MediaPlayer currentPlayer = getInstance().getCurrentPlayer();
            if(currentPlayer != null) {
                // A second player is chained only when at least two repetitions are due and the
                // API level is above 16; the completion listener chains any further ones.
                if(SoundManager.player.getRepeatsLeft() > 1 && Build.VERSION.SDK_INT > 16) {
                    currentPlayer.setNextMediaPlayer(SoundManager.player.createPlayer());
                }
                currentPlayer.start();
                playbackCallback = SoundManager.player.getCurrentCallback();
                if(playbackCallback != null) {
                    // Called synchronously on the calling thread right after start; no callback is
                    // made when no player could be built.
                    playbackCallback.onStarted();
                }
            }
        }

        public final boolean isPlaying() {
            MediaPlayer currentPlayer = SoundManager.getInstance().getCurrentPlayer();
            return currentPlayer != null ? currentPlayer.isPlaying() : false;
        }

        /**
         * Safe to call repeatedly; every stop and release error is swallowed and all state ends at
         * zero or null. The chained next player is released with the current one.
         */
        public final void stopAll() {
            MediaPlayer currentPlayer = SoundManager.getInstance().getCurrentPlayer();
            if(currentPlayer != null && SoundManager.player.getCurrentSoundId() > 0) {
                try {
                    currentPlayer.stop();
                } catch(Exception e) {
                }
                try {
                    currentPlayer.release();
                } catch(Exception e) {
                }
            }
            try {
                currentPlayer = SoundManager.getInstance().getCurrentPlayer();
                if(currentPlayer != null) {
                    currentPlayer.stop();
                }
            } catch(Exception e) {
            }
            try {
                currentPlayer = SoundManager.getInstance().getCurrentPlayer();
                if(currentPlayer != null) {
                    currentPlayer.release();
                }
            } catch(Exception e) {
            }
            // The player chained behind the current one is released too, so it never starts.
            try {
                currentPlayer = SoundManager.getInstance().getNextPlayer();
                if(currentPlayer != null) {
                    currentPlayer.release();
                }
            } catch(Exception e) {
            }
            // With both references cleared, isPlaying reports false and a later stopAll finds no
            // players to stop.
            SoundManager.getInstance().setNextPlayer(null);
            SoundManager.getInstance().setCurrentPlayer(null);
            setCurrentSoundId(0);
            setRepeatsLeft(0);
            setPlayState(0);
            setCurrentStartTime(0L);
        }

        /**
         * Expected total play time in ms, from the full repeat count, not the repeats still left,
         * times a fixed track length: illuzion 3 × 15000 = 45000, sound_20_200 1 × 10000 = 10000,
         * any other sound 3 × 5000 = 15000. Returns 0 when no sound is set.
         */
        public final long estimateDuration() {
            int soundId = getCurrentSoundId();
            if(soundId == 0) {
                return 0L;
            }
            long repeats;
            long trackLength;
            if(soundId == R.raw.sound_illuzion) {
                repeats = repeatsForSound(getCurrentSoundId());
                trackLength = 15000L;
            } else if(soundId == R.raw.sound_20_200) {
                repeats = repeatsForSound(getCurrentSoundId());
                trackLength = 10000L;
            } else if(soundId == R.raw.sound_20_20k) {
                repeats = repeatsForSound(getCurrentSoundId());
                trackLength = 20000L;
            } else {
                repeats = repeatsForSound(getCurrentSoundId());
                trackLength = 5000L;
            }
            return repeats * trackLength;
        }

        /**
         * Returns 0 for no sound, 1 for sound_20_200 and sound_20_20k, and 3 for illuzion and
         * every other id.
         */
        public final int repeatsForSound(int i) {
            if(i == 0) {
                return 0;
            }
            if(i == R.raw.sound_illuzion) {
                return 3;
            }
            if(i == R.raw.sound_20_200 || i == R.raw.sound_20_20k) {
                return 1;
            }
            return 3;
        }

        /**
         * Builds a player for the current sound, or returns null when no sound is set or
         * MediaPlayer.create fails. Either way the result is stored as the next player, so a null
         * also clears the chain.
         */
        public final MediaPlayer createPlayer() {
            if(getCurrentSoundId() <= 0) {
                return null;
            }
            MediaPlayer create = MediaPlayer.create(MyApp.companion.getContext(), getCurrentSoundId());
            if(create != null) {
                create.setLooping(false);
            }
            if(create != null) {
                // Audio attributes need API 21; older versions get the music stream type instead.
                if(Build.VERSION.SDK_INT >= 21) {
                    create.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                } else {
                    create.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                if(Build.VERSION.SDK_INT >= 28) {
                    // Available from API 28; routes output to the device held by
                    // AudioSettingsActivity.
                    create.setPreferredDevice(AudioSettingsActivity.Companion.getSelectedOutputDevice());
                }
                create.setLooping(false);
                // Each player reports completion to the shared listener, which lowers the repeat
                // count and moves on to the next player.
                create.setOnCompletionListener(SoundManager.player.getCompletionListener());
                create.setVolume(1.0f, 1.0f);
            }
            SoundManager.getInstance().setNextPlayer(create);
            return create;
        }

        /**
         * These accessors only forward to SoundManager's static fields and singleton.
         */
        public final void setRepeatsLeft(int repeats) {
            SoundManager.setRepeatsLeft(repeats);
        }

        public final int getRepeatsLeft() {
            return SoundManager.getRepeatsLeft();
        }

        public final void setCurrentSoundId(int i) {
            SoundManager.setCurrentSoundId(i);
        }

        public final int getCurrentSoundId() {
            return SoundManager.getCurrentSoundId();
        }

        public final void setPlayState(int i) {
            SoundManager.setPlayState(i);
        }

        public final void setCurrentStartTime(long j) {
            SoundManager.setCurrentStartTime(j);
        }

        public final long getCurrentStartTime() {
            return SoundManager.getCurrentStartTime();
        }

        public final void setCurrentCallback(PlaybackCallback playbackCallback) {
            SoundManager.setCurrentCallback(playbackCallback);
        }

        public final PlaybackCallback getCurrentCallback() {
            return SoundManager.getCurrentCallback();
        }

        public final SoundManager getInstance() {
            return SoundManager.getInstance();
        }

        public final MediaPlayer.OnCompletionListener getCompletionListener() {
            return SoundManager.getCompletionListener();
        }
    }

    public final MediaPlayer getCurrentPlayer() {
        return this.currentPlayer;
    }

    public final void setCurrentPlayer(MediaPlayer mediaPlayer) {
        this.currentPlayer = mediaPlayer;
    }

    public final void setNextPlayer(MediaPlayer mediaPlayer) {
        this.nextPlayer = mediaPlayer;
    }

    public final MediaPlayer getNextPlayer() {
        return this.nextPlayer;
    }
}
