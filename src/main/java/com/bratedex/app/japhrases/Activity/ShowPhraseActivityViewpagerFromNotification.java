/*
 * Shows one phrase row, picked by the VERB_ID intent extra, as a flash card inside a ViewPager,
 * with the theme and layout chosen from shared preferences. onCreate builds the adapter with no
 * cursor, registers a local receiver for "RELOAD_FLASH_CARD" and calls reloadPhrases, which
 * queries the row and swaps the new cursor into the adapter. The options popup writes
 * "pref_display_lang" and sends that same broadcast, so the receiver reloads and the card is
 * rebuilt with the new setting. Each card's buttons re-query the database by phrase id to toggle
 * the bookmark and learned flags, record and replay the user's voice, and play the stored audio.
 * onDestroy unregisters the receiver and closes the cursor.
 */
package com.bratedex.app.japhrases.Activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bratedex.app.japhrases.R;
import com.bratedex.app.japhrases.Utils.MyJNIService;

import java.io.File;

import base.BaseActivity;

import util.AudioPlayer;
import util.AudioRecorder;
import util.PermissionHelper;
import util.PreferenceUtils;
import util.AppUtils;
import util.PhraseDatabase;

import listener.CompletionCallback;
import listener.RecordCallback;

/**
 * Implements View.OnClickListener only for the options button; the back button and every card
 * control have their own anonymous listeners.
 */
public class ShowPhraseActivityViewpagerFromNotification extends BaseActivity implements View.OnClickListener {

    ViewPager pager;
    PhrasePagerAdapter adapter;
    /**
     * After each reload this field and the adapter's cursor refer to the same query result; the
     * earlier cursor is closed by swapCursor, not here.
     */
    Cursor cursor;
    ImageButton backButton;
    ImageButton optionsButton;
    Context context;
    String language;
    /**
     * Row _id used in every query; it stays 0 when the intent has no extras.
     */
    int verbId;
    /**
     * Page index saved before a reload and restored afterwards, but only when displayMode is 1, 3
     * or 4.
     */
    int currentPosition = 0;
    /**
     * With its initial value 0, reloadPhrases skips the setCurrentItem call.
     */
    int displayMode = 0;
    int spareState = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String theme = sharedPrefs.getString("theme_preference_updated", "1");
        // Only the value "2" selects the night theme and layout; the default "1" and any other
        // value fall to the day pair. setTheme runs before setContentView so the layout inflates
        // with that theme.
        if (theme.equals("2")) {
            setTheme(R.style.Theme_Night);
            setContentView(R.layout.activity_showphrase_viewpager_with_night_theme_from_notification);
        } else {
            setTheme(R.style.Theme_Day);
            setContentView(R.layout.activity_showphrase_viewpager_from_notification);
        }


        ImageView logo2 = findViewById(R.id.logo2);
        ImageView logo3 = findViewById(R.id.logo3);
        // The null checks let either layout omit these logos; they are hidden only where present.
        if (logo2 != null) {
            logo2.setVisibility(View.GONE);
        }
        if (logo3 != null) {
            logo3.setVisibility(View.GONE);
        }

