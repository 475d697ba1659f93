package listener;

/**
 * Told when a clip that AudioPlayer plays has finished or was stopped.
 */
public interface CompletionCallback {
    void onComplete();
}
