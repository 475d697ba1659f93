/*
 * Robolectric tests for the main phrase pager activity. REQUEST_FROM selects the source of the
 * cards: 1 flagged rows, 2 a prefix search on GROUP_LETTER, 3 a category by GROUP_ID, and 4 a
 * block of ten ids. Tests find a card by its Japanese text and tap its views. Their results are
 * read from icons, visibility, database columns, stored preferences and toasts. The display menu
 * opens from btn_lang_flashcard, and the play menu opens from the bottom navigation's play item.
 * Auto play is timed with idleFor: 3000 ms before the first clip, then Ui.CLIP_MS plus 3000 ms for
 * each card. A ControllerActivity handle lets tests pause the activity or rotate it.
 */
package com.bratedex.app.japhrases.Activity;

import static com.bratedex.app.japhrases.Activity.Ui.click;
import static com.bratedex.app.japhrases.Activity.Ui.clickPopupItem;
import static com.bratedex.app.japhrases.Activity.Ui.column;
import static com.bratedex.app.japhrases.Activity.Ui.icon;
import static com.bratedex.app.japhrases.Activity.Ui.idle;
import static com.bratedex.app.japhrases.Activity.Ui.idleFor;
import static com.bratedex.app.japhrases.Activity.Ui.popupItem;
import static com.bratedex.app.japhrases.Activity.Ui.prefs;
import static com.bratedex.app.japhrases.Activity.Ui.text;
import static com.bratedex.app.japhrases.Activity.Ui.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.bratedex.app.japhrases.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import util.AppUtils;
import util.PhraseDatabase;

@RunWith(RobolectricTestRunner.class)
public class ShowPhraseActivityViewpagerTest {

