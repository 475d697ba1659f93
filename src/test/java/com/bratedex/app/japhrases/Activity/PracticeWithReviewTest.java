package com.bratedex.app.japhrases.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bratedex.app.japhrases.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PracticeWithReviewTest {

    static PracticeWithReview start(int group, int flag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PracticeWithReview.class)
                .putExtra("group", group).putExtra("flag", flag);
        return Robolectric.buildActivity(PracticeWithReview.class, intent).setup().get();
    }

    static List<String> options(PracticeWithReview activity) {
        RadioGroup group = activity.findViewById(R.id.optionsGroup);
        List<String> options = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            options.add(((RadioButton) group.getChildAt(i)).getText().toString());
        }
        return options;
    }

    static String text(PracticeWithReview activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void groupOneAsksItsFirstPhraseWithFourOptions() {
        PracticeWithReview activity = start(1, 0);
        assertEquals("Group(1 -> 10)", text(activity, R.id.titleText));
        assertEquals("1. おはようございます", text(activity, R.id.questionText));
        assertEquals("Progress (1/10)", text(activity, R.id.progressText));
        List<String> options = options(activity);
        assertEquals(4, options.size());
        assertTrue(options.contains("Good morning"));
    }
}