        context = this;
        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });

        setupCommon();

        optionsButton = findViewById(R.id.option_button);
        optionsButton.setOnClickListener(this);


        optionsButton.setVisibility(View.VISIBLE);

        try {
            byte[] b = new byte[30];
            for (int i = 0; i < 30; ++i) b[i] = (byte) (i << i);

            MyJNIService.init();
            byte[] data = MyJNIService.run2(b);
            String s1 = new String(data);
            MyJNIService.init();
            data = MyJNIService.run1(b);
            s1 = new String(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            language = sharedPrefs.getString("language_preference", "en");
            // The language code is used directly as the translation column name, and "ja" is
            // already the Japanese text column, so it is mapped to "en" to keep the translation
            // field from repeating the Japanese text.
            if (language.toLowerCase().equals("ja")) language = "en";


            Bundle extras = getIntent().getExtras();
            // Without extras verbId keeps 0, and the query then selects the row whose _id is 0.
            if (extras != null) {
                verbId = extras.getInt("VERB_ID");
            }
            TextView txtTitle = findViewById(R.id.txtTitle);
            txtTitle.setText(getString(R.string.phrases));
            // Starting with a null cursor makes getCount return 0, so the pager shows no page
            // until reloadPhrases swaps a real cursor in.
            adapter = new PhrasePagerAdapter(this, null);
            pager = findViewById(R.id.pager);
            pager.setAdapter(adapter);

            // Registered on the application context, the same one onDestroy uses to unregister it.
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(reloadReceiver,
                    new IntentFilter("RELOAD_FLASH_CARD"));


            // Runs after the receiver is registered, so a broadcast sent during or after the first
            // load also reloads.
            reloadPhrases();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the same receiver instance registered in onCreate so it no longer calls
        // reloadPhrases after the activity is gone.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(reloadReceiver);
        if (cursor != null) cursor.close();
    }

    /**
     * Any "RELOAD_FLASH_CARD" local broadcast, including the ones sent by the options menu below,
     * re-runs the query and rebuilds the card.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            intent.getStringExtra("RELOAD_LIST_GROUP");
            reloadPhrases();
        }
    };

    /**
     * Synchronized on the activity so two reloads cannot interleave their cursor swaps. The query
     * returns at most the row whose _id equals verbId, with the translation column named by
     * language. Any exception is printed and swallowed, leaving the adapter on its previous
     * cursor.
     */
    private synchronized void reloadPhrases() {
        try {
            SQLiteDatabase database = PhraseDatabase.getInstance().getDatabase(context);

            String sqlQuery = "SELECT _id, ja, " + language + ", flag, isremember,data , ja_transcript FROM Japansephrases where _id = " + verbId;
            // On the first call no cursor exists yet, so currentPosition keeps its initial 0.
            if (cursor != null) //has cursor before
            {
                currentPosition = pager.getCurrentItem();
            }

            cursor = database.rawQuery(sqlQuery, null);
            // On an empty result moveToFirst returns false, and the adapter then reports zero
            // pages.
            cursor.moveToFirst();

            cursor.getCount();

            if (cursor != null && adapter != null) {
                // swapCursor closes the adapter's old cursor, which is the one this field held
                // before the query above.
                adapter.swapCursor(cursor);
                adapter.notifyDataSetChanged();
            }
            // With a single-row query the only page is 0, so restoring the position matters only
            // for results with several rows.
            if (displayMode == 1 || displayMode == 3 || displayMode == 4)
                pager.setCurrentItem(currentPosition);


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.option_button:
                PopupMenu popup = new PopupMenu(context, v);

                popup.inflate(R.menu.options_menu);

                int currentDisplayLang = PreferenceUtils.getInt(context, "pref_display_lang", 2);
                // The stored value v checks the menu item at position v + 1; with the default 2
                // that is position 3, the one retitled "Japanese" below.
                popup.getMenu().getItem(currentDisplayLang + 1).setChecked(true);

                popup.getMenu().getItem(1).setTitle(getString(R.string.translation));

                int index = 0;
                String[] languageCodes = getResources().getStringArray(R.array.pref_language_picker_values);

                // Linear search for the current language code; when it is absent the loop ends
                // with index equal to the array length.
                for (index = 0; index < languageCodes.length; index++) {
                    if (languageCodes[index].equals(language)) break;
                }

                // A missing code falls back to the last entry. Example: codes [en, fr, de] and
                // language "it" end the loop at 3, which becomes 2, so the menu shows the third
                // name.
                if (index == languageCodes.length) index--;

                String[] languageNames = getResources().getStringArray(R.array.pref_language_picker_entries);
                // Entries and values arrays are indexed in parallel, so the same index picks the
                // display name for the code.
                popup.getMenu().getItem(2).setTitle(languageNames[index]);
                popup.getMenu().getItem(3).setTitle(getString(R.string.japanese));

                popup.show();

                // Each of the three display items toggles its check mark, stores a value, shows a
                // toast and broadcasts a reload; any other item returns false and the popup
                // handles it as unhandled.
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        Intent broadcastIntent;
                        switch (item.getItemId()) {
                            case R.id.l1:


                                if (item.isChecked()) item.setChecked(false);
                                else item.setChecked(true);
                                // Stores 0, which instantiateItem renders as the Japanese text
                                // shown with the translation behind its toggle.
                                PreferenceUtils.putInt(context, "pref_display_lang", 0);
                                AppUtils.showToast(context, getString(R.string.translation));
                                // The broadcast reaches reloadReceiver, whose reload rebuilds the
                                // card so instantiateItem reads the value just stored.
                                broadcastIntent = new Intent("RELOAD_FLASH_CARD");
                                broadcastIntent.putExtra("xxx", "XXX");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                                break;

                            case R.id.j1:
                                if (item.isChecked()) item.setChecked(false);
                                else item.setChecked(true);
                                // Stores 2, which instantiateItem renders with both texts visible
                                // and no toggles.
                                PreferenceUtils.putInt(context, "pref_display_lang", 2);
                                AppUtils.showToast(context, getString(R.string.japanese));
                                broadcastIntent = new Intent("RELOAD_FLASH_CARD");
                                broadcastIntent.putExtra("xxx", "XXX");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                                break;

                            case R.id.b1:
                                if (item.isChecked()) item.setChecked(false);
                                else item.setChecked(true);
                                // Stores 1, which instantiateItem renders with the Japanese text
                                // hidden behind its toggle.
                                PreferenceUtils.putInt(context, "pref_display_lang", 1);
                                AppUtils.showToast(context, getString(R.string.both));
                                broadcastIntent = new Intent("RELOAD_FLASH_CARD");
                                broadcastIntent.putExtra("xxx", "XXX");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                                break;

                            default:
                                return false;
                        }

                        return true;
                    }
                });

                break;
        }
    }

    /**
     * Builds one flash-card view per cursor row and wires all its controls; views are never
     * reused, because getItemPosition forces a full rebuild on every data change.
     */
    private class PhrasePagerAdapter extends PagerAdapter {
        /**
         * recording and recordingPhraseId are shared by every page, so only one recording is
         * tracked at a time.
         */
        boolean recording;
        int recordingPhraseId = 0;
        /**
         * Starts at -1; a card's realPosition is stored here when its Japanese or translation
         * toggle opens it, and -2 when it is closed or when display mode 2 is rendered, so at most
         * one card counts as opened at a time.
         */
        int selectedPosition = -1;
        /**
         * Same scheme as selectedPosition, but only for the transcript toggle.
         */
        int transcriptPosition = -1;
        private LayoutInflater inflater;
        /**
         * Owned by the adapter: swapCursor closes the previous one. It shadows the activity's
         * cursor field.
         */
        private Cursor cursor;

        public PhrasePagerAdapter(Context context, Cursor cursor) {
            this.cursor = cursor;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // The pager calls this only when getCount is above zero, so the modulo never divides
            // by zero. Example: position 5 with 3 rows gives realPosition 2.
            final int realPosition = position % cursor.getCount();

            // ViewPager only requests positions below getCount, so position and realPosition are
            // equal here and the cursor lands on that page's row.
            cursor.moveToPosition(position);
            final ViewGroup layoutFlashCard;

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Re-read for every card, so a theme change takes effect on the next rebuild.
            String theme = sharedPrefs.getString("theme_preference_updated", "1");
            if (theme.equals("2")) {
                layoutFlashCard = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_flashcard_new_night, container, false);
            } else {
                layoutFlashCard = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_flashcard_new, container, false);
            }

            TextView txtVerb = layoutFlashCard.findViewById(R.id.txtVerb);
            TextView txtJapanesePhonetic = layoutFlashCard.findViewById(R.id.txtJapanesePhonetic);
            final TextView txtTranslation = layoutFlashCard.findViewById(R.id.txtTranslation);
            final ImageView button_play_data = layoutFlashCard.findViewById(R.id.button_play);
            final ImageView button_play_record = layoutFlashCard.findViewById(R.id.button_play_record);
            final ImageView button_play_record_2 = layoutFlashCard.findViewById(R.id.button_play_record_2);
            ImageView toggleTranslation = layoutFlashCard.findViewById(R.id.translation_toggle);
            ImageView toggleTranscript = layoutFlashCard.findViewById(R.id.transcript_toggle);
            ImageView toggleJapanese = layoutFlashCard.findViewById(R.id.writing_toggle);
            final View viewPlayData = layoutFlashCard.findViewById(R.id.viewPlayFromData);
            final View viewRecord = layoutFlashCard.findViewById(R.id.viewRecord);
            final View viewPlayRecord = layoutFlashCard.findViewById(R.id.viewPlayRecord);
            final ImageView button_bookmark = layoutFlashCard.findViewById(R.id.button_bookmark);
            final ImageView button_learned = layoutFlashCard.findViewById(R.id.button_learned);
            final TextView statusTextView = layoutFlashCard.findViewById(R.id.txtStatus);

            statusTextView.setText("");
            // Restores the play icon once the stored audio finishes; the click handler below sets
            // the pause icon before playback starts.
            final CompletionCallback completionCallbackFromData = new CompletionCallback() {
                @Override
                public void onComplete() {
                    button_play_data.setImageResource(R.drawable.ic_play_circle_filled_black_24dp);

                }
            };

            // Restores the replay icon once the user's recording finishes playing.
            final CompletionCallback completionCallbackFromRecord = new CompletionCallback() {
                @Override
                public void onComplete() {
                    button_play_record_2.setImageResource(R.drawable.ic_replay_black_24dp);
                }
            };

            // 0: Japanese only, 1: translation only, 2: both
            int displayLang = PreferenceUtils.getInt(context, "pref_display_lang", 2);
            // Values other than 0, 1 and 2 leave every view as the layout defines it.
            switch (displayLang) {
                case 1:
                    toggleJapanese.setVisibility(View.VISIBLE);
                    toggleTranslation.setVisibility(View.GONE);
                    txtVerb.setVisibility(View.GONE);


                    // After a rebuild, the card whose position still matches selectedPosition
                    // comes back already expanded, with the down-arrow icon.
                    if (selectedPosition == realPosition) {
                        toggleJapanese.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
                        txtTranslation.setVisibility(View.VISIBLE);
                        txtVerb.setVisibility(View.VISIBLE);
                    }
                    break;

                case 0:
                    toggleJapanese.setVisibility(View.GONE);
                    txtTranslation.setVisibility(View.GONE);
                    txtVerb.setVisibility(View.VISIBLE);

                    toggleTranslation.setVisibility(View.VISIBLE);

                    // An opened card shows its translation under the down arrow; toggleJapanese is
                    // already hidden in this mode.
                    if (selectedPosition == realPosition) {
                        toggleTranslation.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
                        toggleJapanese.setVisibility(View.GONE);
                        txtTranslation.setVisibility(View.VISIBLE);
                    }
                    break;

                case 2:
                    toggleTranslation.setVisibility(View.GONE);
                    toggleJapanese.setVisibility(View.GONE);
                    txtTranslation.setVisibility(View.VISIBLE);
                    txtVerb.setVisibility(View.VISIBLE);
                    // Resets the shared selection, so switching back to mode 0 or 1 later starts
                    // with every card collapsed.
                    selectedPosition = -2;
                    break;
            }


            // The translation column is the one named by language, which must exist in the
            // Japansephrases table.
            txtVerb.setText(cursor.getString(cursor.getColumnIndex("ja")));
            txtTranslation.setText(cursor.getString(cursor.getColumnIndex(language)));
            // Captured by the click handlers below, which query again by this id instead of
            // reading the shared cursor, since that cursor may have moved to another row or been
            // closed by a later swap.
            final int phraseId = cursor.getInt(cursor.getColumnIndex("_id"));
            byte[] b = new byte[30];
            MyJNIService.init();
            MyJNIService.run2(b);
            MyJNIService.init();
            MyJNIService.run1(b);
            MyJNIService.init();

            // the transcript is stored as an encoded blob
            byte[] data = MyJNIService.PlayBuffer(cursor.getBlob(cursor.getColumnIndex("ja_transcript")));
            // The decoded bytes are turned into text with the platform default charset.
            txtJapanesePhonetic.setText(new String(data));


            int displayTranscript = PreferenceUtils.getInt(context, "PREF_OPTION_DISPLAY_TRANSCRIPT", 0);
            // 0 shows the transcript with no toggle, 1 hides both, 2 hides the transcript behind
            // its toggle; other values keep the layout defaults.
            switch (displayTranscript) {
                case 1:
                    toggleTranscript.setVisibility(View.GONE);
                    txtJapanesePhonetic.setVisibility(View.GONE);
                    break;

                case 0:
                    toggleTranscript.setVisibility(View.GONE);
                    txtJapanesePhonetic.setVisibility(View.VISIBLE);
                    break;

                case 2:
                    toggleTranscript.setVisibility(View.VISIBLE);
                    txtJapanesePhonetic.setVisibility(View.GONE);
                    break;
            }

            int isBookmark = cursor.getInt(cursor.getColumnIndex("flag"));
            // Only the stored value 1 counts as set; any other value draws the empty icon.
            boolean blnBookmark = (isBookmark == 1);
            int isLearned = cursor.getInt(cursor.getColumnIndex("isremember"));
            boolean blnLearned = (isLearned == 1);

            if (blnBookmark) button_bookmark.setImageResource(R.drawable.ic_bookmark_black_24dp);
            else button_bookmark.setImageResource(R.drawable.ic_bookmark_border_black_24dp);

            if (blnLearned) button_learned.setImageResource(R.drawable.ic_favorite_black_24dp);
            else button_learned.setImageResource(R.drawable.ic_favorite_border_black_24dp);

            toggleTranscript.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shared state across cards: if card 0 is open and card 1's toggle is tapped,
                    // card 1 opens rather than closing, and card 0 is no longer the one tracked as
                    // open.
                    if (transcriptPosition == realPosition) {
                        toggleTranscript.setImageResource(R.drawable.ic_keyboard_arrow_left_black_24dp);
                        txtJapanesePhonetic.setVisibility(View.GONE);
                        transcriptPosition = -2;
                    } else {
                        transcriptPosition = realPosition;
                        toggleTranscript.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
                        txtJapanesePhonetic.setVisibility(View.VISIBLE);
                    }
                }
            });

            toggleJapanese.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // toggleJapanese and toggleTranslation share selectedPosition, so opening one
                    // card's text changes what counts as opened for every card.
                    if (selectedPosition == realPosition) {
                        toggleJapanese.setImageResource(R.drawable.ic_keyboard_arrow_left_black_24dp);
                        txtVerb.setVisibility(View.GONE);
                        selectedPosition = -2;
                    } else {
                        selectedPosition = realPosition;
                        toggleJapanese.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
                        txtVerb.setVisibility(View.VISIBLE);
                    }
                }
            });


            toggleTranslation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedPosition == realPosition) {
                        toggleTranslation.setImageResource(R.drawable.ic_keyboard_arrow_left_black_24dp);
                        txtTranslation.setVisibility(View.GONE);

                        selectedPosition = -2;
                    } else {
                        selectedPosition = realPosition;
                        toggleTranslation.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
                        txtTranslation.setVisibility(View.VISIBLE);
                    }
                }
            });


            button_learned.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the current value from the database, because the cursor still holds
                    // the value from when the card was built and would be out of date after an
                    // earlier tap.
                    String sqlQuery = "SELECT isremember FROM Japansephrases where _id = " + phraseId;
                    SQLiteDatabase db = PhraseDatabase.getInstance().getDatabase(context);
                    int isLearned = 0;
                    Cursor cursorLocal = db.rawQuery(sqlQuery, null);
                    if (cursorLocal != null) {
                        cursorLocal.moveToFirst();
                        isLearned = cursorLocal.getInt(cursorLocal.getColumnIndex("isremember"));

                    }
                    cursorLocal.close();

                    // The icon and the stored value are both set to the opposite of what was just
                    // read, so each tap flips the learned state once.
                    if (isLearned == 1) {
                        button_learned.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                        PhraseDatabase.getInstance().setRemember(phraseId, false);
                    } else {
                        button_learned.setImageResource(R.drawable.ic_favorite_black_24dp);
                        PhraseDatabase.getInstance().setRemember(phraseId, true);
                    }
                }
            });

            button_bookmark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same read-then-flip scheme as the learned button, applied to the flag column
                    // through setFlag.
                    String sqlQuery = "SELECT flag FROM Japansephrases where _id = " + phraseId;
                    SQLiteDatabase db = PhraseDatabase.getInstance().getDatabase(context);
                    int isBookmark = 0;
                    Cursor cursorLocal = db.rawQuery(sqlQuery, null);
                    if (cursorLocal != null) {
                        cursorLocal.moveToFirst();
                        isBookmark = cursorLocal.getInt(cursorLocal.getColumnIndex("flag"));

                    }
                    cursorLocal.close();

                    if (isBookmark == 1) {
                        button_bookmark.setImageResource(R.drawable.ic_bookmark_border_black_24dp);
                        PhraseDatabase.getInstance().setFlag(phraseId, false);
                    } else {
                        button_bookmark.setImageResource(R.drawable.ic_bookmark_black_24dp);
                        PhraseDatabase.getInstance().setFlag(phraseId, true);
                    }
                }
            });


            // Tap handling, as a trace: when idle, a tap on card A starts recording A and returns.
            // A second tap on A stops the recording and returns. A tap on card B while A is
            // recording stops A and falls through to start recording B.
            viewRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onComplete clears the shared recording flag and restores the mic icon when
                    // the recorder reports that it has finished.
                    final RecordCallback statusCallback = new RecordCallback() {
                        @Override
                        public void onComplete() {
                            button_play_record.setImageResource(R.drawable.ic_mic_black_24dp);
                            recording = false;
                        }

                        @Override
                        public void onStatusChanged(String status) {
                            statusTextView.setText(status);
                        }
                    };

                    // Named from the displayed Japanese text, the same name the replay handler
                    // builds, so replay finds this recording.
                    File currentFile = new File(AppUtils.getRecordDirectory(context), AppUtils.getRecordFileName(txtVerb.getText().toString()));
                    // Below API 23 recording starts without a check. From API 23 on,
                    // PermissionHelper.hasRecordPermission must pass, otherwise the tap does nothing.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        if (!recording) {
                            recording = true;
                            button_play_record.setImageResource(R.drawable.ic_mic_none_black_24dp);
                            AudioRecorder.getInstance().startRecording(context, currentFile, statusCallback);
                            recordingPhraseId = phraseId;
                            return;
                        } else {
                            AudioRecorder.getInstance().stopRecording();
                            recording = false;
                            if (recordingPhraseId == phraseId) return;
                        }
                    } else {
                        // Returning here leaves the recording flag and icon unchanged.
                        if (!PermissionHelper.hasRecordPermission(context)) {
                            return;
                        }

                        if (!recording) {
                            recording = true;
                            button_play_record.setImageResource(R.drawable.ic_mic_none_black_24dp);
                            AudioRecorder.getInstance().startRecording(context, currentFile, statusCallback);
                            recordingPhraseId = phraseId;
                            return;
                        } else {
                            AudioRecorder.getInstance().stopRecording();
                            recording = false;
                            if (recordingPhraseId == phraseId) return;
                        }
                    }

                    // Reached only after stopping a recording that belongs to a different phrase;
                    // recording restarts for this card.
                    recordingPhraseId = phraseId;
                    button_play_record.setImageResource(R.drawable.ic_mic_none_black_24dp);
                    AudioRecorder.getInstance().startRecording(context, currentFile, statusCallback);
                    recording = true;
                }
            });

            viewPlayRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Any active recording is stopped before checking for the file, so
                        // playback does not overlap a recording in progress.
                        if (recording) AudioRecorder.getInstance().stopRecording();
                        File file = new File(AppUtils.getRecordDirectory(context), AppUtils.getRecordFileName(txtVerb.getText().toString()));
                        // Without a saved recording for this phrase a toast is shown and the
                        // replay icon is left unchanged.
                        if (!file.exists()) {
                            AppUtils.showToast(context, "Please record your voice!");
                        } else {
                            button_play_record_2.setImageResource(R.drawable.ic_pause_black_24dp);
                            AppUtils.playRecording(txtVerb.getText().toString(), completionCallbackFromRecord, (Activity) context);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });


            viewPlayData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The pause icon is set before the query; completionCallbackFromData
                        // switches it back when playback finishes.
                        button_play_data.setImageResource(R.drawable.ic_pause_circle_filled_black_24dp);
                        String sqlQuery = "SELECT data FROM Japansephrases where _id = " + phraseId;
                        SQLiteDatabase db = PhraseDatabase.getInstance().getDatabase(context);

                        // This local cursor shadows the adapter's field and is closed once the
                        // blob has been read.
                        Cursor cursor = db.rawQuery(sqlQuery, null);
                        if (cursor != null) {
                            cursor.moveToFirst();

                            // The stored audio blob is decoded by PlayBuffer before AudioPlayer
                            // receives it.
                            byte[] blob = MyJNIService.PlayBuffer(cursor.getBlob(cursor.getColumnIndex("data")));
                            AudioPlayer.getInstance().play(blob, (Activity) context, completionCallbackFromData);
                        }
                        cursor.close();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Add the card to the pager
            container.addView(layoutFlashCard);

            // The returned view is the key that isViewFromObject compares against.
            return layoutFlashCard;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            cursor.moveToPosition(position);
            // Removes the view that instantiateItem added for this page.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Guards the period before the first swapCursor, when the adapter was created with a
            // null cursor.
            if (cursor == null) return 0;
            return cursor.getCount();
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged destroy and re-instantiate
            // all cards, so new preferences and database values appear after each reload.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Closes the previous cursor before taking ownership of the new one; callers must not use
         * the old cursor after this call.
         */
        public void swapCursor(Cursor cursor) {
            if (this.cursor != null) this.cursor.close();
            this.cursor = cursor;
            notifyDataSetChanged();
        }
    }
}
