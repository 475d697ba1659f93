/*
 * Robolectric tests for the other-apps list. They start AdsLearnEnglishActivity fully, check the
 * nine rows through the list's adapter, and tap rows to see which intent is started. The store
 * helpers, noHandlers and the decor-view root come from InfoActivityTest, so both screens are
 * checked against the same choice between the market-scheme page, the web page and nothing.
 */
package com.bratedex.app.japhrases.Activity;

import static com.bratedex.app.japhrases.Activity.InfoActivityTest.STORE;
import static com.bratedex.app.japhrases.Activity.InfoActivityTest.handles;
import static com.bratedex.app.japhrases.Activity.InfoActivityTest.noHandlers;
import static com.bratedex.app.japhrases.Activity.InfoActivityTest.openedUri;
import static com.bratedex.app.japhrases.Activity.InfoActivityTest.root;
import static com.bratedex.app.japhrases.Activity.Ui.click;
import static com.bratedex.app.japhrases.Activity.Ui.text;
import static com.bratedex.app.japhrases.Activity.Ui.icon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;

import com.bratedex.app.japhrases.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AdsLearnEnglishActivityTest {

    /**
     * setup() takes the activity through create, start, resume and becoming visible, so its views
     * and adapter are ready.
     */
    static AdsLearnEnglishActivity start() {
        return Robolectric.buildActivity(AdsLearnEnglishActivity.class).setup().get();
    }

    /**
     * performItemClick, with a null view and the position as the id, triggers the list's item
     * listener as a real tap would.
     */
    static void tapRow(AdsLearnEnglishActivity activity, int position) {
        ListView list = activity.findViewById(R.id.adsList);
        list.performItemClick(null, position, position);
    }

    @Test
    public void listsTheNineAppsInOrder() {
        AdsLearnEnglishActivity activity = start();
        ListView list = activity.findViewById(R.id.adsList);
        assertEquals(9, list.getAdapter().getCount());
        String[] titles = {"Vocabulary", "Grammar", "Listening", "Idioms", "Verbs", "Words", "Phrases", "Quiz", "Stories"};
        for (int i = 0; i < 9; i++) {
            // Each row is built by calling getView with no recycled view, so every check inflates
            // and binds a fresh row.
            assertEquals("English " + titles[i], text(list.getAdapter().getView(i, null, list), R.id.appTitle));
        }
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Learn everyday English words", text(first, R.id.appDescription));
        assertEquals(R.drawable.iconn9, icon(first, R.id.appIcon));
        assertEquals("Word families and how to use them", text(list.getAdapter().getView(5, null, list), R.id.appDescription));
    }

    @Test
    public void tapLaunchesAnInstalledApp() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registering an activity with a MAIN/LAUNCHER filter for the second app's package makes a
        // launch intent resolve, so tapping row 1 starts that activity rather than a store page.
        ComponentName main = new ComponentName("com.example.englishgrammar", "com.example.englishgrammar.Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        AdsLearnEnglishActivity activity = start();
        tapRow(activity, 1);
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void tapOnAMissingAppOpensItsStorePage() {
        AdsLearnEnglishActivity activity = start();
        // With handler checking on and nothing registered, the first tap starts nothing.
        // Registering the web page makes the next tap open it, and once the market page is also
        // handled, that one wins.
        noHandlers();
        tapRow(activity, 0);
        assertNull(openedUri(activity));
        handles(STORE + "com.example.englishvocabulary");
        tapRow(activity, 0);
        assertEquals(STORE + "com.example.englishvocabulary", openedUri(activity));
        handles("market://details?id=com.example.englishvocabulary");
        tapRow(activity, 0);
        assertEquals("market://details?id=com.example.englishvocabulary", openedUri(activity));
    }

    @Test
    public void backFinishes() {
        AdsLearnEnglishActivity activity = start();
        // Clicking the title view ends the screen, the same as back.
        click(root(activity), R.id.infoTitle);
        assertTrue(activity.isFinishing());
    }
}
