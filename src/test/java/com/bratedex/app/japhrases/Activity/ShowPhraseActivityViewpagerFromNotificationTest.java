/*
 * Robolectric tests for the notification activity, which shows one phrase as a card in a pager.
 * Each test sets shared preferences or phrase database rows when stored state should shape the
 * card. It then opens the activity with a phrase id through start, takes the first pager child
 * through card, and taps views on it. Results are checked through view text, icons, visibility,
 * stored preference values, database columns and toasts. Audio tests advance the looper by
 * Ui.CLIP_MS so that a clip can finish, and they count the entries in Ui.players.
 */
package com.bratedex.app.japhrases.Activity;

import static com.bratedex.app.japhrases.Activity.Ui.column;
import static com.bratedex.app.japhrases.Activity.Ui.prefs;
import static com.bratedex.app.japhrases.Activity.Ui.click;
import static com.bratedex.app.japhrases.Activity.Ui.text;
import static com.bratedex.app.japhrases.Activity.Ui.clickPopupItem;
import static com.bratedex.app.japhrases.Activity.Ui.icon;
import static com.bratedex.app.japhrases.Activity.Ui.idle;
import static com.bratedex.app.japhrases.Activity.Ui.idleFor;
import static com.bratedex.app.japhrases.Activity.Ui.popupItem;
import static com.bratedex.app.japhrases.Activity.Ui.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.bratedex.app.japhrases.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.AppUtils;
import util.PhraseDatabase;

@RunWith(RobolectricTestRunner.class)
public class ShowPhraseActivityViewpagerFromNotificationTest {

