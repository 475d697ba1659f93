package com.bratedex.app.japhrases.Activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratedex.app.japhrases.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowPhraseActivityViewpagerFromNotificationTest {

    static ShowPhraseActivityViewpagerFromNotification start(int verbId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowPhraseActivityViewpagerFromNotification.class)
                .putExtra("VERB_ID", verbId);
        return Robolectric.buildActivity(ShowPhraseActivityViewpagerFromNotification.class, intent).setup().get();
    }

    static View card(ShowPhraseActivityViewpagerFromNotification activity) {
        return ((ViewGroup) activity.findViewById(R.id.pager)).getChildAt(0);
    }

    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePhraseOfVerbId() {
        ShowPhraseActivityViewpagerFromNotification activity = start(5);
        View card = card(activity);
        assertEquals("Phrases", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("ありがとうございます", text(card, R.id.txtVerb));
        assertEquals("Thank you very much", text(card, R.id.txtTranslation));
        assertEquals("arigatou gozaimasu", text(card, R.id.txtJapanesePhonetic));
    }
}
