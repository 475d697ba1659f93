/*
 * Robolectric tests for the information screen, plus static helpers that the other-apps test
 * reuses. noHandlers and handles together decide which view intents resolve, and openedUri reads
 * what the screen started. With these, the store test checks that the screen prefers the
 * market-scheme page, falls back to the web page and starts nothing when neither resolves.
 */
package com.bratedex.app.japhrases.Activity;

import static com.bratedex.app.japhrases.Activity.Ui.click;
import static com.bratedex.app.japhrases.Activity.Ui.prefs;
import static com.bratedex.app.japhrases.Activity.Ui.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.bratedex.app.japhrases.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    static final String STORE = "https://play.google.com/store/apps/details?id=";

    static InfoActivity start() {
        return Robolectric.buildActivity(InfoActivity.class).setup().get();
    }

    /** From now on only intents with a registered handler start. */
    static void noHandlers() {
        // In this mode Robolectric throws ActivityNotFoundException for an intent nothing
        // resolves, so a passing test shows the screen copes with a failed start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    static void handles(String uri) {
        // The ResolveInfo needs an activityInfo with package and class names for the intent to
        // count as resolved; Robolectric records the start instead of launching that activity.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.View";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    static String openedUri(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees only starts not
        // yet read, and it returns null when there are none.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    static View root(Activity activity) {
        // The decor view is the window's top view, so ids anywhere in the layout can be found from
        // it.
        return activity.getWindow().getDecorView();
    }

    @Test
    public void showsTitleAndVersionInTheChosenLocale() {
        // commit() stores the preference before start, so the activity created next reads vi. The
        // title and version are still expected in English while the locale's language is vi.
        prefs().edit().putString("language_preference", "vi").commit();
        InfoActivity activity = start();
        assertEquals("Information", text(root(activity), R.id.titleText));
        assertEquals("Version 3.3.18", text(root(activity), R.id.versionText));
        assertEquals("vi", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void rateOpensTheStorePageThroughWhatHandlesIt() {
        InfoActivity activity = start();
        noHandlers();
        click(root(activity), R.id.rateLayout);
        assertNull(openedUri(activity));
        handles(STORE + "com.bratedex.app.japhrases");
        click(root(activity), R.id.rateLayout);
        assertEquals(STORE + "com.bratedex.app.japhrases", openedUri(activity));
        handles("market://details?id=com.bratedex.app.japhrases");
        click(root(activity), R.id.rateLayout);
        assertEquals("market://details?id=com.bratedex.app.japhrases", openedUri(activity));
    }

    @Test
    public void feedbackAndShareOpenChoosers() {
        InfoActivity activity = start();
        click(root(activity), R.id.feedbackLayout);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A chooser carries the real intent in EXTRA_INTENT, so the mail and share intents are
        // read from there.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"feedback@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("[Japanese Phrases]Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        click(root(activity), R.id.shareLayout);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(STORE + "com.bratedex.app.japhrases"));
    }

    @Test
    public void backFinishes() {
        InfoActivity activity = start();
        click(root(activity), R.id.infoTitle);
        assertTrue(activity.isFinishing());
    }
}