    /**
     * The id is passed under the "VERB_ID" extra. Robolectric's setup() moves the activity through
     * create, start, resume and visible, and the idle call follows before it is returned. Every
     * test therefore reads the card only after that.
     */
    static ShowPhraseActivityViewpagerFromNotification start(int verbId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowPhraseActivityViewpagerFromNotification.class)
                .putExtra("VERB_ID", verbId);
        ShowPhraseActivityViewpagerFromNotification activity =
                Robolectric.buildActivity(ShowPhraseActivityViewpagerFromNotification.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Only child 0 is read because the card tests expect a single page. When no phrase matches,
     * the pager has no children and getChildAt returns null.
     */
    static View card(ShowPhraseActivityViewpagerFromNotification activity) {
        return ((ViewGroup) activity.findViewById(R.id.pager)).getChildAt(0);
    }

    /**
     * If the card has no view with this id, findViewById returns null and the call throws a
     * NullPointerException.
     */
    static int visibility(View card, int id) {
        return card.findViewById(id).getVisibility();
    }

    /**
     * Runs before every test, so each one starts with the Ui media setup.
     */
    @Before
    public void media() {
        Ui.playableMedia();
    }

    @Test
    public void showsThePhraseOfVerbId() {
        // In the test data, id 5 is the "thank you" phrase. With nothing stored, the title is
        // "Phrases" and both the bookmark and learned icons use their outlined form.
        ShowPhraseActivityViewpagerFromNotification activity = start(5);
        View card = card(activity);
        assertEquals("Phrases", text(activity.getWindow().getDecorView(), R.id.txtTitle));
        assertEquals("ありがとうございます", text(card, R.id.txtVerb));
        assertEquals("Thank you very much", text(card, R.id.txtTranslation));
        assertEquals("arigatou gozaimasu", text(card, R.id.txtJapanesePhonetic));
        assertEquals(R.drawable.ic_bookmark_border_black_24dp, icon(card, R.id.button_bookmark));
        assertEquals(R.drawable.ic_favorite_border_black_24dp, icon(card, R.id.button_learned));
    }

    @Test
    public void storedStateLanguageAndThemeShapeTheCard() {
        // The database is obtained for the application before the flag and remember writes to row
        // 7.
        PhraseDatabase.getInstance().getDatabase(RuntimeEnvironment.getApplication());
        PhraseDatabase.getInstance().setFlag(7, true);
        PhraseDatabase.getInstance().setRemember(7, true);
        // The language is "ja" and the theme is "2". The translation line still reads in English
        // ("Goodbye"), and the filled icons below show that the stored flag and remember values
        // are read back.
        prefs().edit().putString("language_preference", "ja").putString("theme_preference_updated", "2").commit();
        View card = card(start(7));
        assertEquals("Goodbye", text(card, R.id.txtTranslation));
        assertEquals(R.drawable.ic_bookmark_black_24dp, icon(card, R.id.button_bookmark));
        assertEquals(R.drawable.ic_favorite_black_24dp, icon(card, R.id.button_learned));
    }

    @Test
    public void unknownVerbIdShowsNoCardAndBackFinishes() {
        // No phrase has id 999, so the pager gets no page at all. The back button still finishes
        // the activity.
        ShowPhraseActivityViewpagerFromNotification activity = start(999);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.pager)).getChildCount());
        click(activity.getWindow().getDecorView(), R.id.back_button);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsMenuStoresTheDisplayModeAndReloads() {
        // With the language set to "vi", item 2 is titled "Vietnamese". Item 3 is checked because
        // no display mode is stored yet.
        prefs().edit().putString("language_preference", "vi").commit();
        ShowPhraseActivityViewpagerFromNotification activity = start(5);
        View root = activity.getWindow().getDecorView();
        click(root, R.id.option_button);
        assertTrue(popupItem(3).isChecked());
        assertEquals("Translation", popupItem(1).getTitle().toString());
        assertEquals("Vietnamese", popupItem(2).getTitle().toString());
        assertEquals("Japanese", popupItem(3).getTitle().toString());

        // Each mode item stores its own value: l1 stores 0 (translation hidden behind its toggle),
        // b1 stores 1 (Japanese writing hidden behind its toggle) and j1 stores 2 (both shown).
        // Each choice shows a toast with the mode's name.
        clickPopupItem(R.id.l1);
        assertEquals(0, prefs().getInt("pref_display_lang", -1));
        assertEquals("Translation", toast());
        assertEquals(View.GONE, visibility(card(activity), R.id.txtTranslation));
        assertEquals(View.VISIBLE, visibility(card(activity), R.id.translation_toggle));

        // Reopening the menu shows item 1 checked, so the stored 0 maps back to the first item.
        click(root, R.id.option_button);
        assertTrue(popupItem(1).isChecked());
        clickPopupItem(R.id.b1);
        assertEquals(1, prefs().getInt("pref_display_lang", -1));
        assertEquals("Both", toast());
        assertEquals(View.GONE, visibility(card(activity), R.id.txtVerb));
        assertEquals(View.VISIBLE, visibility(card(activity), R.id.writing_toggle));

        // The card is taken from reload's return value, because picking a mode rebuilds the card.
        View card = reload(activity, R.id.j1);
        assertEquals(2, prefs().getInt("pref_display_lang", -1));
        assertEquals("Japanese", toast());
        assertEquals(View.VISIBLE, visibility(card, R.id.txtVerb));
        assertEquals(View.VISIBLE, visibility(card, R.id.txtTranslation));
    }

    /** Picks a display mode from the options menu, which reloads the card, and returns the rebuilt card. */
    static View reload(ShowPhraseActivityViewpagerFromNotification activity, int modeItem) {
        click(activity.getWindow().getDecorView(), R.id.option_button);
        clickPopupItem(modeItem);
        return card(activity);
    }

    @Test
    public void togglesRevealAndHide() {
        // Mode 1 hides the Japanese writing. Transcript option 2 hides the phonetic line and shows
        // a toggle that reveals it.
        prefs().edit().putInt("pref_display_lang", 1).putInt("PREF_OPTION_DISPLAY_TRANSCRIPT", 2).commit();
        ShowPhraseActivityViewpagerFromNotification activity = start(5);
        View card = card(activity);
        assertEquals(View.GONE, visibility(card, R.id.txtJapanesePhonetic));
        // The first tap shows the phonetic line and turns the toggle into a down arrow. The second
        // tap hides the line again.
        click(card, R.id.transcript_toggle);
        assertEquals(View.VISIBLE, visibility(card, R.id.txtJapanesePhonetic));
        assertEquals(R.drawable.ic_keyboard_arrow_down_black_24dp, icon(card, R.id.transcript_toggle));
        click(card, R.id.transcript_toggle);
        assertEquals(View.GONE, visibility(card, R.id.txtJapanesePhonetic));

        // The writing is revealed and then the same mode is picked again. The writing stays
        // visible with a down arrow, so a revealed side survives a reload. Tapping again hides it
        // and shows the left arrow.
        click(card, R.id.writing_toggle);
        assertEquals(View.VISIBLE, visibility(card, R.id.txtVerb));
        card = reload(activity, R.id.b1);
        assertEquals(View.VISIBLE, visibility(card, R.id.txtVerb));
        assertEquals(R.drawable.ic_keyboard_arrow_down_black_24dp, icon(card, R.id.writing_toggle));
        click(card, R.id.writing_toggle);
        assertEquals(View.GONE, visibility(card, R.id.txtVerb));
        assertEquals(R.drawable.ic_keyboard_arrow_left_black_24dp, icon(card, R.id.writing_toggle));

        // The same check is made for the translation under mode 0. It is revealed on one card and
        // still visible on the card rebuilt after picking l1 again.
        card = reload(activity, R.id.l1);
        click(card, R.id.translation_toggle);
        card = reload(activity, R.id.l1);
        assertEquals(View.VISIBLE, visibility(card, R.id.txtTranslation));
        assertEquals(R.drawable.ic_keyboard_arrow_down_black_24dp, icon(card, R.id.translation_toggle));

        // Option 1 is read at a new start. It hides the phonetic line and also removes its toggle,
        // so that side cannot be revealed.
        prefs().edit().putInt("PREF_OPTION_DISPLAY_TRANSCRIPT", 1).commit();
        card = card(start(5));
        assertEquals(View.GONE, visibility(card, R.id.txtJapanesePhonetic));
        assertEquals(View.GONE, visibility(card, R.id.transcript_toggle));
    }

    @Test
    public void bookmarkAndLearnedFlipOnEveryTap() {
        View card = card(start(5));
        // Each pass taps both buttons once, so both columns of row 5 alternate. Passes 1, 2 and 3
        // give 1, 0 and 1, which equals tap % 2.
        for (int tap = 1; tap <= 3; tap++) {
            click(card, R.id.button_bookmark);
            click(card, R.id.button_learned);
            assertEquals(tap % 2, column("flag", 5));
            assertEquals(tap % 2, column("isremember", 5));
        }
        // Three taps leave both states on, so both icons are filled. A fourth bookmark tap brings
        // back the outline.
        assertEquals(R.drawable.ic_bookmark_black_24dp, icon(card, R.id.button_bookmark));
        assertEquals(R.drawable.ic_favorite_black_24dp, icon(card, R.id.button_learned));
        click(card, R.id.button_bookmark);
        assertEquals(R.drawable.ic_bookmark_border_black_24dp, icon(card, R.id.button_bookmark));
    }

    @Test
    public void playsThePhrasesAudio() {
        View card = card(start(5));
        // During playback the button shows pause and one player is counted. After Ui.CLIP_MS the
        // play icon returns.
        click(card, R.id.viewPlayFromData);
        assertEquals(R.drawable.ic_pause_circle_filled_black_24dp, icon(card, R.id.button_play));
        assertEquals(1, Ui.players.size());
        idleFor(Ui.CLIP_MS);
        assertEquals(R.drawable.ic_play_circle_filled_black_24dp, icon(card, R.id.button_play));
    }

    @Test
    public void secondRecordTapStopsTheRecordingAndReplayPlaysIt() throws Exception {
        // The shadow application grants the microphone permission up front, so a record tap
        // records at once instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShowPhraseActivityViewpagerFromNotification activity = start(5);
        View card = card(activity);
        // Before anything is recorded, replay only shows the toast.
        click(card, R.id.viewPlayRecord);
        assertEquals("Please record your voice!", toast());

        // The first tap starts recording (the empty mic icon, "Recording..."). The second tap
        // stops it (the full mic icon, "Recorded").
        click(card, R.id.viewRecord);
        assertEquals(R.drawable.ic_mic_none_black_24dp, icon(card, R.id.button_play_record));
        assertEquals("Recording...", text(card, R.id.txtStatus));
        click(card, R.id.viewRecord);
        assertEquals(R.drawable.ic_mic_black_24dp, icon(card, R.id.button_play_record));
        assertEquals("Recorded", text(card, R.id.txtStatus));

        // the microphone's bytes, which the recorder writes on a device
        File recording = new File(AppUtils.getRecordDirectory(activity), AppUtils.getRecordFileName("ありがとうございます"));
        // The file goes to the path that AppUtils derives from the record directory and this
        // phrase's Japanese text. Replay then shows pause until the clip length has passed, and
        // after that the replay icon.
        Files.write(recording.toPath(), new byte[]{1, 2, 3});
        click(card, R.id.viewPlayRecord);
        assertEquals(R.drawable.ic_pause_black_24dp, icon(card, R.id.button_play_record_2));
        idleFor(Ui.CLIP_MS);
        assertEquals(R.drawable.ic_replay_black_24dp, icon(card, R.id.button_play_record_2));
    }

    @Test
    public void recordWithoutPermissionAsksForIt() {
        // No permission is granted here. The tap asks for RECORD_AUDIO and the mic icon stays in
        // its idle form.
        ShowPhraseActivityViewpagerFromNotification activity = start(5);
        click(card(activity), R.id.viewRecord);
        assertEquals(R.drawable.ic_mic_black_24dp, icon(card(activity), R.id.button_play_record));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
