package com.jalbeza.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;

/**
 * The process's one player of the chapter's audio, with its repeat mode and playback speed.
 */
public class AudioPlayer {

    private static AudioPlayer instance;

    // 0 is off, 1 repeats the chapter.
    public int repeatMode;
    public MediaPlayer mediaPlayer;

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    /**
     * Applies the stored "audio_speed_key", such as "1.25X", to the player.
     */
    public void setAudioSpeed(Context context, MediaPlayer player) {
        String audioSpeed = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getString("audio_speed_key", "1X");
        float speed = Float.parseFloat(audioSpeed.substring(0, audioSpeed.indexOf('X')));
        player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }
}
