/*
 * Builds a context whose resources use the language chosen in the default preferences.
 */
package util;

import android.content.Context;
import android.content.res.Configuration;

import androidx.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper {

    /**
     * The base context in the locale of the language_preference setting.
     */
    public static Context wrap(Context base) {
        String language = PreferenceManager.getDefaultSharedPreferences(base).getString("language_preference", "en");
        // Copying the current configuration keeps every other setting and changes only the locale;
        // an unset preference gives English.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return base.createConfigurationContext(configuration);
    }
}
