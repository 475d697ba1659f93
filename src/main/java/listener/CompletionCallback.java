package listener;

/**
 * Told when a clip that AudioPlayer plays has finished.
 */
public interface CompletionCallback {
    void onComplete();
}
