package listener;

/**
 * Told by AudioRecorder about a recording: its status text while it runs, and its end.
 */
public interface RecordCallback {
    void onComplete();

    void onStatusChanged(String status);
}
