package com.bratedex.app.japhrases.Activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bratedex.app.japhrases.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsLearnEnglishActivityTest {

    static AdsLearnEnglishActivity start() {
        return Robolectric.buildActivity(AdsLearnEnglishActivity.class).setup().get();
    }

    @Test
    public void listsTheNineApps() {
        AdsLearnEnglishActivity activity = start();
        ListView list = activity.findViewById(R.id.adsList);
        assertEquals(9, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("English Vocabulary", ((TextView) first.findViewById(R.id.appTitle)).getText().toString());
        assertEquals("Learn everyday English words", ((TextView) first.findViewById(R.id.appDescription)).getText().toString());
    }
}
