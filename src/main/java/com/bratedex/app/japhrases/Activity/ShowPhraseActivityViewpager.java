/*
 * Shows a swipeable deck of Japanese phrase cards read from the Japansephrases SQLite table, with
 * playback of each phrase's stored audio, voice recording and replay, and flag and remember
 * toggles. onCreate reads the theme, language and launch extras, builds an empty PhraseAdapter and
 * calls reloadPhrases. reloadPhrases picks a query from requestFrom and the remember filter, swaps
 * the resulting cursor into the adapter and restores the page. The display popup stores
 * preferences and sends a local RELOAD_FLASH_CARD broadcast, which this activity receives to run
 * reloadPhrases again so every card is rebuilt with the new settings. Auto play is a Handler loop:
 * autoPlayRunnable moves the pager and plays audio, and the audio completion callback posts the
 * next run after intervalMillis; stopAutoPlay, pausing, orientation changes and loss of audio
 * focus end it.
 */
package com.bratedex.app.japhrases.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.bratedex.app.japhrases.R;
import com.bratedex.app.japhrases.Utils.MyJNIService;

import java.io.File;
import java.util.Random;

import base.BaseActivity;

import util.AppUtils;
import util.AudioPlayer;
import util.AudioRecorder;
import util.PermissionHelper;
import util.PhraseDatabase;
import util.PreferenceUtils;

import listener.CompletionCallback;
import listener.RecordCallback;

/**
 * Serves as the click listener for the language button, the bottom navigation listener and the
 * audio focus listener; onCreate registers this activity for all three.
 */
public class ShowPhraseActivityViewpager extends BaseActivity implements View.OnClickListener, BottomNavigationView.OnNavigationItemSelectedListener, AudioManager.OnAudioFocusChangeListener {

    private AudioManager audioManager;
    /**
     * Starts with no cursor and receives every query result through swapCursor in reloadPhrases.
     */
    PhraseAdapter adapter;
    Context context;
    ViewPager viewPager;
    /**
     * The latest query result. The adapter closes the previous one when a new one is swapped in,
     * and onDestroy closes the last one.
     */
    Cursor cursor;

    /**
     * Name of the translation column selected next to ja. It is read from language_preference, and
     * a ja setting is mapped to en.
     */
    String languageCode;
    int verbId;
    ImageButton langButton;
    ImageButton backButton;
    /**
     * Page to show after a load. The first load uses LISTPOSITION from the launch extras, and
     * later reloads use the pager's current page.
     */
    int position = 0;
    /**
     * Launch source that chooses both the query and the title: 1 flagged phrases, 2 search by
     * groupLetter, 3 a category group, 4 a block of ten ids.
     */
    int requestFrom = 0;
    /**
     * Category index for source 3, or block number for source 4. A value of zero or below selects
     * the flagged phrases instead.
     */
    int groupId = 0;
    TextView titleText;
    /**
     * Search prefix for source 2. Source 3 also compares it with "*" when it builds the title
     * counter.
     */
    String groupLetter = "";

    // auto play:
    private Handler handler;
    /**
     * Gap in milliseconds between the end of one clip and the next auto play step. onCreate
     * replaces it with the stored number of seconds times 1000.
     */
    private int intervalMillis = 3000;
    /**
     * Page that sequential auto play last advanced to. onPageSelected also updates it on manual
     * swipes, and starting auto play sets it to -1.
     */
    private int currentPage = 0;
    /**
     * Copy of PREF_AUDIO_REPEAT. When it is set, sequential auto play wraps from the last page to
     * the first instead of stopping.
     */
    boolean repeatEnabled = false;
    /**
     * Copy of PREF_AUDIO_SHUTTLE. When it is set, each auto play step jumps to a random page
     * instead of the next one.
     */
    boolean shuttleEnabled = false;
    boolean screenOnEnabled = false;

    BottomNavigationView bottomNav;
    /**
     * True while the Handler loop should continue. autoPlayRunnable returns at once when it is
     * false, which also ends a loop whose audio callback arrives after a stop.
     */
    boolean autoPlaying = false;
    TextView intervalLabel;
    SeekBar intervalSeekBar;
    Button confirmButton;
    Button cancelButton;
    /**
     * Views of the interval dialog, held in fields so the seek bar and button listeners can reach
     * them. Each showIntervalDialog call reassigns them.
     */
    AlertDialog intervalDialog;

