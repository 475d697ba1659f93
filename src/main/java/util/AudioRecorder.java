/*
 * Keeps one MediaRecorder, shared through getInstance, and reports through the RecordCallback of
 * the current recording. startRecording first ends any running recording, so the previous callback
 * gets its onComplete before the new one is stored. A failure while configuring or starting
 * releases the recorder and completes the new callback at once.
 */
package util;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;

import listener.RecordCallback;

/**
 * Records the microphone into a file, one recording at a time.
 */
public class AudioRecorder {
    private static AudioRecorder instance;
    private MediaRecorder recorder;
    private RecordCallback callback;

    public static synchronized AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    public void startRecording(Context context, File file, RecordCallback callback) {
        stopRecording();
        this.callback = callback;
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getPath());
            recorder.prepare();
            recorder.start();
            callback.onStatusChanged("Recording...");
        } catch (Exception e) {
            // Releasing and nulling here makes a later stopRecording return early instead of
            // stopping a recorder that never started.
            recorder.release();
            recorder = null;
            callback.onStatusChanged("Recording failed");
            callback.onComplete();
        }
    }

    /**
     * Ends the recording, if one runs, and tells its callback.
     */
    public void stopRecording() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
            callback.onStatusChanged("Recorded");
        } catch (RuntimeException e) {
            // stop() throws when nothing was captured; the file is then unusable
            callback.onStatusChanged("Recording failed");
        }
        // This runs whether or not stop threw, so the microphone is freed and the next
        // startRecording starts from a null recorder.
        recorder.release();
        recorder = null;
        callback.onComplete();
    }
}