    /**
     * Extras are read as alternating key and value pairs. A String value is put as a string, and
     * any other value is cast to Integer, so other types fail with ClassCastException and an odd
     * count runs past the array. The controller is returned so tests can drive the lifecycle
     * later.
     */
    static ActivityController<ShowPhraseActivityViewpager> launch(Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowPhraseActivityViewpager.class);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof String) intent.putExtra((String) extras[i], (String) extras[i + 1]);
            else intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
        }
        ActivityController<ShowPhraseActivityViewpager> controller =
                Robolectric.buildActivity(ShowPhraseActivityViewpager.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * For tests that only need the activity and not its lifecycle.
     */
    static ShowPhraseActivityViewpager start(Object... extras) {
        return launch(extras).get();
    }

    /** The live page whose Japanese text is ja. */
    static View card(Activity activity, String ja) {
        // Only pages the ViewPager holds as children can be found, so a card far from the current
        // item is missed. In that case an AssertionError names the missing text.
        ViewGroup pager = activity.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (ja.equals(text(page, R.id.ja_phrase_app_id))) return page;
        }
        throw new AssertionError("no card " + ja);
    }

    static String title(Activity activity) {
        return text(activity.getWindow().getDecorView(), R.id.title);
    }

    static ViewPager pager(Activity activity) {
        return activity.findViewById(R.id.view_pager);
    }

    static BottomNavigationView nav(Activity activity) {
        return activity.findViewById(R.id.bottom_navigation);
    }

    static void openPlayMenu(Activity activity) {
        // Selecting the play item opens the play popup, which the test then reads through
        // popupItem. The idle call runs pending work first.
        nav(activity).setSelectedItemId(R.id.navigation_play);
        idle();
    }

    @Before
    public void media() {
        Ui.playableMedia();
    }

    @Test
    public void categoryOpensOnItsFirstCard() {
        // Category 2 has four phrases. The title is the category name followed by the 1-based
        // position and the count, here "(1/4)".
        ShowPhraseActivityViewpager activity = start("REQUEST_FROM", 3, "GROUP_ID", 2);
        assertEquals(4, pager(activity).getAdapter().getCount());
        assertEquals("Shopping (1/4)", title(activity));
        View first = card(activity, "いくらですか");
        assertEquals("How much is it?", text(first, R.id.vi_phrase_app_id));
        assertEquals("ikura desu ka", text(first, R.id.ja_transcript_app_id));
    }

    @Test
    public void listPositionOpensThatCardAndSwipesRetitle() {
        // LISTPOSITION is a zero-based pager index: 2 opens the third card and the title reads
        // "3/9". Moving to index 3 updates the title to "4/9".
        ShowPhraseActivityViewpager activity = start("REQUEST_FROM", 3, "GROUP_ID", 1, "LISTPOSITION", 2);
        assertEquals(2, pager(activity).getCurrentItem());
        assertEquals("Greetings (3/9)", title(activity));
        pager(activity).setCurrentItem(3);
        idle();
        assertEquals("Greetings (4/9)", title(activity));
    }

    @Test
    public void emptyCategoryGivesAnEmptyPager() {
        // Category 5 has no phrases, so the adapter count is 0 and the pager has no pages.
        ShowPhraseActivityViewpager activity = start("REQUEST_FROM", 3, "GROUP_ID", 5);
        assertEquals(0, pager(activity).getAdapter().getCount());
        assertEquals(0, pager(activity).getChildCount());
    }

    @Test
    public void searchMatchesThePrefixOfJapaneseOrTranslation() {
        // "Good" matches four rows and the title quotes the search text. "こん" matches two rows by
        // the start of their Japanese text.
        ShowPhraseActivityViewpager activity = start("REQUEST_FROM", 2, "GROUP_LETTER", "Good");
        assertEquals(4, pager(activity).getAdapter().getCount());
        assertEquals("Search: 'Good' (1/4)", title(activity));
        assertEquals(2, pager(start("REQUEST_FROM", 2, "GROUP_LETTER", "こん")).getAdapter().getCount());
    }

    @Test
    public void vietnameseSearchAlsoMatchesWithoutAccents() {
        // With Vietnamese set, "cam on" without accents still finds "Cảm ơn rất nhiều". The
        // accented "Đắt" also finds one row.
        prefs().edit().putString("language_preference", "vi").commit();
        ShowPhraseActivityViewpager activity = start("REQUEST_FROM", 2, "GROUP_LETTER", "cam on");
        assertEquals(1, pager(activity).getAdapter().getCount());
        assertEquals("Cảm ơn rất nhiều", text(card(activity, "ありがとうございます"), R.id.vi_phrase_app_id));
        assertEquals(1, pager(start("REQUEST_FROM", 2, "GROUP_LETTER", "Đắt")).getAdapter().getCount());
    }

    @Test
    public void tenIdsAndCategoriesFollowTheRememberedFilter() {
        // Block 3 covers ids 21 to 30 and holds three cards here. Row 22 is then marked remembered
        // and pref_display_typeJA is set to 0, and the restarted block has only the "turn left"
        // card. With the value set to 1, category 4 gives four cards.
        ShowPhraseActivityViewpager activity = start("REQUEST_FROM", 4, "GROUP_ID", 3);
        assertEquals(3, pager(activity).getAdapter().getCount());
        assertEquals("Group (21 -> 30)", title(activity));
        PhraseDatabase.getInstance().setRemember(22, true);
        prefs().edit().putInt("pref_display_typeJA", 0).commit();
        activity = start("REQUEST_FROM", 4, "GROUP_ID", 3);
        assertEquals(1, pager(activity).getAdapter().getCount());
        card(activity, "左に曲がってください");
        prefs().edit().putInt("pref_display_typeJA", 1).commit();
        assertEquals(4, pager(start("REQUEST_FROM", 3, "GROUP_ID", 4)).getAdapter().getCount());
    }

    @Test
    public void flagAndStarTapsAreStoredAndFlaggedModeListsThem() {
        ShowPhraseActivityViewpager activity = start("REQUEST_FROM", 3, "GROUP_ID", 2);
        View first = card(activity, "いくらですか");
        // Row 11 is "いくらですか". A flag tap stores 1 and shows the red flag.
        click(first, R.id.icon_flag);
        assertEquals(1, column("flag", 11));
        assertEquals(R.drawable.ic_flag_red_score_48, icon(first, R.id.icon_flag));
        // The star toggles on each tap: two taps bring it back to 0 with the gray star, and a
        // third stores 1 with the filled star.
        click(first, R.id.btn_remember);
        click(first, R.id.btn_remember);
        assertEquals(0, column("isremember", 11));
        assertEquals(R.drawable.ic_star_gray_score_48, icon(first, R.id.btn_remember));
        click(first, R.id.btn_remember);
        assertEquals(1, column("isremember", 11));
        assertEquals(R.drawable.ic_star_2_score_48, icon(first, R.id.btn_remember));
        // Jumping three pages away and back without animation, then looking the card up again,
        // checks the icons on the page as it is after the move.
        pager(activity).setCurrentItem(3, false);
        pager(activity).setCurrentItem(0, false);
        first = card(activity, "いくらですか");
        assertEquals(R.drawable.ic_flag_red_score_48, icon(first, R.id.icon_flag));
        assertEquals(R.drawable.ic_star_2_score_48, icon(first, R.id.btn_remember));

        // Flagged mode lists only row 11 and titles it "Flagged (1/1)". Unflagging there writes 0
        // and shows the white flag.
        ShowPhraseActivityViewpager flagged = start("REQUEST_FROM", 1);
        assertEquals(1, pager(flagged).getAdapter().getCount());
        assertEquals("Flagged (1/1)", title(flagged));
        View card = card(flagged, "いくらですか");
        assertEquals(R.drawable.ic_flag_red_score_48, icon(card, R.id.icon_flag));
        click(card, R.id.icon_flag);
        assertEquals(0, column("flag", 11));
        assertEquals(R.drawable.ic_flag_white_score_48, icon(card, R.id.icon_flag));
    }

    @Test
    public void displayOptionsAreStoredAndReloadTheCards() {
        ShowPhraseActivityViewpager activity = start("REQUEST_FROM", 3, "GROUP_ID", 2);
        // With nothing stored, items 3 and 5 of the display menu are checked. Item 2 is titled
        // "English" under the default language.
        click(activity.getWindow().getDecorView(), R.id.btn_lang_flashcard);
        assertTrue(popupItem(3).isChecked());
        assertTrue(popupItem(5).isChecked());
        assertEquals("English", popupItem(2).getTitle().toString());

        // "Japanese only" stores 0. It hides the translation and shows the option_ja_language
        // toggle in its place.
        clickPopupItem(R.id.menu_language_original);
        assertEquals(0, prefs().getInt("pref_display_lang", -1));
        assertEquals("Japanese only", toast());
        View first = card(activity, "いくらですか");
        assertEquals(View.GONE, first.findViewById(R.id.vi_phrase_app_id).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.option_ja_language).getVisibility());

        click(activity.getWindow().getDecorView(), R.id.btn_lang_flashcard);
        assertTrue(popupItem(1).isChecked());
        // "Tap to show" stores transcript option 2. It hides the transcript and shows its toggle,
        // and item 1 was checked because mode 0 was stored just before.
        clickPopupItem(R.id.menu_show_phonetic_text_allow_click);
        assertEquals(2, prefs().getInt("PREF_OPTION_DISPLAY_TRANSCRIPT", -1));
        assertEquals("Hide transcript, tap to show", toast());
        first = card(activity, "いくらですか");
        assertEquals(View.GONE, first.findViewById(R.id.ja_transcript_app_id).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.option_ja_transcript).getVisibility());

        // The default language item together with the hide-transcript item hides the Japanese text
        // and shows the translation. The transcript toggle is gone as well.
        pickDisplayOption(activity, R.id.menu_language_default);
        first = pickDisplayOption(activity, R.id.menu_show_phonetic_text_hide);
        assertEquals(View.GONE, first.findViewById(R.id.ja_phrase_app_id).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.vi_phrase_app_id).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.option_ja_transcript).getVisibility());
    }

    @Test
    public void hiddenSidesToggleOnTap() {
        // This starts from mode 0 and transcript option 2, so the translation and the transcript
        // both begin hidden behind toggles.
        prefs().edit().putInt("pref_display_lang", 0).putInt("PREF_OPTION_DISPLAY_TRANSCRIPT", 2).commit();
        ShowPhraseActivityViewpager activity = start("REQUEST_FROM", 3, "GROUP_ID", 2);
        View first = card(activity, "いくらですか");
        View translation = first.findViewById(R.id.vi_phrase_app_id);
        // The translation toggle alternates: the first tap shows the translation with the reload
        // icon, and the second hides it with the undo icon.
        click(first, R.id.option_ja_language);
        assertEquals(View.VISIBLE, translation.getVisibility());
        assertEquals(R.drawable.ic_reload_48, icon(first, R.id.option_ja_language));
        click(first, R.id.option_ja_language);
        assertEquals(View.GONE, translation.getVisibility());
        assertEquals(R.drawable.ic_undo_48, icon(first, R.id.option_ja_language));
        // The translation is revealed once more before a display option is picked. It is still
        // visible on the rebuilt card with the reload icon, so a revealed side outlives the
        // reload.
        click(first, R.id.option_ja_language);
        first = pickDisplayOption(activity, R.id.menu_show_phonetic_text_allow_click);
        assertEquals(View.VISIBLE, first.findViewById(R.id.vi_phrase_app_id).getVisibility());
        assertEquals(R.drawable.ic_reload_48, icon(first, R.id.option_ja_language));
        click(first, R.id.option_ja_language);
        assertEquals(View.GONE, first.findViewById(R.id.vi_phrase_app_id).getVisibility());

        View transcript = first.findViewById(R.id.ja_transcript_app_id);
        // The transcript toggle shows the transcript on the first tap and hides it on the second.
        click(first, R.id.option_ja_transcript);
        assertEquals(View.VISIBLE, transcript.getVisibility());
        click(first, R.id.option_ja_transcript);
        assertEquals(View.GONE, transcript.getVisibility());

        // Mode 1 hides the Japanese text instead. option_vi_phrase reveals it, and it stays
        // revealed on the card rebuilt after the next option pick.
        prefs().edit().putInt("pref_display_lang", 1).commit();
        activity = start("REQUEST_FROM", 3, "GROUP_ID", 2);
        first = card(activity, "いくらですか");
        assertEquals(View.GONE, first.findViewById(R.id.ja_phrase_app_id).getVisibility());
        click(first, R.id.option_vi_phrase);
        assertEquals(View.VISIBLE, first.findViewById(R.id.ja_phrase_app_id).getVisibility());
        first = pickDisplayOption(activity, R.id.menu_show_phonetic_text_allow_click);
        assertEquals(View.VISIBLE, first.findViewById(R.id.ja_phrase_app_id).getVisibility());
        assertEquals(R.drawable.ic_reload_48, icon(first, R.id.option_vi_phrase));
    }

    /** Picks a display option, which reloads the cards, and returns the rebuilt first card. */
    static View pickDisplayOption(Activity activity, int optionItem) {
        click(activity.getWindow().getDecorView(), R.id.btn_lang_flashcard);
        clickPopupItem(optionItem);
        return card(activity, "いくらですか");
    }

    @Test
    public void playPlaysTheRowsAudioAndRestoresItsIcon() throws Exception {
        ShowPhraseActivityViewpager activity = start("REQUEST_FROM", 3, "GROUP_ID", 2);
        View first = card(activity, "いくらですか");
        // Playing shows the stop icon and makes one player. The row's audio is written to "clip"
        // in the cache directory, and its bytes equal the data blob of row 11.
        click(first, R.id.layout_play);
        assertEquals(R.drawable.ic_stop_black_24dp, icon(first, R.id.navigation_play));
        assertEquals(1, Ui.players.size());
        String played = shadowOf(Ui.players.get(0)).getDataSource().toString();
        byte[] audio = Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip").toPath());
        // The table name is used exactly as it is spelled in the database.
        Cursor cursor = PhraseDatabase.getInstance().getDatabase(RuntimeEnvironment.getApplication())
                .rawQuery("SELECT data FROM Japansephrases WHERE _id = 11", null);
        cursor.moveToFirst();
        assertArrayEquals(cursor.getBlob(0), audio);
        cursor.close();
        // Once the clip length has passed, the play icon returns.
        idleFor(Ui.CLIP_MS);
        assertEquals(R.drawable.ic_play_black_24dp, icon(first, R.id.navigation_play));
        assertNotNull(played);

        // The first card is started again, then the second card's play is tapped. The first card
        // goes back to play and only the second shows stop.
        click(first, R.id.layout_play);
        View second = card(activity, "これをください");
        click(second, R.id.layout_play);
        assertEquals(R.drawable.ic_play_black_24dp, icon(first, R.id.navigation_play));
        assertEquals(R.drawable.ic_stop_black_24dp, icon(second, R.id.navigation_play));
    }

    @Test
    public void recordsOwnVoiceAndReplaysIt() throws Exception {
        // The microphone permission is granted up front, so a record tap records at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShowPhraseActivityViewpager activity = start("REQUEST_FROM", 3, "GROUP_ID", 2);
        View first = card(activity, "いくらですか");
        // Before anything is recorded, replay only shows the toast.
        click(first, R.id.layout_replay);
        assertEquals("Please record your voice!", toast());

        // The first record tap shows the stop icon and "Recording...". The second tap shows the
        // microphone icon and "Recorded".
        click(first, R.id.layout_record);
        assertEquals(R.drawable.stop_48_gray, icon(first, R.id.btn_record));
        assertEquals("Recording...", text(first, R.id.status_record_audio));
        click(first, R.id.layout_record);
        assertEquals(R.drawable.ic_microphone_black_24dp, icon(first, R.id.btn_record));
        assertEquals("Recorded", text(first, R.id.status_record_audio));

        // the microphone's bytes, which the recorder writes on a device
        File recording = new File(AppUtils.getRecordDirectory(activity), AppUtils.getRecordFileName("いくらですか"));
        // The file is written at the path AppUtils gives for this phrase. Replay shows the gray
        // hearing icon while playing and the black one once the clip length has passed.
        Files.write(recording.toPath(), new byte[]{1, 2, 3});
        click(first, R.id.layout_replay);
        assertEquals(R.drawable.ic_hearing_gray_24dp, icon(first, R.id.btn_replay));
        idleFor(Ui.CLIP_MS);
        assertEquals(R.drawable.ic_hearing_black_24dp, icon(first, R.id.btn_replay));
    }

    @Test
    public void recordWithoutPermissionAsksForIt() {
        // Without the permission, a record tap asks for RECORD_AUDIO and leaves the microphone
        // icon as it was.
        ShowPhraseActivityViewpager activity = start("REQUEST_FROM", 3, "GROUP_ID", 2);
        View first = card(activity, "いくらですか");
        click(first, R.id.layout_record);
        assertEquals(R.drawable.ic_microphone_black_24dp, icon(first, R.id.btn_record));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void playMenuShowsStoredChecksAndHidesTheAdWhileOpen() {
        // The play menu's checks and its interval title, "Interval :4 seconds", come from these
        // stored values.
        prefs().edit().putBoolean("PREF_AUDIO_SHUTTLE", true).putBoolean("PREF_AUDIO_REPEAT", false)
                .putInt("pref_play_audio_interval_time", 4).commit();
        ShowPhraseActivityViewpager activity = start("REQUEST_FROM", 3, "GROUP_ID", 2);
        View ad = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The ad is hidden while the play menu is open and shown again after dismiss.
        openPlayMenu(activity);
        assertEquals(View.GONE, ad.getVisibility());
        assertTrue(popupItem(2).isChecked());
        assertFalse(popupItem(3).isChecked());
        assertTrue(popupItem(4).isChecked());
        assertEquals("Interval :4 seconds", popupItem(1).getTitle().toString());
        activity.popupMenu.dismiss();
        idle();
        assertEquals(View.VISIBLE, ad.getVisibility());

        // When the ad-free purchase flag is stored, the ad starts hidden and stays hidden after
        // the menu closes.
        prefs().edit().putBoolean("PREF_AD_FREE_PURCHASED", true).commit();
        activity = start("REQUEST_FROM", 3, "GROUP_ID", 2);
        ad = activity.findViewById(R.id.adView);
        assertEquals(View.GONE, ad.getVisibility());
        openPlayMenu(activity);
        activity.popupMenu.dismiss();
        idle();
        assertEquals(View.GONE, ad.getVisibility());
    }

    @Test
    public void autoPlayNeedsThreeCards() {
        // The "こん" search gives only two cards, so auto play refuses with a toast and does not
        // start.
        ShowPhraseActivityViewpager activity = start("REQUEST_FROM", 2, "GROUP_LETTER", "こん");
        openPlayMenu(activity);
        clickPopupItem(R.id.menu_auto_play);
        assertEquals("Auto play needs at least 3 phrases", toast());
        assertFalse(activity.isAutoPlaying());
    }

    /** Starts auto play on three cards, after tapping the given play-menu toggles in the same visit. */
    static ShowPhraseActivityViewpager autoPlayThreeCards(int... toggles) {
        // Block 3 gives three cards. Toggles are clicked in the same menu visit before auto play
        // starts, and the third bottom item then reads "Pause".
        ShowPhraseActivityViewpager activity = start("REQUEST_FROM", 4, "GROUP_ID", 3);
        openPlayMenu(activity);
        for (int toggle : toggles) clickPopupItem(toggle);
        clickPopupItem(R.id.menu_auto_play);
        assertTrue(activity.isAutoPlaying());
        assertEquals("Pause", nav(activity).getMenu().getItem(2).getTitle().toString());
        return activity;
    }

    @Test
    public void autoPlayMovesCardByCardAndStopsAfterTheLastWithoutRepeat() {
        // One tap on repeat stores false, so repeat is on when nothing is stored.
        ShowPhraseActivityViewpager activity = autoPlayThreeCards(R.id.menu_repeat);
        assertFalse(prefs().getBoolean("PREF_AUDIO_REPEAT", true));
        // The first clip starts after 3000 ms and the pager is still on index 0. Each later card
        // follows after a clip plus 3000 ms.
        idleFor(3000);
        assertEquals(0, pager(activity).getCurrentItem());
        assertEquals(1, Ui.players.size());
        idleFor(Ui.CLIP_MS + 3000);
        assertEquals(1, pager(activity).getCurrentItem());
        idleFor(Ui.CLIP_MS + 3000);
        assertEquals(2, pager(activity).getCurrentItem());
        // After the third card, auto play stops without repeat. The title goes back to "Play", the
        // pager stays on index 2, and three players were made in all.
        idleFor(Ui.CLIP_MS + 3000);
        assertFalse(activity.isAutoPlaying());
        assertEquals("Play", nav(activity).getMenu().getItem(2).getTitle().toString());
        assertEquals(2, pager(activity).getCurrentItem());
        assertEquals(3, Ui.players.size());
    }

    @Test
    public void autoPlayWithRepeatWrapsToTheFirstCard() {
        // With repeat on, the pager reaches index 2 after 3000 ms plus two cycles. One more cycle
        // wraps it to index 0, and auto play keeps running.
        ShowPhraseActivityViewpager activity = autoPlayThreeCards();
        idleFor(3000 + 2 * (Ui.CLIP_MS + 3000));
        assertEquals(2, pager(activity).getCurrentItem());
        idleFor(Ui.CLIP_MS + 3000);
        assertEquals(0, pager(activity).getCurrentItem());
        assertTrue(activity.isAutoPlaying());
    }

    @Test
    public void shuttleKeepsPickingCardsPastTheLast() {
        // Repeat is stored off and shuttle is switched on. After 3000 ms plus four cycles, five
        // players were made, which is more than the three cards, and auto play is still running.
        prefs().edit().putBoolean("PREF_AUDIO_REPEAT", false).commit();
        ShowPhraseActivityViewpager activity = autoPlayThreeCards(R.id.menu_shuttle);
        idleFor(3000 + 4 * (Ui.CLIP_MS + 3000));
        assertEquals(5, Ui.players.size());
        assertTrue(activity.isAutoPlaying());
    }

    @Test
    public void intervalDialogStoresOnConfirmOnly() {
        ShowPhraseActivityViewpager activity = start("REQUEST_FROM", 3, "GROUP_ID", 2);
        openPlayMenu(activity);
        clickPopupItem(R.id.menu_auto_repeat_time);
        // The label starts at "3 seconds". Progress 4 shows "5 seconds", so the label equals
        // progress plus one.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("3 seconds", text(dialog, R.id.dialog_interval_label));
        ((SeekBar) dialog.findViewById(R.id.seekBar_interval)).setProgress(4);
        assertEquals("5 seconds", text(dialog, R.id.dialog_interval_label));
        // Cancel closes the dialog without writing the interval key.
        click(dialog, R.id.btn_cancel);
        assertFalse(prefs().contains("pref_play_audio_interval_time"));

        clickPopupItem(R.id.menu_auto_repeat_time);
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((SeekBar) dialog.findViewById(R.id.seekBar_interval)).setProgress(4);
        // Confirm stores 5, updates the interval title in the play menu and closes the dialog.
        click(dialog, R.id.btn_confirm);
        assertEquals(5, prefs().getInt("pref_play_audio_interval_time", 0));
        assertEquals("Interval : 5 seconds", activity.popupMenu.getMenu().getItem(1).getTitle().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void screenOnItemStoresAndAppliesTheWindowFlag() {
        ShowPhraseActivityViewpager activity = start("REQUEST_FROM", 3, "GROUP_ID", 2);
        // The keep-screen-on window flag is set at start when nothing is stored.
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue((activity.getWindow().getAttributes().flags & keepOn) != 0);
        openPlayMenu(activity);
        // Each tap flips the stored PREF_SCREEN_ON value and clears or sets the window flag to
        // match.
        clickPopupItem(R.id.menu_screen_on);
        assertFalse(prefs().getBoolean("PREF_SCREEN_ON", true));
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
        clickPopupItem(R.id.menu_screen_on);
        assertTrue(prefs().getBoolean("PREF_SCREEN_ON", false));
        assertTrue((activity.getWindow().getAttributes().flags & keepOn) != 0);
    }

    @Test
    public void pauseFocusLossRotationAndCardActionsStopAutoPlay() {
        ShowPhraseActivityViewpager activity = autoPlayThreeCards();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The test calls the focus listener from the activity's last audio focus request directly.
        // A transient loss stops auto play and brings the "Play" title back.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(activity.isAutoPlaying());
        assertEquals("Play", nav(activity).getMenu().getItem(2).getTitle().toString());

        ActivityController<ShowPhraseActivityViewpager> controller = launch("REQUEST_FROM", 4, "GROUP_ID", 3);
        activity = controller.get();
        openPlayMenu(activity);
        clickPopupItem(R.id.menu_auto_play);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Rotating to landscape stops auto play. The controller still returns the same activity,
        // so the activity was not recreated.
        controller.configurationChange(landscape);
        assertFalse(activity.isAutoPlaying());
        assertEquals(activity, controller.get());

        openPlayMenu(activity);
        clickPopupItem(R.id.menu_auto_play);
        // A star tap on a card also stops auto play.
        click(card(activity, "右に曲がってください"), R.id.btn_remember);
        assertFalse(activity.isAutoPlaying());

        openPlayMenu(activity);
        clickPopupItem(R.id.menu_auto_play);
        // Pausing the activity stops auto play. Ui.players is still empty ten seconds later, so no
        // clip starts afterwards.
        controller.pause();
        assertFalse(activity.isAutoPlaying());
        idleFor(10000);
        assertTrue(Ui.players.isEmpty());
    }

    @Test
    public void bottomBackFinishesAndFinishReturnsOk() {
        ShowPhraseActivityViewpager activity = start("REQUEST_FROM", 3, "GROUP_ID", 2);
        // The back item finishes the activity. The finish item also finishes it and sets
        // RESULT_OK.
        nav(activity).setSelectedItemId(R.id.navigation_back);
        assertTrue(activity.isFinishing());
        activity = start("REQUEST_FROM", 3, "GROUP_ID", 2);
        nav(activity).setSelectedItemId(R.id.navigation_finish);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
