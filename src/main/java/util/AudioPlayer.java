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
    private CompletionCallback callback;

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    /**
     * Stops what is playing and plays the audio bytes; the callback, if any, hears once when it
     * ends, whether it runs out or is stopped.
     */
    public void play(byte[] audio, Activity activity, final CompletionCallback callback) throws IOException {
        stop();
        File file = new File(activity.getCacheDir(), "clip");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(audio);
        }
        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        this.callback = callback;
        mediaPlayer.setDataSource(file.getPath());
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (player == mediaPlayer) {
                    stop();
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
            CompletionCallback stopped = callback;
            callback = null;
            if (stopped != null) {
                stopped.onComplete();
            }
        }
    }
}
