package base;

import android.app.Activity;
import android.media.AudioManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.bratedex.app.japhrases.R;

import util.AppUtils;

/**
 * Common setup of the phrase screens.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The volume keys control the music stream, which the screens play their audio on.
     */
    protected void setupCommon() {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Shows the screen's ad view, where its layout has one, unless the user is ad-free.
     */
    protected void setupActivity(Activity activity) {
        View adView = activity.findViewById(R.id.adView);
        if (adView != null) {
            adView.setVisibility(AppUtils.isAdFree(activity) ? View.GONE : View.VISIBLE);
        }
    }
}
