package util;

import android.app.Activity;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import listener.CompletionCallback;

/**
 * Plays one clip at a time on the music stream.
 */
public class AudioPlayer {
    private static AudioPlayer instance;
    private MediaPlayer player;

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    /**
     * Stops what is playing and plays the audio bytes; the callback, if any, hears when it ends.
     */
    public void play(byte[] audio, Activity activity, final CompletionCallback callback) throws IOException {
        stop();
        File file = new File(activity.getCacheDir(), "clip");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(audio);
        }
        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setDataSource(file.getPath());
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (player == mediaPlayer) {
                    stop();
                }
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
        mediaPlayer.prepare();
        mediaPlayer.start();
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
