package util;

import android.widget.ImageButton;

import com.bratedex.app.japhrases.R;

public class LanguageIcons {

    /**
     * Shows the flag of a translation language of R.array.lang_array.
     */
    public static void setIcon(ImageButton button, String languageCode) {
        button.setImageResource(languageCode.equals("vi") ? R.drawable.ic_flag_vn : R.drawable.ic_flag_en);
    }
}
