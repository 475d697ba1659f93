package util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.UUID;

import listener.CompletionCallback;

public class AppUtils {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes the Vietnamese diacritics off, so "cảm ơn" becomes "cam on" (the vi_unaccent column).
     */
    public static String removeAccents(String text) {
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "").replace('đ', 'd').replace('Đ', 'D');
    }

    /**
     * The purchased ad-free state, stored by the purchase flow. Without a purchase ads are shown.
     */
    public static boolean isAdFree(Context context) {
        return PreferenceUtils.getBoolean(context, "PREF_AD_FREE_PURCHASED", false);
    }

    public static File getRecordDirectory(Context context) {
        File directory = new File(context.getFilesDir(), "records");
        directory.mkdirs();
        return directory;
    }

    /**
     * One file name per phrase text, safe for any characters the text holds.
     */
    public static String getRecordFileName(String text) {
        return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)) + ".3gp";
    }

    /**
     * Plays the user's recording of the given phrase text.
     */
    public static void playRecording(String text, CompletionCallback callback, Activity activity) throws IOException {
        File file = new File(getRecordDirectory(activity), getRecordFileName(text));
        AudioPlayer.getInstance().play(Files.readAllBytes(file.toPath()), activity, callback);
    }
}
