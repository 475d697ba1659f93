package com.bratedex.app.japhrases.Activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.bratedex.app.japhrases.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    static InfoActivity start() {
        return Robolectric.buildActivity(InfoActivity.class).setup().get();
    }

    @Test
    public void showsTitleAndVersion() {
        InfoActivity activity = start();
        assertEquals("Information", ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
        assertEquals("Version 3.3.18", ((TextView) activity.findViewById(R.id.versionText)).getText().toString());
    }
}