    @Override
    public void onClick(View v) {
        // The display options popup is built anew on every tap from the stored preferences, so its
        // check marks match what the cards currently show.
        if (v.getId() == R.id.btn_lang_flashcard) {
            final PopupMenu popup = new PopupMenu(ShowPhraseActivityViewpager.this.context, v);
            popup.inflate(R.menu.popup_option_menu);
            int languagePref = PreferenceUtils.getInt(ShowPhraseActivityViewpager.this.context, "pref_display_lang", 2);
            // Menu positions 1 to 3 hold the three display choices, hence the +1. For example,
            // pref_display_lang 2 checks item 3.
            popup.getMenu().getItem(languagePref + 1).setChecked(true);
            popup.getMenu().getItem(1).setTitle(getString(R.string.toast_msg_display_original));
            String[] langs = ShowPhraseActivityViewpager.this.getResources().getStringArray(R.array.lang_array);
            int i = 0;
            // Finds languageCode in lang_array so that the entry at the same index of
            // lang_display_array can label item 2; the two arrays are read as parallel lists.
            while (i < langs.length && !langs[i].equals(languageCode)) {
                i++;
            }
            // When no entry matches, i equals the length and is stepped back to the last entry.
            // For example, a length of 5 gives index 4, which keeps the array access in range.
            if (i == langs.length) i--;
            String[] langs_text = ShowPhraseActivityViewpager.this.getResources().getStringArray(R.array.lang_display_array);
            popup.getMenu().getItem(2).setTitle(langs_text[i]);
            popup.getMenu().getItem(3).setTitle(getString(R.string.toast_msg_show_phrase_and_translation));
            int transcriptType = PreferenceUtils.getInt(ShowPhraseActivityViewpager.this.context, "PREF_OPTION_DISPLAY_TRANSCRIPT", 0);
            // The transcript choices sit at positions 5 to 7, so mode 0 checks item 5 and mode 2
            // checks item 7.
            popup.getMenu().getItem(5 + transcriptType).setChecked(true);

            popup.show();

            // Each handled choice stores its preference, shows a toast and sends
            // RELOAD_FLASH_CARD. Cards read these preferences only when they are built, so the
            // broadcast is what makes the visible cards change.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();
                    Intent intent = null;
                    switch (id) {
                        case R.id.menu_language_original:  //0:
                            // The check mark flips here, but the popup is rebuilt from the stored
                            // preferences the next time it opens.
                            if (item.isChecked())
                                item.setChecked(false);
                            else
                                item.setChecked(true);
                            // Display mode 0 shows only the Japanese text, with a per-card button
                            // that reveals the translation.
                            PreferenceUtils.putInt(ShowPhraseActivityViewpager.this.context, "pref_display_lang", 0);
                            AppUtils.showToast(ShowPhraseActivityViewpager.this.context, getString(R.string.toast_msg_display_original));
                            intent = new Intent("RELOAD_FLASH_CARD");
                            break;
                        case R.id.menu_language_default:  //1:
                            if (item.isChecked())
                                item.setChecked(false);
                            else
                                item.setChecked(true);
                            // Display mode 1 shows only the translation, with a per-card button
                            // that reveals the Japanese text.
                            PreferenceUtils.putInt(ShowPhraseActivityViewpager.this.context, "pref_display_lang", 1);
                            AppUtils.showToast(ShowPhraseActivityViewpager.this.context, getString(R.string.toast_msg_display_default));
                            intent = new Intent("RELOAD_FLASH_CARD");
                            break;
                        case R.id.menu_language_show_phrase_and_translation:  //2:
                            if (item.isChecked())
                                item.setChecked(false);
                            else
                                item.setChecked(true);
                            // Display mode 2 shows both texts and hides both reveal buttons.
                            PreferenceUtils.putInt(ShowPhraseActivityViewpager.this.context, "pref_display_lang", 2);
                            AppUtils.showToast(ShowPhraseActivityViewpager.this.context, getString(R.string.toast_msg_show_phrase_and_translation));
                            intent = new Intent("RELOAD_FLASH_CARD");
                            break;
                        case R.id.menu_show_phonetic_text_default:  //0
                            if (item.isChecked())
                                item.setChecked(false);
                            else
                                item.setChecked(true);
                            // Transcript mode 0 shows the transcript on every card, mode 1 hides
                            // it, and mode 2 hides it behind a per-card reveal button.
                            PreferenceUtils.putInt(ShowPhraseActivityViewpager.this.context, "PREF_OPTION_DISPLAY_TRANSCRIPT", 0);
                            AppUtils.showToast(ShowPhraseActivityViewpager.this.context, getString(R.string.toast_msg_show_phonetic_text));
                            intent = new Intent("RELOAD_FLASH_CARD");
                            break;
                        case R.id.menu_show_phonetic_text_hide:  //1
                            if (item.isChecked())
                                item.setChecked(false);
                            else
                                item.setChecked(true);
                            PreferenceUtils.putInt(ShowPhraseActivityViewpager.this.context, "PREF_OPTION_DISPLAY_TRANSCRIPT", 1);
                            AppUtils.showToast(ShowPhraseActivityViewpager.this.context, getString(R.string.toast_msg_hide_phonetic_text_and));
                            intent = new Intent("RELOAD_FLASH_CARD");
                            break;
                        case R.id.menu_show_phonetic_text_allow_click:  //2
                            if (item.isChecked())
                                item.setChecked(false);
                            else
                                item.setChecked(true);
                            PreferenceUtils.putInt(ShowPhraseActivityViewpager.this.context, "PREF_OPTION_DISPLAY_TRANSCRIPT", 2);
                            AppUtils.showToast(ShowPhraseActivityViewpager.this.context, getString(R.string.toast_msg_hide_phonetic_text_and_allow_click));
                            intent = new Intent("RELOAD_FLASH_CARD");
                            break;
                        // Items this listener does not handle return false before the broadcast,
                        // so intent is set whenever the lines below run.
                        default:
                            return false;
                    }

                    intent.putExtra("xxx", "XXX");
                    // Goes through LocalBroadcastManager to reloadReceiver, which onCreate
                    // registered for this action, and that receiver reloads the phrases.
                    LocalBroadcastManager.getInstance(ShowPhraseActivityViewpager.this.context).sendBroadcast(intent);
                    return true;
                }
            });

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Either orientation value ends any running auto play; any other value leaves it running.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
            case Configuration.ORIENTATION_PORTRAIT:
                if (isAutoPlaying()) {
                    stopAutoPlay();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        int resource;
        String currentTheme = sharedPref.getString("theme_preference_updated", "1");
        // Theme value 2 selects the dark theme and its layout. setTheme runs before setContentView
        // so that the views are inflated with the chosen theme.
        if (currentTheme.equals("2")) {
            setTheme(R.style.AppTheme_dark);
            resource = R.layout.show_phrase_activity_viewpager_new;
        } else {
            setTheme(R.style.AppTheme);
            resource = R.layout.show_phrase_activity_viewpager;
        }

        setContentView(resource);
        ImageView ads_bottom_space = findViewById(R.id.guideline_footer);
        ImageView ads_top_space = findViewById(R.id.guideline_header);

        // The header and footer spacer images are both hidden on this screen.
        ads_bottom_space.setVisibility(View.GONE);
        ads_top_space.setVisibility(View.GONE);

        context = this;
        // The value is stored as whole seconds with a default of 3, so the default gap is 3000 ms.
        intervalMillis = sharedPref.getInt("pref_play_audio_interval_time", 3) * 1000;
        screenOnEnabled = PreferenceUtils.getBoolean(this, "PREF_SCREEN_ON", true);
        if (screenOnEnabled)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested once here and abandoned in onDestroy. A loss reported in between
        // reaches onAudioFocusChange, which stops auto play.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // Created on the main thread, so the auto play steps and their delayed posts run on the UI
        // thread, where the pager can be changed.
        handler = new Handler();
        bottomNav = findViewById(R.id.bottom_navigation);
        bottomNav.setOnNavigationItemSelectedListener(this);

        titleText = findViewById(R.id.title);
        langButton = findViewById(R.id.btn_lang_flashcard);
        langButton.setOnClickListener(this);
        langButton.setVisibility(View.VISIBLE);

        backButton = findViewById(R.id.btn_back_flashcard);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowPhraseActivityViewpager.this.finish();
            }
        });

        setupCommon();
        setupActivity(this);

        try {
            languageCode = sharedPref.getString("language_preference", "en");
            // A ja setting is mapped to en, so the translation column selected next to ja is never
            // the ja column itself.
            if (languageCode.toLowerCase().equals("ja"))
                languageCode = "en";

            Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                // Each launch source passes a different set of extras. Fields that a source does
                // not send keep their defaults: position 0, groupId 0 and an empty groupLetter.
                verbId = extras.getInt("VERB_ID");
                requestFrom = extras.getInt("REQUEST_FROM");

                if (requestFrom == 3) {
                    groupId = extras.getInt("GROUP_ID");
                    position = extras.getInt("LISTPOSITION");
                }
                if (requestFrom == 1)
                    position = extras.getInt("LISTPOSITION");

                if (requestFrom == 4) {
                    position = extras.getInt("LISTPOSITION");
                    groupId = extras.getInt("GROUP_ID");
                }

                if (requestFrom == 2) {
                    groupLetter = extras.getString("GROUP_LETTER");
                    position = extras.getInt("LISTPOSITION");
                }
            }

            // The adapter starts empty (getCount returns 0) and is filled when reloadPhrases swaps
            // in a cursor.
            adapter = new PhraseAdapter(this, null);
            viewPager = findViewById(R.id.view_pager);
            viewPager.setAdapter(adapter);

            // Lắng nghe broadcast
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(reloadReceiver, new IntentFilter("RELOAD_FLASH_CARD"));
            // Keeps currentPage in step with manual swipes, so sequential auto play continues from
            // the page the user is on. It also refreshes the position counter in the title.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageSelected(int position) {
                    currentPage = position;
                    switch (ShowPhraseActivityViewpager.this.requestFrom) {
                        case 1:
                            // For example, the third page of twenty shows the all_phrase text
                            // followed by (3/20).
                            ShowPhraseActivityViewpager.this.titleText.setText(getString(R.string.all_phrase) + " (" + (position + 1) + "/" + ShowPhraseActivityViewpager.this.viewPager.getAdapter().getCount() + ")");
                            break;
                        case 3:
                            // With groupLetter "*" the title shows ALL in place of the total.
                            // Otherwise it uses the category name at groupId, and an index outside
                            // the array is caught and printed.
                            if (ShowPhraseActivityViewpager.this.groupLetter.trim().equals("*"))
                                ShowPhraseActivityViewpager.this.titleText.setText("ALL (" + (position + 1) + "/" + "ALL)");
                            else {
                                try {
                                    String[] groupListItem = getResources().getStringArray(R.array.group_catagoly_array);
                                    ShowPhraseActivityViewpager.this.titleText.setText(groupListItem[ShowPhraseActivityViewpager.this.groupId] + " (" + (position + 1) + "/" + ShowPhraseActivityViewpager.this.viewPager.getAdapter().getCount() + ")");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            break;
                        case 2:
                            // For example, groupLetter "a" on the second of seven results shows
                            // the search_by_alpha text, then 'a' (2/7).
                            ShowPhraseActivityViewpager.this.titleText.setText(getString(R.string.search_by_alpha) + ": '" + ShowPhraseActivityViewpager.this.groupLetter + "'" + " (" + (position + 1) + "/" + ShowPhraseActivityViewpager.this.viewPager.getAdapter().getCount() + ")");
                            break;
                    }
                }
            });

            // Runs after the adapter is set and the page listener is attached, so the first load
            // can restore the position and set the title counter.
            reloadPhrases();

        } catch (Exception ex) {
            // Any failure while reading the extras or loading leaves the screen as inflated; the
            // exception is only printed.
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate, so broadcasts sent after the activity is
        // destroyed no longer call into it.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(reloadReceiver);
        // Gives back the focus requested in onCreate.
        audioManager.abandonAudioFocus(this);
        // Closes the cursor held now; swapCursor already closed the earlier ones.
        if (cursor != null) cursor.close();
    }


    /**
     * Receives RELOAD_FLASH_CARD from the display popup and runs the query again, which rebuilds
     * every card with the new display settings.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getStringExtra("RELOAD_LIST_GROUP");
            ShowPhraseActivityViewpager.this.reloadPhrases();
        }
    };

    /**
     * Synchronized on the activity, so calls from different threads run one after another around
     * the swap of the cursor field.
     */
    private synchronized void reloadPhrases() {

        try {
            SQLiteDatabase mDb = PhraseDatabase.getInstance().getDatabase(ShowPhraseActivityViewpager.this.context);
            String query = "";
            // Remember filter for sources 3 and 4: 0 is remembered only, 1 is not yet remembered,
            // and 2 (the default) is all phrases.
            int rememberFilter = PreferenceUtils.getInt(ShowPhraseActivityViewpager.this.context, "pref_display_typeJA", 2);

            TextView title = findViewById(R.id.title);

            String[] argument = null;
            String title_text = "";
            switch (ShowPhraseActivityViewpager.this.requestFrom) {
                // Flagged phrases, with no ORDER BY clause.
                case 1:
                    title_text = getString(R.string.all_flag);
                    query = "SELECT _id, ja, " + languageCode + ", flag"
                            + ", isremember"
                            + ",ja_transcript,data FROM Japansephrases where flag = 1";
                    title.setText(title_text);
                    break;
                case 3:
                    // A positive groupId filters rows by group_cataloge; zero falls back to the
                    // flagged phrases.
                    if (ShowPhraseActivityViewpager.this.groupId > 0) {
                        switch (rememberFilter) {
                            case 0:      // remembered only
                                query = "SELECT _id, ja, "
                                        + languageCode
                                        + ", flag , isremember,ja_transcript,data"
                                        + " FROM Japansephrases"
                                        + " where (group_cataloge = " + ShowPhraseActivityViewpager.this.groupId + ")"
                                        + " AND (isremember = 1)  ORDER by _id ASC ";
                                break;
                            case 1:      // not yet remembered
                                query = "SELECT _id, ja, "
                                        + languageCode
                                        + ", flag , isremember,ja_transcript,data"
                                        + " FROM Japansephrases"
                                        + " where (group_cataloge = " + ShowPhraseActivityViewpager.this.groupId + ")"
                                        + " AND (isremember = 0)  ORDER by _id ASC ";
                                break;
                            case 2:      // all
                                query = "SELECT _id, ja, "
                                        + languageCode
                                        + ", flag , isremember,ja_transcript,data"
                                        + " FROM Japansephrases"
                                        + " where group_cataloge = " + ShowPhraseActivityViewpager.this.groupId
                                        + " ORDER by _id ASC ";
                                break;
                        }
                        try {
                            // The title is taken from group_catagoly_array at groupId. An index
                            // out of range is ignored, and the title keeps its earlier text.
                            String[] groupListItem = getResources().getStringArray(R.array.group_catagoly_array);
                            title.setText(groupListItem[ShowPhraseActivityViewpager.this.groupId]);
                        } catch (Exception ex) {

                        }
                    } else {
                        title_text = getString(R.string.all_flag);
                        query = "SELECT _id, ja, "
                                + languageCode
                                + ", flag ,isremember,ja_transcript,data"
                                + " FROM Japansephrases where flag = 1"
                                + " ORDER by _id ASC ";
                        title.setText(title_text);
                    }
                    break;
                // Prefix search on the ja column or the translation column. The ? arguments pass
                // groupLetter as data, and the trailing % makes LIKE match any value that starts
                // with it.
                case 2:   // searh by alpha text
                    argument = null;
                    // For Vietnamese the query also matches vi_unaccent against the prefix with
                    // its accents removed, so a prefix typed without diacritics still finds
                    // accented entries.
                    if (languageCode.equals("vi")) {
                        // This query lists the translation column before ja. The adapter reads
                        // every column by name, so the order has no effect on the cards.
                        query = "SELECT _id, " +
                                languageCode + ", ja  , flag, isremember,ja_transcript,data  FROM  Japansephrases"
                                + " where ja like ? or " + languageCode + " like ? or vi_unaccent like ? ";
                        argument = new String[]{groupLetter + "%", groupLetter + "%", AppUtils.removeAccents(groupLetter) + "%"};
                    } else {
                        query = "SELECT _id, " +
                                languageCode + ", ja  , flag, isremember,ja_transcript,data  FROM  Japansephrases"
                                + " where ja like ? or " + languageCode + " like ? ";
                        argument = new String[]{groupLetter + "%", groupLetter + "%"};
                    }
                    title_text = getString(R.string.search_title);
                    title.setText(title_text);
                    break;
                case 4:   // groups of ten phrases
                    String groupName;
                    int groupIndex = ShowPhraseActivityViewpager.this.groupId;
                    if (groupIndex >= 1) {
                        // Block n covers ids 1+(n-1)*10 through that value plus 9. For example,
                        // groupId 3 gives start 21 and end 30.
                        int start = 1 + (groupIndex - 1) * 10;
                        int end = start + 9;
                        String whereClause = " where "
                                + " (_id >= " + start + ")"
                                + " AND "
                                + " (_id <= " + end + ")";
                        switch (rememberFilter) {
                            case 0:      // remembered only
                                query = "SELECT _id, ja, " + languageCode
                                        + ", flag , isremember,ja_transcript,data FROM Japansephrases"
                                        + whereClause
                                        + " AND (isremember = 1) ORDER by _id ASC";
                                break;
                            case 1:      // not yet remembered
                                query = "SELECT _id, ja, " + languageCode
                                        + ", flag , isremember,ja_transcript,data FROM Japansephrases"
                                        + whereClause
                                        + " AND (isremember = 0) ORDER by _id ASC";
                                break;
                            case 2:      // all
                                query = "SELECT _id, ja, " + languageCode
                                        + ", flag , isremember,ja_transcript,data FROM Japansephrases"
                                        + whereClause
                                        + " ORDER by _id ASC";
                                break;
                        }
                        // The title shows the block range, for example 21 -> 30 after the
                        // group_name text.
                        groupName = getString(R.string.group_name) + " (" + start + " -> " + end + ")";
                    } else {
                        // A groupId below 1 falls back to the flagged phrases, ordered by id.
                        query = "SELECT _id, ja, " + languageCode
                                + ", flag ,isremember, ja_transcript,data FROM Japansephrases where flag = 1 ORDER by _id ASC ";
                        groupName = getString(R.string.all_flag);
                    }
                    title_text = groupName;
                    title.setText(title_text);
                    break;
            }
            // A cursor from an earlier load means this call is a reload, so the page the user is
            // on is kept instead of the launch position.
            if (ShowPhraseActivityViewpager.this.cursor != null)
                position = viewPager.getCurrentItem();
            ShowPhraseActivityViewpager.this.cursor = mDb.rawQuery(query, argument);
            ShowPhraseActivityViewpager.this.cursor.moveToFirst();
            ShowPhraseActivityViewpager.this.cursor.getCount();

            if ((ShowPhraseActivityViewpager.this.cursor != null) && (ShowPhraseActivityViewpager.this.adapter != null)) {
                // swapCursor closes the previous cursor. Because getItemPosition returns
                // POSITION_NONE, notifyDataSetChanged makes the pager discard every card and
                // rebuild it from the new rows.
                ShowPhraseActivityViewpager.this.adapter.swapCursor(ShowPhraseActivityViewpager.this.cursor);
                ShowPhraseActivityViewpager.this.adapter.notifyDataSetChanged();
            }
            if ((ShowPhraseActivityViewpager.this.requestFrom == 1)
                    || (ShowPhraseActivityViewpager.this.requestFrom == 3)
                    || (ShowPhraseActivityViewpager.this.requestFrom == 2)
                    || (ShowPhraseActivityViewpager.this.requestFrom == 4)) {
                // Restores the saved page; ViewPager clamps an index past the end to the last
                // page.
                ShowPhraseActivityViewpager.this.viewPager.setCurrentItem(position);
                // Replaces the plain title set above with a counter; for example, position 4 of 12
                // shows (5/12). Source 4 keeps its plain title.
                if (ShowPhraseActivityViewpager.this.requestFrom == 1)
                    ShowPhraseActivityViewpager.this.titleText.setText(getString(R.string.all_phrase) + " (" + (position + 1) + "/" + ShowPhraseActivityViewpager.this.viewPager.getAdapter().getCount() + ")");
                else if (ShowPhraseActivityViewpager.this.requestFrom == 2)
                    ShowPhraseActivityViewpager.this.titleText.setText(getString(R.string.search_by_alpha) + ": '" + ShowPhraseActivityViewpager.this.groupLetter + "'" + " (" + (position + 1) + "/" + ShowPhraseActivityViewpager.this.viewPager.getAdapter().getCount() + ")");
                else if (ShowPhraseActivityViewpager.this.requestFrom == 3) {
                    try {
                        if (ShowPhraseActivityViewpager.this.groupLetter.trim().equals("*"))
                            ShowPhraseActivityViewpager.this.titleText.setText("ALL (" + (position + 1) + "/" + "ALL)");
                        else {
                            String[] groupListItem = getResources().getStringArray(R.array.group_catagoly_array);
                            ShowPhraseActivityViewpager.this.titleText.setText(groupListItem[ShowPhraseActivityViewpager.this.groupId] + " (" + (position + 1) + "/" + ShowPhraseActivityViewpager.this.viewPager.getAdapter().getCount() + ")");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Dialog for the auto play gap in whole seconds. The seek bar is zero-based, so progress p
     * stands for p+1 seconds.
     */
    private void showIntervalDialog(Context context, final MenuItem menuItem) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_interval_2, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(dialogView);
            builder.setCancelable(true);

            intervalLabel = dialogView.findViewById(R.id.dialog_interval_label);
            intervalSeekBar = dialogView.findViewById(R.id.seekBar_interval);
            confirmButton = dialogView.findViewById(R.id.btn_confirm);
            cancelButton = dialogView.findViewById(R.id.btn_cancel);
            intervalDialog = builder.create();

            int sec = PreferenceUtils.getInt(this.context, "pref_play_audio_interval_time", 3);
            intervalLabel.setText("" + sec + " " + getString(R.string.text_seconds));
            // A stored value of 3 seconds shows as progress 2.
            intervalSeekBar.setProgress(sec - 1);

            intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The label follows the bar while it is dragged, but nothing is saved until
                    // confirm.
                    intervalLabel.setText("" + (progress + 1) + " " + getString(R.string.text_seconds));
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            confirmButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // For example, progress 4 gives 5 seconds. The value is saved to the
                    // preference, applied at once as intervalMillis 5000, and shown in the title
                    // of the tapped menu item.
                    int selectedInterval = intervalSeekBar.getProgress() + 1;
                    PreferenceUtils.putInt(ShowPhraseActivityViewpager.this.context, "pref_play_audio_interval_time", selectedInterval);

                    menuItem.setTitle(ShowPhraseActivityViewpager.this.getString(R.string.pref_repeat_time_text_view) + " : " + selectedInterval + " " + ShowPhraseActivityViewpager.this.getString(R.string.text_seconds));
                    intervalMillis = selectedInterval * 1000;

                    try {
                        if (intervalDialog.isShowing()) intervalDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        if (intervalDialog.isShowing()) intervalDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // The dialog is shown only while the activity is not finishing. The cast requires the
            // passed context to be an Activity.
            if (intervalDialog != null && !((Activity) context).isFinishing())
                intervalDialog.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.navigation_back:   //  BACK BUTTON
                finish();
                break;
            case R.id.navigation_finish:   //  FINISH BUTTON
                setResult(RESULT_OK, new Intent());
                finish();
                break;
            // The play item first stops all playback and then opens the play options menu, so
            // tapping it during auto play works as a pause. Auto play restarts only from that
            // menu.
            case R.id.navigation_play:   //  PLAY AUDIO
                // hide the ad view while the menu is open
                AdView bottomAd = findViewById(R.id.adView);
                // Hides the ad view while the menu is open; dismissListener shows it again.
                if (bottomAd != null) bottomAd.setVisibility(View.GONE);
                setAutoPlaying(false);
                item.setIcon(R.drawable.ic_play_white_76);
                item.setTitle(getString(R.string.btn_play_title));
                AudioPlayer.getInstance().stop();
                if (handler != null) {
                    handler.removeCallbacks(autoPlayRunnable);
                    handler.removeCallbacksAndMessages(null);
                }
                // The menu is built anew on every tap, so its check marks come from the stored
                // preferences. Item 1 shows the interval, item 2 keep screen on, item 3 repeat and
                // item 4 shuttle.
                popupMenu = new PopupMenu(this.context, findViewById(R.id.navigation_play));
                popupMenu.inflate(R.menu.menu_bottom_play_2);
                // Refreshes the fields that autoPlayRunnable reads, so the next run follows the
                // stored settings.
                repeatEnabled = PreferenceUtils.getBoolean(this.context, "PREF_AUDIO_REPEAT", true);
                shuttleEnabled = PreferenceUtils.getBoolean(this.context, "PREF_AUDIO_SHUTTLE", false);
                screenOnEnabled = PreferenceUtils.getBoolean(this.context, "PREF_SCREEN_ON", true);
                if (screenOnEnabled == true)
                    popupMenu.getMenu().getItem(2).setChecked(true);
                else
                    popupMenu.getMenu().getItem(2).setChecked(false);

                if (isRepeatEnabled()) {
                    popupMenu.getMenu().getItem(3).setChecked(true);
                } else {
                    popupMenu.getMenu().getItem(3).setChecked(false);
                }

                if (isShuttleEnabled()) {
                    popupMenu.getMenu().getItem(4).setChecked(true);
                } else {
                    popupMenu.getMenu().getItem(4).setChecked(false);
                }
                int second = PreferenceUtils.getInt(this.context, "pref_play_audio_interval_time", 3);
                popupMenu.getMenu().getItem(1).setTitle(getString(R.string.pref_repeat_time_text_view) + " :" + second + " " + getString(R.string.text_seconds));
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(menuItemListener);
                popupMenu.setOnDismissListener(dismissListener);
                break;
        }
        return true;
    }

    /**
     * Shows the ad view hidden when the play menu opened, unless AppUtils reports the app as
     * ad-free.
     */
    PopupMenu.OnDismissListener dismissListener = new PopupMenu.OnDismissListener() {
        @Override
        public void onDismiss(PopupMenu menu) {
            // show the ad view again
            AdView bottomAd = findViewById(R.id.adView);
            if (bottomAd != null && !AppUtils.isAdFree(ShowPhraseActivityViewpager.this.context))
                bottomAd.setVisibility(View.VISIBLE);
        }
    };

    /**
     * The repeat, screen-on, shuttle and interval items each get an empty action view set to
     * collapse, plus an expand listener that refuses both expand and collapse, and the handler
     * returns false.
     */
    PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_auto_repeat_time:
                    // Passes this item along so the dialog can rewrite its title after a confirm.
                    showIntervalDialog(ShowPhraseActivityViewpager.this.context, item);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                    MenuItem.OnActionExpandListener intervalKeepOpen = new MenuItem.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            return false;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            return false;
                        }
                    };
                    item.setActionView(new View(ShowPhraseActivityViewpager.this.context));
                    item.setOnActionExpandListener(intervalKeepOpen);

                    return false;
                case R.id.menu_auto_play:
                    try {
                        // Auto play needs at least three cards. With fewer cards, or with no
                        // adapter, it only shows a toast.
                        if ((ShowPhraseActivityViewpager.this.viewPager.getAdapter() == null) || (ShowPhraseActivityViewpager.this.viewPager.getAdapter().getCount() < 3)) {
                            AppUtils.showToast(ShowPhraseActivityViewpager.this.context, getString(R.string.toast_show_phrase_will_auto_play));
                            return false;
                        }
                        // Set to -1 so that the first sequential step increments to page 0. That
                        // first step runs one interval after the tap.
                        currentPage = -1;
                        AppUtils.showToast(ShowPhraseActivityViewpager.this.context, getString(R.string.enabled_auto_play_msg));
                        ShowPhraseActivityViewpager.this.setAutoPlaying(true);
                        if (handler != null) {
                            handler.removeCallbacks(autoPlayRunnable);
                            handler.removeCallbacksAndMessages(null);
                            // Clears any pending step before scheduling the first one, so an older
                            // pending step does not run beside the new loop.
                            handler.postDelayed(autoPlayRunnable, intervalMillis);
                        }
                        // Item 2 of the bottom navigation is the play button. It shows pause while
                        // auto play runs, and stopAutoPlay sets it back to play.
                        MenuItem menuItem = bottomNav.getMenu().getItem(2);
                        menuItem.setIcon(R.drawable.ic_pause_white_76);
                        menuItem.setTitle(getString(R.string.btn_pause_title));

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case R.id.menu_repeat: {
                    // Flips the check mark and stores the new state, then copies it into
                    // repeatEnabled so the running loop follows it at once.
                    if (item.isChecked()) {
                        item.setChecked(false);
                        PreferenceUtils.putBoolean(ShowPhraseActivityViewpager.this.context, "PREF_AUDIO_REPEAT", false);
                    } else {
                        item.setChecked(true);
                        PreferenceUtils.putBoolean(ShowPhraseActivityViewpager.this.context, "PREF_AUDIO_REPEAT", true);
                    }
                    repeatEnabled = item.isChecked();
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                    MenuItem.OnActionExpandListener repeatKeepOpen = new MenuItem.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            return false;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            return false;
                        }
                    };
                    item.setActionView(new View(ShowPhraseActivityViewpager.this.context));
                    item.setOnActionExpandListener(repeatKeepOpen);
                }
                break;
                case R.id.menu_screen_on: {
                    // Besides storing the preference that onCreate reads, this adds or clears
                    // FLAG_KEEP_SCREEN_ON on the window, so the change takes effect immediately.
                    if (item.isChecked()) {
                        item.setChecked(false);
                        PreferenceUtils.putBoolean(ShowPhraseActivityViewpager.this.context, "PREF_SCREEN_ON", false);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        item.setChecked(true);
                        PreferenceUtils.putBoolean(ShowPhraseActivityViewpager.this.context, "PREF_SCREEN_ON", true);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                    MenuItem.OnActionExpandListener screenOnKeepOpen = new MenuItem.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            return false;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            return false;
                        }
                    };
                    item.setActionView(new View(ShowPhraseActivityViewpager.this.context));
                    item.setOnActionExpandListener(screenOnKeepOpen);
                }
                break;
                case R.id.menu_shuttle:
                    // Flips the check mark, stores the new state and copies it into shuttleEnabled
                    // for the next auto play step.
                    if (item.isChecked()) {
                        item.setChecked(false);
                        PreferenceUtils.putBoolean(ShowPhraseActivityViewpager.this.context, "PREF_AUDIO_SHUTTLE", false);
                    } else {
                        item.setChecked(true);
                        PreferenceUtils.putBoolean(ShowPhraseActivityViewpager.this.context, "PREF_AUDIO_SHUTTLE", true);
                    }
                    shuttleEnabled = item.isChecked();
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                    MenuItem.OnActionExpandListener shuttleKeepOpen = new MenuItem.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            return false;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            return false;
                        }
                    };
                    item.setActionView(new View(ShowPhraseActivityViewpager.this.context));
                    item.setOnActionExpandListener(shuttleKeepOpen);
                    break;
            }
            return false;
        }
    };

    /**
     * One auto play step: choose the next page, show it, then play that phrase's audio. Only
     * audioCallback schedules the following step, when the clip ends, so a step that returns early
     * or fails before play leaves nothing scheduled.
     */
    Runnable autoPlayRunnable = new Runnable() {
        @Override
        public void run() {
            // Guards against a step that was posted, or called back from audio, after auto play
            // stopped.
            if (!isAutoPlaying()) return;

            int itemCount = viewPager.getAdapter().getCount();
            Random random = new Random();
            // In shuttle mode this random page in the range [0, itemCount) is used; otherwise the
            // sequential logic below replaces it.
            int nextPage = random.nextInt(itemCount);
            if (!isShuttleEnabled()) {
                // With 5 cards and currentPage 4, repeat wraps to page 0, while without repeat
                // auto play stops. With currentPage 2, both cases move to page 3.
                if (isRepeatEnabled()) {
                    if (currentPage >= itemCount - 1) currentPage = 0;
                    else currentPage++;
                } else {
                    if (currentPage >= itemCount - 1) {
                        stopAutoPlay();
                        return;
                    }
                    currentPage++;
                }
                nextPage = currentPage;
            }

            viewPager.setCurrentItem(nextPage, true);

            try {
                // Looks up the phrase on the page actually shown after the move.
                int phraseId = ((PhraseAdapter) viewPager.getAdapter()).getPhraseId(viewPager.getCurrentItem());
                // -1 means the adapter has no cursor. Returning here ends the loop because nothing
                // is posted.
                if (phraseId < 0) return;
                Cursor cursor = PhraseDatabase.getInstance().getDatabase(ShowPhraseActivityViewpager.this.context).rawQuery("SELECT data FROM Japansephrases where _id = " + phraseId, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex("data");
                    byte[] blob = cursor.getBlob(columnIndex);
                    MyJNIService.init();
                    // The data blob goes through MyJNIService.PlayBuffer before AudioPlayer
                    // receives it, as in the card's play button.
                    blob = MyJNIService.PlayBuffer(blob);
                    // audioCallback schedules the next step once this clip finishes.
                    AudioPlayer.getInstance().play(blob, (Activity) ShowPhraseActivityViewpager.this.context, audioCallback);
                }
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * The gap between steps counts from the end of each clip. For example, a 2 s clip with a 3000
     * ms interval starts a new step about every 5 s.
     */
    final CompletionCallback audioCallback = new CompletionCallback() {
        @Override
        public void onComplete() {
            handler.postDelayed(ShowPhraseActivityViewpager.this.autoPlayRunnable, ShowPhraseActivityViewpager.this.intervalMillis);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground ends auto play; the user restarts it from the play menu.
        stopAutoPlay();
    }

    /**
     * Removes every pending step, clears the flag and restores the play icon on bottom navigation
     * item 2. It does not call AudioPlayer.stop, so a clip in progress finishes, and its callback
     * then finds the flag false.
     */
    public void stopAutoPlay() {
        try {
            if (handler != null) {
                handler.removeCallbacks(autoPlayRunnable);
                handler.removeCallbacksAndMessages(null);
            }
            setAutoPlaying(false);
            // Guards calls made before onCreate has looked up the bottom navigation.
            if (bottomNav == null) return;
            MenuItem menuItem = bottomNav.getMenu().getItem(2);
            menuItem.setIcon(R.drawable.ic_play_white_76);
            menuItem.setTitle(getString(R.string.btn_play_title));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    PopupMenu popupMenu;

    public void setAutoPlaying(boolean playing) {
        this.autoPlaying = playing;
    }

    public boolean isAutoPlaying() {
        return autoPlaying;
    }

    public boolean isRepeatEnabled() {
        return repeatEnabled;
    }

    public boolean isShuttleEnabled() {
        return shuttleEnabled;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Audio focus loss codes are negative and gain codes positive, so any loss, transient or
        // not, stops auto play. Regaining focus does not restart it.
        if (focusChange <= 0) {
            //LOSS -> PAUSE
            if (isAutoPlaying()) {
                stopAutoPlay();
            }
        }
    }


    /**
     * Builds one card per cursor row. All cards share one cursor, one reveal marker for text and
     * one for transcripts, and one recording state, so only one card can hold each at a time.
     */
    private class PhraseAdapter extends PagerAdapter {
        private Cursor cursor;
        private LayoutInflater inflater;
        /**
         * Phrase id of the most recent recording. The next record tap compares it with its own
         * card's id.
         */
        int recordingPhraseId = 0;
        /**
         * Page whose hidden text is revealed: -1 at the start, and -2 after a reveal is undone or
         * when a card is built in mode 2.
         */
        int selectedJaPosition = -1;
        /**
         * Page whose hidden transcript is revealed, using the same -1 and -2 convention as
         * selectedJaPosition.
         */
        int selectedTranscriptPosition = -1;
        boolean isRecording;

        public PhraseAdapter(Context context, Cursor c) {
            cursor = c;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Zero until the first cursor arrives, so the pager builds no cards before the first
            // load.
            if (cursor == null) {
                return 0;
            }
            return cursor.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key is its own view, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every existing card as stale, so notifyDataSetChanged rebuilds all of them
            // from the current cursor and preferences.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The pager requests only positions below the count, so virtualPosition equals
            // position. The reveal handlers compare the shared markers against it.
            int virtualPosition = position % cursor.getCount();
            cursor.moveToPosition(position);

            int resource = R.layout.flash_card_item;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ShowPhraseActivityViewpager.this.context);
            String currentTheme = sharedPref.getString("theme_preference_updated", "1");
            // Uses the dark card layout when the theme value is 2, matching the activity layout
            // chosen in onCreate.
            if (currentTheme.equals("2")) {
                resource = R.layout.flash_card_item_dark;
            }

            ViewGroup itemView = (ViewGroup) LayoutInflater.from(ShowPhraseActivityViewpager.this.context)
                    .inflate(resource, container, false);

            int columnIndex = -1;
            int columnId = -1;
            final TextView ja = itemView.findViewById(R.id.ja_phrase_app_id);
            final TextView jaTranscript = itemView.findViewById(R.id.ja_transcript_app_id);
            final TextView translation = itemView.findViewById(R.id.vi_phrase_app_id);

            final ImageView btn_play = itemView.findViewById(R.id.navigation_play);
            final ImageView btn_record = itemView.findViewById(R.id.btn_record);
            final ImageView btn_replay = itemView.findViewById(R.id.btn_replay);

            final ImageView options_ja = itemView.findViewById(R.id.option_ja_language);
            final ImageView options_jaTranscript = itemView.findViewById(R.id.option_ja_transcript);
            final ImageView options_translation = itemView.findViewById(R.id.option_vi_phrase);

            final View viewRecord = itemView.findViewById(R.id.layout_record);
            final View viewReplay = itemView.findViewById(R.id.layout_replay);
            final View viewPlay = itemView.findViewById(R.id.layout_play);

            final ImageView btn_flag = itemView.findViewById(R.id.icon_flag);
            final ImageView btn_remember = itemView.findViewById(R.id.btn_remember);
            final TextView statusText = itemView.findViewById(R.id.status_record_audio);
            statusText.setText("");

            int languagePreference = PreferenceUtils.getInt(ShowPhraseActivityViewpager.this.context, "pref_display_lang", 2);
            switch (languagePreference) {
                case 2:  // phrase and translation both shown
                    options_ja.setVisibility(View.GONE);
                    options_translation.setVisibility(View.GONE);
                    translation.setVisibility(View.VISIBLE);
                    ja.setVisibility(View.VISIBLE);
                    // Resets the shared marker so that, after a switch to mode 0 or 1, no card
                    // starts out revealed.
                    selectedJaPosition = -2;

                    break;
                case 0:   // japanese
                    options_translation.setVisibility(View.GONE);
                    translation.setVisibility(View.GONE);
                    ja.setVisibility(View.VISIBLE);
                    options_ja.setVisibility(View.VISIBLE);
                    // A card rebuilt while it is the revealed one keeps its translation visible
                    // and its button on the reload icon.
                    if (selectedJaPosition == virtualPosition) {
                        options_ja.setImageResource(R.drawable.ic_reload_48);
                        options_translation.setVisibility(View.GONE);
                        translation.setVisibility(View.VISIBLE);
                    }

                    break;
                case 1:  // translation
                    options_translation.setVisibility(View.VISIBLE);
                    options_ja.setVisibility(View.GONE);
                    ja.setVisibility(View.GONE);

                    // Same rule as mode 0, but here the revealed card shows both texts.
                    if (selectedJaPosition == virtualPosition) {
                        options_translation.setImageResource(R.drawable.ic_reload_48);
                        translation.setVisibility(View.VISIBLE);
                        ja.setVisibility(View.VISIBLE);
                    }

                    break;
            }

            // ja text
            ja.setText(cursor.getString(cursor.getColumnIndex("ja")));

            // translated text
            columnIndex = cursor.getColumnIndex(languageCode);
            // The column is found by the name in languageCode, so it works with either column
            // order used by the queries.
            translation.setText(cursor.getString(columnIndex));

            try {
                columnId = cursor.getColumnIndex("ja_transcript");
                MyJNIService.init();
                // The transcript column is a blob, which becomes text after
                // MyJNIService.PlayBuffer, decoded with the platform default charset. A failure is
                // printed, and the transcript view keeps its inflated text.
                byte[] data = MyJNIService.PlayBuffer(cursor.getBlob(columnId));
                jaTranscript.setText(new String(data));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            int transcriptMode = PreferenceUtils.getInt(ShowPhraseActivityViewpager.this.context, "PREF_OPTION_DISPLAY_TRANSCRIPT", 0);
            // Same modes as the popup: 0 shown, 1 hidden, 2 hidden with a reveal button.
            switch (transcriptMode) {
                case 0:
                    options_jaTranscript.setVisibility(View.GONE);
                    jaTranscript.setVisibility(View.VISIBLE);

                    break;
                case 1:
                    options_jaTranscript.setVisibility(View.GONE);
                    jaTranscript.setVisibility(View.GONE);

                    break;
                case 2:
                    options_jaTranscript.setVisibility(View.VISIBLE);
                    jaTranscript.setVisibility(View.GONE);
                    break;
            }


            // Declared final so every tap handler on this card acts on the same phrase, wherever
            // the shared cursor points later.
            final int phraseId = cursor.getInt(cursor.getColumnIndex("_id"));
            // Read from the row, as the tap handlers read it: the cursor is a snapshot from the
            // last reload.
            Cursor row = PhraseDatabase.getInstance().getDatabase(ShowPhraseActivityViewpager.this.context)
                    .rawQuery("SELECT flag, isremember FROM Japansephrases where _id = ?", new String[]{String.valueOf(phraseId)});
            row.moveToFirst();
            int isFlag = row.getInt(row.getColumnIndex("flag"));
            columnId = row.getColumnIndex("isremember");
            int isRemember = row.getInt(columnId);
            row.close();


            // flag + remember
            int flagImage = isFlag == 1 ? R.drawable.ic_flag_red_score_48 : R.drawable.ic_flag_white_score_48;
            // Red flag for flag 1 and white otherwise; the star below is lit for isremember 1.
            btn_flag.setImageResource(flagImage);

            int rememberImage = isRemember == 1 ? R.drawable.ic_star_2_score_48 : R.drawable.ic_star_gray_score_48;
            btn_remember.setImageResource(rememberImage);

            options_jaTranscript.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A second tap on the revealed card hides the transcript again and
                            // sets the marker to -2. A tap on another card moves the marker to
                            // that card.
                            if (selectedTranscriptPosition == virtualPosition) {
                                options_jaTranscript.setImageResource(R.drawable.ic_undo_48);
                                jaTranscript.setVisibility(View.GONE);
                                selectedTranscriptPosition = -2;
                            } else {
                                selectedTranscriptPosition = virtualPosition;
                                options_jaTranscript.setImageResource(R.drawable.ic_reload_48);
                                jaTranscript.setVisibility(View.VISIBLE);
                            }
                        }
                    });

            options_ja.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // In mode 0 this reveals or hides the translation. Because the marker
                            // is shared, revealing one card forgets any card revealed before it.
                            if (selectedJaPosition == virtualPosition) {
                                options_ja.setImageResource(R.drawable.ic_undo_48);
                                translation.setVisibility(View.GONE);
                                selectedJaPosition = -2;
                            } else {
                                selectedJaPosition = virtualPosition;
                                options_ja.setImageResource(R.drawable.ic_reload_48);
                                translation.setVisibility(View.VISIBLE);
                            }
                        }
                    });

            options_translation.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // In mode 1 this reveals or hides the Japanese text, sharing
                            // selectedJaPosition with the mode 0 button.
                            if (selectedJaPosition == virtualPosition) {
                                options_translation.setImageResource(R.drawable.ic_undo_48);
                                ja.setVisibility(View.GONE);
                                selectedJaPosition = -2;

                            } else {
                                selectedJaPosition = virtualPosition;
                                options_translation.setImageResource(R.drawable.ic_reload_48);
                                ja.setVisibility(View.VISIBLE);
                            }
                        }
                    });

            btn_remember.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Stops auto play first, so no page change follows the tap.
                    stopAutoPlay();
                    // Reads the stored value instead of the icon, so the toggle starts from what
                    // the database holds.
                    String query = "SELECT isremember FROM Japansephrases where _id = " + phraseId;
                    Cursor cursor = PhraseDatabase.getInstance().getDatabase(ShowPhraseActivityViewpager.this.context).rawQuery(query, null);
                    int isRemember = 0;
                    if (cursor != null) {
                        cursor.moveToFirst();
                        int columnId = cursor.getColumnIndex("isremember");
                        isRemember = cursor.getInt(columnId);
                    }
                    cursor.close();
                    // Writes the opposite of the stored value through setRemember. Only this
                    // card's icon and row change; without a re-query, a card that leaves a
                    // remembered filter stays visible until the next reload.
                    if (isRemember == 1) {
                        btn_remember.setImageResource(R.drawable.ic_star_gray_score_48);
                        PhraseDatabase.getInstance().setRemember(phraseId, false);
                    } else {
                        btn_remember.setImageResource(R.drawable.ic_star_2_score_48);
                        PhraseDatabase.getInstance().setRemember(phraseId, true);
                    }
                }
            });

            btn_flag.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    stopAutoPlay();
                    String query = "SELECT flag FROM Japansephrases where _id = " + phraseId;
                    Cursor cursor = PhraseDatabase.getInstance().getDatabase(ShowPhraseActivityViewpager.this.context).rawQuery(query, null);
                    int isFlag = 0;
                    if (cursor != null) {
                        cursor.moveToFirst();
                        int columnId = cursor.getColumnIndex("flag");
                        isFlag = cursor.getInt(columnId);
                    }
                    cursor.close();
                    // Writes the opposite of the stored flag through setFlag. The flagged-only
                    // list is not re-queried, so an unflagged card stays visible until the next
                    // reload.
                    if (isFlag == 1) {
                        btn_flag.setImageResource(R.drawable.ic_flag_white_score_48);
                        PhraseDatabase.getInstance().setFlag(phraseId, false);
                    } else {
                        btn_flag.setImageResource(R.drawable.ic_flag_red_score_48);
                        PhraseDatabase.getInstance().setFlag(phraseId, true);
                    }
                }
            });

            // record
            viewRecord.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Stops auto play so that no clip plays while recording.
                    stopAutoPlay();

                    RecordCallback doneCallback = new RecordCallback() {
                        @Override
                        public void onComplete() {
                            btn_record.setImageResource(R.drawable.ic_microphone_black_24dp);
                            isRecording = false;
                        }

                        @Override
                        public void onStatusChanged(String status) {
                            statusText.setText(status);
                        }
                    };

                    // The file name comes from the card's Japanese text through
                    // AppUtils.getRecordFileName. Replay builds the same name, so it finds this
                    // recording.
                    File file = new File(AppUtils.getRecordDirectory(ShowPhraseActivityViewpager.this.context), AppUtils.getRecordFileName(ja.getText().toString()));

                    // Below Android M no runtime permission is checked. From M on, a tap is
                    // ignored unless PermissionHelper reports record permission.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        if (!isRecording) {
                            isRecording = true;
                            btn_record.setImageResource(R.drawable.stop_48_gray);
                            AudioRecorder.getInstance().startRecording(ShowPhraseActivityViewpager.this.context, file, doneCallback);
                            // A tap on the card that is recording stops it. A tap on another card
                            // stops that recording and starts one for this card.
                            recordingPhraseId = phraseId;

                        } else {
                            // A tap while recording stops the recorder first. doneCallback resets
                            // the microphone icon and isRecording when the recorder calls it.
                            AudioRecorder.getInstance().stopRecording();
                            isRecording = false;
                            if (recordingPhraseId != phraseId) {
                                recordingPhraseId = phraseId;
                                btn_record.setImageResource(R.drawable.stop_48_gray);
                                AudioRecorder.getInstance().startRecording(ShowPhraseActivityViewpager.this.context, file, doneCallback);
                                isRecording = true;
                            }
                        }
                    } else {
                        if (!PermissionHelper.hasRecordPermission(ShowPhraseActivityViewpager.this.context))
                            return;
                        if (!isRecording) {
                            isRecording = true;
                            btn_record.setImageResource(R.drawable.stop_48_gray);
                            AudioRecorder.getInstance().startRecording(ShowPhraseActivityViewpager.this.context, file, doneCallback);
                            recordingPhraseId = phraseId;
                        } else {
                            AudioRecorder.getInstance().stopRecording();
                            isRecording = false;
                            if (recordingPhraseId != phraseId) {
                                recordingPhraseId = phraseId;
                                btn_record.setImageResource(R.drawable.stop_48_gray);
                                AudioRecorder.getInstance().startRecording(ShowPhraseActivityViewpager.this.context, file, doneCallback);
                                isRecording = true;
                            }
                        }
                    }
                }
            });

            // replay
            viewReplay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        stopAutoPlay();
                        // Ends a running recording before the file is looked up and played.
                        if (isRecording) {
                            AudioRecorder.getInstance().stopRecording();
                        }
                        File file = new File(AppUtils.getRecordDirectory(ShowPhraseActivityViewpager.this.context), AppUtils.getRecordFileName(ja.getText().toString()));
                        // With no file for this phrase yet, a toast asks for a recording and
                        // nothing plays.
                        if (!file.exists()) {
                            AppUtils.showToast(ShowPhraseActivityViewpager.this.context, "Please record your voice!");
                            return;
                        } else {
                            CompletionCallback doneCallback = new CompletionCallback() {
                                @Override
                                public void onComplete() {
                                    btn_replay.setImageResource(R.drawable.ic_hearing_black_24dp);
                                }
                            };
                            // The hearing icon turns gray while the recording plays, and the
                            // callback restores the black one.
                            btn_replay.setImageResource(R.drawable.ic_hearing_gray_24dp);
                            AppUtils.playRecording(ja.getText().toString(), doneCallback, (Activity) ShowPhraseActivityViewpager.this.context);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // play
            viewPlay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        stopAutoPlay();
                        // The play icon switches to stop while the clip plays, and the completion
                        // callback puts the play icon back.
                        btn_play.setImageResource(R.drawable.ic_stop_black_24dp);
                        String query = "SELECT data FROM Japansephrases where _id = " + phraseId;
                        Cursor cursor = PhraseDatabase.getInstance().getDatabase(ShowPhraseActivityViewpager.this.context).rawQuery(query, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex("data");
                            byte[] blob = cursor.getBlob(columnIndex);
                            blob = MyJNIService.PlayBuffer(blob);
                            AudioPlayer.getInstance().play(blob, (Activity) ShowPhraseActivityViewpager.this.context, new CompletionCallback() {
                                @Override
                                public void onComplete() {
                                    btn_play.setImageResource(R.drawable.ic_play_black_24dp);
                                }
                            });

                        }
                        cursor.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            container.addView(itemView);
            // The returned view is the page key checked by isViewFromObject.
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            cursor.moveToPosition(position);
            // Only the card's view is removed. Every reader moves the shared cursor to its own
            // position before use.
            container.removeView((View) object);
        }

        /**
         * Moves the shared cursor to the position and returns that row's _id. It returns -1 when
         * there is no cursor and 0 when reading throws.
         */
        public int getPhraseId(int currentPosition) {
            try {
                int _id = 0;
                if (cursor != null) {
                    cursor.moveToPosition(currentPosition);
                    int columnIndex = cursor.getColumnIndex("_id");
                    _id = cursor.getInt(columnIndex);
                    return _id;
                }
                return -1;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return 0;
        }

        public void swapCursor(Cursor newCursor) {
            // Closes the old cursor before taking the new one, so the previous query result must
            // not be read after a swap; the notify then makes the pager rebuild its cards.
            if (cursor != null) cursor.close();
            cursor = newCursor;
            this.notifyDataSetChanged();
        }
    }
}
