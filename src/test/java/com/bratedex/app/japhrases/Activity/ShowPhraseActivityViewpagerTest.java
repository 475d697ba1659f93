package com.bratedex.app.japhrases.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bratedex.app.japhrases.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowPhraseActivityViewpagerTest {

    static ShowPhraseActivityViewpager start(Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowPhraseActivityViewpager.class);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof String) intent.putExtra((String) extras[i], (String) extras[i + 1]);
            else intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
        }
        return Robolectric.buildActivity(ShowPhraseActivityViewpager.class, intent).setup().get();
    }

    /** The live page whose Japanese text is ja. */
    static View card(ShowPhraseActivityViewpager activity, String ja) {
        ViewGroup pager = activity.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (ja.equals(((TextView) page.findViewById(R.id.ja_phrase_app_id)).getText().toString())) return page;
        }
        return null;
    }

    static String title(ShowPhraseActivityViewpager activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void categoryOpensOnItsFirstCard() {
        ShowPhraseActivityViewpager activity = start("REQUEST_FROM", 3, "GROUP_ID", 2);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Shopping (1/4)", title(activity));
        View first = card(activity, "いくらですか");
        assertNotNull(first);
        assertEquals("How much is it?", ((TextView) first.findViewById(R.id.vi_phrase_app_id)).getText().toString());
        assertEquals("ikura desu ka", ((TextView) first.findViewById(R.id.ja_transcript_app_id)).getText().toString());
    }
}
