/*
 * Each test starts the practice screen with group and flag extras and drives it through its views.
 * The helpers read option labels from the RadioGroup in child order, click an option by its label,
 * and read texts, icons and visibility from the window. Preferences and flagged rows are written
 * before start, since the screen reads them while it loads. The database is reached through
 * PhraseDatabase both to set flags and to read back the event log that the flag button writes.
 */
package com.bratedex.app.japhrases.Activity;

import static com.bratedex.app.japhrases.Activity.Ui.click;
import static com.bratedex.app.japhrases.Activity.Ui.prefs;
import static com.bratedex.app.japhrases.Activity.Ui.text;
import static com.bratedex.app.japhrases.Activity.Ui.icon;
import static com.bratedex.app.japhrases.Activity.Ui.idle;
import static com.bratedex.app.japhrases.Activity.Ui.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.bratedex.app.japhrases.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import util.PhraseDatabase;

@RunWith(RobolectricTestRunner.class)
public class PracticeWithReviewTest {

    /**
     * Group 1 yields ten questions and group 3 fewer than four, while flag 1 with group 0 selects
     * the flagged rows instead of a group.
     */
    static PracticeWithReview start(int group, int flag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PracticeWithReview.class)
                .putExtra("group", group).putExtra("flag", flag);
        PracticeWithReview activity = Robolectric.buildActivity(PracticeWithReview.class, intent).setup().get();
        idle();
        return activity;
    }

    static RadioGroup optionsGroup(PracticeWithReview activity) {
        return activity.findViewById(R.id.optionsGroup);
    }

    static List<String> options(PracticeWithReview activity) {
        List<String> options = new ArrayList<>();
        // Labels are collected in child order, the shuffled order the screen laid them out in, so
        // an index into this list matches getChildAt.
        for (int i = 0; i < optionsGroup(activity).getChildCount(); i++) {
            options.add(((RadioButton) optionsGroup(activity).getChildAt(i)).getText().toString());
        }
        return options;
    }

    static RadioButton pick(PracticeWithReview activity, String option) {
        // A label that is not among the options gives index -1, so getChildAt returns null and
        // performClick throws a NullPointerException.
        RadioButton button = (RadioButton) optionsGroup(activity).getChildAt(options(activity).indexOf(option));
        button.performClick();
        idle();
        return button;
    }

    static String text(PracticeWithReview activity, int id) {
        return Ui.text(activity.getWindow().getDecorView(), id);
    }

    static void tap(PracticeWithReview activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    static int visibility(PracticeWithReview activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Before
    public void media() {
        Ui.playableMedia();
    }

    @Test
    public void groupOneAsksItsFirstPhraseWithFourShuffledOptions() {
        PracticeWithReview activity = start(1, 0);
        // Titles, question numbers and progress are exact strings: each question is prefixed with
        // its 1-based number, and progress counts from 1 up to the group's size.
        assertEquals("Group(1 -> 10)", text(activity, R.id.titleText));
        assertEquals("1. おはようございます", text(activity, R.id.questionText));
        assertEquals("Progress (1/10)", text(activity, R.id.progressText));
        List<String> options = options(activity);
        assertEquals(4, options.size());
        // There must be four distinct labels that include the answer: one right option and three
        // others.
        assertEquals(4, options.stream().distinct().count());
        assertTrue(options.contains("Good morning"));
    }

    @Test
    public void rightAndWrongAnswersAreColouredAndToasted() {
        PracticeWithReview activity = start(1, 0);
        String wrong = options(activity).stream().filter(o -> !o.equals("Good morning")).findFirst().get();
        // A wrong pick turns that button red, and a later right pick on the same question turns
        // the right one green (#06A94D), each with its own toast, so a question stays open after a
        // wrong answer.
        assertEquals(Color.RED, pick(activity, wrong).getCurrentTextColor());
        assertEquals("Wrong!", toast());
        assertEquals(Color.parseColor("#06A94D"), pick(activity, "Good morning").getCurrentTextColor());
        assertEquals("Right!", toast());
    }

    @Test
    public void navigationNeedsAnAnswerAndShowsTheRightRow() {
        PracticeWithReview activity = start(1, 0);
        assertEquals(View.VISIBLE, visibility(activity, R.id.lby_firstnav));
        assertEquals(View.GONE, visibility(activity, R.id.firstButton));
        assertEquals(View.GONE, visibility(activity, R.id.resetButton));
        tap(activity, R.id.nextButton);
        // Next with nothing chosen shows an alert and keeps the screen on question 1; the dialog
        // is dismissed so that the next alert check reads a new one.
        assertEquals("Please select your answer!", shadowAlertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals("Progress (1/10)", text(activity, R.id.progressText));

        for (int question = 2; question <= 10; question++) {
            // Any option moves the quiz on, right or wrong. From question 1 the first row's next
            // button is used, and after that the middle row's continue button.
            pick(activity, options(activity).get(0));
            tap(activity, question == 2 ? R.id.nextButton : R.id.continueButton);
            assertEquals("Progress (" + question + "/10)", text(activity, R.id.progressText));
        }
        assertEquals(View.VISIBLE, visibility(activity, R.id.lby_lastnav));
        assertEquals(View.GONE, visibility(activity, R.id.lby_middlenav));
        // On question 10, still unanswered, submit also asks for an answer. lastButton then steps
        // back to question 9 and brings the middle row back.
        tap(activity, R.id.submitButton);
        assertEquals("Please select your answer!", shadowAlertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        tap(activity, R.id.lastButton);
        assertEquals("9. お元気ですか", text(activity, R.id.questionText));
        assertEquals(View.VISIBLE, visibility(activity, R.id.lby_middlenav));
        tap(activity, R.id.prevButton);
        assertEquals("Progress (8/10)", text(activity, R.id.progressText));
    }

    static String shadowAlertMessage() {
        return org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void fewerThanFourRowsShowNotEnoughDataAndOkCloses() {
        PracticeWithReview activity = start(3, 0);
        // The not-enough-data dialog is already showing right after start, and its positive button
        // finishes the activity.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void groupZeroPractisesTheFlaggedPhrases() {
        PhraseDatabase database = PhraseDatabase.getInstance();
        // getDatabase runs first because setFlag writes through the database it opened.
        database.getDatabase(RuntimeEnvironment.getApplication());
        // With exactly four flagged rows the quiz has four questions, and every question's options
        // must come from those four, which the sorted list checks.
        for (int id : new int[]{2, 12, 16, 20}) database.setFlag(id, true);
        PracticeWithReview activity = start(0, 1);
        assertEquals("Flagged", text(activity, R.id.titleText));
        assertEquals(View.GONE, visibility(activity, R.id.flagButton));
        assertEquals("1. こんにちは", text(activity, R.id.questionText));
        assertEquals("Progress (1/4)", text(activity, R.id.progressText));
        List<String> options = options(activity);
        options.sort(null);
        assertEquals(Arrays.asList("Hello", "It is delicious", "This one, please", "Where is the toilet?"), options);
    }

    @Test
    public void darkThemeAndTranslationDirectionFollowTheSettings() {
        // Theme value 2 gives option text the date-picker normal text colour, and turning off
        // Japanese display swaps the question and answer sides.
        prefs().edit().putString("theme_preference_updated", "2").putBoolean("pref_PREF_DISPLAY_IN_REVIEWJA", false).commit();
        PracticeWithReview activity = start(1, 0);
        assertEquals("1. Good morning", text(activity, R.id.questionText));
        assertTrue(options(activity).contains("おはようございます"));
        assertEquals(R.drawable.ic_flag_en, icon(activity.getWindow().getDecorView(), R.id.languagePractis));
        RadioButton option = (RadioButton) optionsGroup(activity).getChildAt(0);
        assertEquals(activity.getResources().getColor(R.color.mdtp_date_picker_text_normal), option.getCurrentTextColor());
    }

    @Test
    public void aJapaneseLanguageSettingAnswersInEnglish() {
        // A Japanese app language does not change the direction: the question stays Japanese and
        // the options stay English.
        prefs().edit().putString("language_preference", "ja").commit();
        PracticeWithReview activity = start(1, 0);
        assertEquals("1. おはようございます", text(activity, R.id.questionText));
        assertTrue(options(activity).contains("Good morning"));
    }

    @Test
    public void pickRandomIndicesFillsDistinctOtherIndices() {
        for (int exclude = 0; exclude < 4; exclude++) {
            // For count 3, the first three slots, sorted, must be exactly the indices 0 to 3 other
            // than exclude; for example, exclude 2 gives 0, 1, 3.
            int[] picked = Arrays.copyOf(PracticeWithReview.pickRandomIndices(exclude, 3, 0), 3);
            Arrays.sort(picked);
            int[] others = new int[3];
            for (int i = 0, n = 0; i < 4; i++) if (i != exclude) others[n++] = i;
            assertArrayEquals(others, picked);
        }
        // For count 2, only two slots are filled, with distinct indices other than exclude, and
        // slots 2 and 3 keep the array's default 0.
        int[] twoLeft = PracticeWithReview.pickRandomIndices(1, 2, 0);
        assertEquals(0, twoLeft[2]);
        assertEquals(0, twoLeft[3]);
        assertTrue(twoLeft[0] != 1 && twoLeft[1] != 1 && twoLeft[0] != twoLeft[1]);
    }

    @Test
    public void flagButtonFlipsAndLogsTheEvent() {
        PracticeWithReview activity = start(1, 0);
        View root = activity.getWindow().getDecorView();
        // Each tap flips the flag icon and writes one event_log row named practice, with value 1
        // for flagging and 0 for unflagging.
        tap(activity, R.id.flagButton);
        assertEquals(R.drawable.ic_flag_red, icon(root, R.id.flagButton));
        tap(activity, R.id.flagButton);
        assertEquals(R.drawable.ic_flag, icon(root, R.id.flagButton));
        Cursor events = PhraseDatabase.getInstance().getDatabase(activity)
                .rawQuery("SELECT name, value FROM event_log ORDER BY _id", null);
        assertEquals(2, events.getCount());
        events.moveToFirst();
        assertEquals("practice", events.getString(0));
        assertEquals(1, events.getInt(1));
        events.moveToNext();
        assertEquals(0, events.getInt(1));
        events.close();
    }

    @Test
    public void reloadAndLanguageRestartTheQuiz() {
        PracticeWithReview activity = start(1, 0);
        pick(activity, options(activity).get(0));
        tap(activity, R.id.nextButton);
        // Reload returns the quiz to question 1 of 10 after it had moved to question 2.
        tap(activity, R.id.reloadButton);
        assertEquals("Progress (1/10)", text(activity, R.id.progressText));

        // The language button toggles the display direction; each switch restarts at question 1
        // with a toast and the matching flag icon.
        tap(activity, R.id.languagePractis);
        assertEquals("Display in English", toast());
        assertEquals("1. Good morning", text(activity, R.id.questionText));
        assertEquals(R.drawable.ic_flag_en, icon(activity.getWindow().getDecorView(), R.id.languagePractis));
        tap(activity, R.id.languagePractis);
        assertEquals("Display in Japanese", toast());
        assertEquals("1. おはようございます", text(activity, R.id.questionText));
        assertEquals(R.drawable.ic_flag_jp, icon(activity.getWindow().getDecorView(), R.id.languagePractis));
    }

    @Test
    public void audioButtonTurnsQuestionAudioOffAndOn() {
        PracticeWithReview activity = start(1, 0);
        assertEquals(1, Ui.players.size());
        tap(activity, R.id.audioPractis);
        assertEquals(R.drawable.ic_volume_off, icon(activity.getWindow().getDecorView(), R.id.audioPractis));
        // Turning audio off stores PREF_AUDIO_ENABLE_IN_PRACTICE as false. While audio is off,
        // moving to question 2 leaves the size of Ui.players at 1; after audio is turned back on,
        // moving back raises it to 2.
        assertTrue(!prefs().getBoolean("PREF_AUDIO_ENABLE_IN_PRACTICE", true));
        pick(activity, options(activity).get(0));
        tap(activity, R.id.nextButton);
        assertEquals(1, Ui.players.size());
        tap(activity, R.id.audioPractis);
        tap(activity, R.id.prevButton);
        assertEquals(2, Ui.players.size());
    }

    @Test
    public void backLeavesTheScreen() {
        PracticeWithReview activity = start(1, 0);
        // The title view acts as the back control and finishes the activity.
        tap(activity, R.id.infoTitle);
        assertTrue(activity.isFinishing());
    }
}
