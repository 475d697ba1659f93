/*
 * Runs a multiple-choice quiz over phrases read from a SQLite table: either a block of ten rows by
 * _id, chosen by the "group" extra, or all rows with flag = 1 when that extra is 0 or missing.
 * loadQuestions resets the screen, builds one QuestionItem per row and adds three distractor
 * answers taken from other questions through pickRandomIndices. It then shuffles the options and
 * shows the first question. showQuestion renders one item into the RadioGroup, picks the
 * navigation row and optionally plays the item's audio. Checking an option calls checkAnswer
 * through onCheckedChanged, which colours the choice and shows a toast. onCreate must set
 * themeValue, the views, the listeners and the empty questions list before its first loadQuestions
 * call, because the other methods read all of them.
 */
package com.bratedex.app.japhrases.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.bratedex.app.japhrases.R;
import com.bratedex.app.japhrases.Utils.MyJNIService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import base.BaseActivity;

import model.QuestionItem;
import util.AppUtils;
import util.AudioPlayer;
import util.LanguageIcons;
import util.PhraseDatabase;
import util.PreferenceUtils;

public class PracticeWithReview extends BaseActivity
        implements View.OnClickListener,RadioGroup.OnCheckedChangeListener {
    /**
     * Filled in place by loadQuestions, which clears it first; it must exist before the first
     * load, which onCreate ensures.
     */
    ArrayList<QuestionItem> questions = null;
    Button  nextButton;
    Button previousButton;
    Button firstButton;
    Button lastButton;
    Button continueButton;
    Button submitButton;
    Button resetButton;


    /**
     * Position of the question on screen; the navigation buttons move it and showQuestion reads it
     * for the progress label.
     */
    int currentIndex = 0;
    TextView progressText;
    TextView questionText;
    /**
     * Tracks the flag icon's state; seeded from the "flag" extra and flipped by the flag button.
     */
    boolean flagged = false;

    ImageButton flagButton;
    ImageButton reloadButton;
    ImageButton audioButton;
    ImageButton languageButton;
    RadioGroup optionsGroup ;
    ImageButton backButton;
    TextView titleText;
    LinearLayout firstNavLayout;
    LinearLayout middleNavLayout;
    LinearLayout lastNavLayout;

    /**
     * Column name used for the translation side of each question; loadQuestions and onCreate map a
     * "ja" preference to "en".
     */
    String language="";
    boolean audioEnabled;
    Context context;
    Activity activity;
    int sessionId;
    /**
     * Both states share one colour, so the tint does not change when the button is checked. The
     * correct tints are green and the wrong ones red; the Dark ones serve the dark theme.
     */
    ColorStateList correctTint = new ColorStateList(
            new int[][]{
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_checked}   // checked
            },
            new int[]{
                    Color.GREEN,
                    Color.GREEN
            }
    );
    ColorStateList wrongTint = new ColorStateList(
            new int[][]{
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_checked}   // checked
            },
            new int[]{
                    Color.RED,
                    Color.RED
            }
    );
    ColorStateList correctTintDark = new ColorStateList(
            new int[][]{
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_checked}   // checked
            },
            new int[]{
                    Color.GREEN,
                    Color.GREEN
            }
    );
    ColorStateList wrongTintDark = new ColorStateList(
            new int[][]{
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_checked}   // checked
            },
            new int[]{
                    Color.RED,
                    Color.RED
            }
    );
    /**
     * One-based block number from the "group" extra; 0, including when extras are missing, selects
     * the flagged rows instead.
     */
    int groupIndex;

    /**
     * Returns up to four distinct random indices in 0..(range - from), never equal to exclude.
     * from lowers the upper bound but is not added to the drawn values. The loop runs min(4, range
     * - from) times, which keeps the retry loop finite: of the range - from + 1 candidates, one is
     * excluded, leaving exactly range - from. Example: exclude 2, range 3, from 0 gives three
     * draws from {0, 1, 3}, and result[3] stays 0.
     */
    public static int[] pickRandomIndices(int exclude, int range,int from) {
        int[] result = new int[4];
        Random random = new Random();
        ArrayList<Integer> used = new ArrayList<Integer>();
        used.add(exclude);

        range = range - from;
        // never ask for more distinct indices than there are left to pick
        for (int i = 0; i < 4 && i < range; i++) {
            // nextInt's bound is exclusive, so adding 1 makes range itself a possible pick.
            int index = random.nextInt(range + 1);
            while (used.contains(index)) { index = random.nextInt(range + 1);}
            result[i] = index;
            used.add(index);
        }


        return result;
    }

    /**
     * Rebuilds the whole quiz from the database and shows question one; onCreate, the reload
     * button and the language switch all call it, so the list and options are always regenerated.
     */
    void loadQuestions(){
        int p = 0;
        String query = "";
        boolean displayJa = false;
        try {
            if(questions!=null){
                questions.clear();
            }
            currentIndex = 0;

            // All navigation rows stay hidden until showQuestion reveals the one matching the
            // current position.
            firstNavLayout.setVisibility(View.GONE);
            middleNavLayout.setVisibility(View.GONE);
            lastNavLayout.setVisibility(View.GONE);

            progressText.setText("");
            optionsGroup.removeAllViews();
            questionText.setText("");

            SQLiteDatabase db = PhraseDatabase.getInstance().getDatabase(context);

            // Example: groupIndex 3 gives ids 21 to 30; groupIndex 0 gives 1 to 0, but that range
            // is unused because the flagged query replaces it.
            int start_index = 10 * (groupIndex-1)+1;
            int end_index = 10 * groupIndex;
            if (groupIndex > 0) {
                titleText.setText(getString(R.string.group)+"("+start_index+" -> "+end_index+")");
            }else {
                titleText.setText(getString(R.string.flagged));
            }

            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
            language = preferences.getString("language_preference", "en");

            //check language currently
            displayJa = PreferenceUtils.getBoolean(this, "pref_PREF_DISPLAY_IN_REVIEWJA", true);
            if (displayJa == false) {
                LanguageIcons.setIcon(languageButton, language);
            } else {
                languageButton.setImageResource(R.drawable.ic_flag_jp);
            }
            // As in onCreate, a "ja" preference becomes "en".
            if (language.toLowerCase().equals("ja")) {
                language = "en";
            }

            if (groupIndex > 0) {


                // language is spliced in as a column name, so its value must match a column of the
                // table or rawQuery throws and the catch below swallows it.
                query = "SELECT _id, ja, " + language
                        + ", flag , isremember,"
                        + "data"
                        +" FROM "
                        + "Japansephrases" + " where "
                        + " (_id >= " + start_index + ") AND  (_id <= " + end_index + ')'
                        + " ORDER by _id ASC";

            } else {
                // In flagged mode every row already has flag = 1, so the flag button is hidden.
                flagButton.setVisibility(View.GONE);
                query = "SELECT _id, ja, " + language
                        + ", flag ,isremember, "
                        + "data"
                        + " FROM " + "Japansephrases" + " where "
                        + "flag" + " = " + 1
                        + " ORDER by _id ASC ";
            }


            Cursor cursor = db.rawQuery(query, null);
            if (null != cursor) {
                // The loop is driven by getCount, so an empty result simply adds no items.
                cursor.moveToFirst();
                for (p = 0; p < cursor.getCount(); p++) {
                    QuestionItem item = new QuestionItem();
                    if (displayJa == true) {
                        item.setJapanese(cursor.getString(cursor
                                .getColumnIndex("ja")));

                        item.setTranslation(cursor.getString(cursor
                                .getColumnIndex(language)));
                        // The item's own answer is added as the first option after both setters
                        // have run; distractors are appended later.
                        item.getOptions().add(item.getAnswer());
                    } else {
                        item.setJapanese(cursor.getString(cursor
                                .getColumnIndex(language)));

                        item.setTranslation(cursor.getString(cursor
                                .getColumnIndex("ja")));
                        item.getOptions().add(item.getAnswer());
                    }
                    // The raw audio blob is kept on the item; showQuestion decodes and plays it
                    // when audio is enabled.
                    item.setData(cursor.getBlob(cursor.getColumnIndex("data")));

                    questions.add(item);
                    cursor.moveToNext();
                }
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        int pageCount = questions.size();
        // Four rows are the minimum: each question needs three distinct distractors from other
        // questions besides its own answer.
        if (pageCount >= 4) {

            for (int i = 0; i < questions.size(); i++) {
                // A range of pageCount - 1 covers every index, and excluding i keeps the
                // question's own answer out of its distractors. Example: pageCount 10, i = 4 draws
                // three from 0..9 except 4.
                int[] randomIndex = pickRandomIndices(i, pageCount - 1,0);


                questions.get(i).getOptions().add(questions.get(randomIndex[0]).getAnswer());
                questions.get(i).getOptions().add(questions.get(randomIndex[1]).getAnswer());
                questions.get(i).getOptions().add(questions.get(randomIndex[2]).getAnswer());

                // Shuffling keeps the correct answer from always sitting first.
                Collections.shuffle(questions.get(i).getOptions());

            }
            currentIndex = 0;
            showQuestion(questions.get(currentIndex), currentIndex);
        } else {
            // With fewer than four questions the quiz cannot be built; the dialog's OK closes the
            // activity.
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder.setMessage(getString(R.string.message_no_enough_data))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            androidx.appcompat.app.AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Shows a non-cancelable message with an OK button that only dismisses it. It returns early
     * for a null or finishing owner, since a dialog needs a live window.
     */
    public void showAlert(Activity owner, String message){

        if(owner == null || owner.isFinishing()){
            return;
        }

        DialogInterface.OnClickListener dialogButtonClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(owner);
        AlertDialog alert = builder.setCancelable(false).setMessage(message)
                .setTitle("Attention!")
                .setPositiveButton("OK",dialogButtonClick)
                .create();
        alert.show();
    }

    /**
     * Compares the text of the checked button with the current item's answer, tints that button
     * green or red and shows a matching toast.
     */
    void checkAnswer(RadioGroup group, int checkedId){

        QuestionItem it = questions.get(currentIndex);
        String answer = it.getAnswer();
        int selectedId = optionsGroup.getCheckedRadioButtonId();
        RadioButton selectedRadioButton = findViewById(selectedId);
        String selected = selectedRadioButton.getText().toString();
        boolean correct = answer.equals(selected);

        // getChildAt works with the checked id because showQuestion sets each button's id to its
        // child index.
        RadioButton selectedChild = (RadioButton) group.getChildAt(selectedId);
        if(!correct){
            selectedChild.setTextColor(Color.RED);
            // themeValue "2" is the dark theme and selects the Dark tints; any other value selects
            // the light ones.
            selectedChild.setButtonTintList(themeValue.equals("2") ? wrongTintDark : wrongTint);
            selectedChild.invalidate();
            AppUtils.showToast(activity,getString(R.string.wrong));
        } else {
            selectedChild.setTextColor(Color.parseColor("#06A94D"));
            selectedChild.setButtonTintList(themeValue.equals("2") ? correctTintDark : correctTint);
            selectedChild.invalidate();
            AppUtils.showToast(activity,getString(R.string.right));
        }
    }
    String themeValue;
    /**
     * Renders one question: progress label, navigation row for first, middle or last position, one
     * radio button per option and optional audio.
     */
    void showQuestion(QuestionItem item, int index) {
        progressText.setText(getString(R.string.progress) + " ("
                + (currentIndex + 1) + "/" + questions.size() + ")");

        if (index == 0) {
            firstNavLayout.setVisibility(View.VISIBLE);
            middleNavLayout.setVisibility(View.GONE);
            lastNavLayout.setVisibility(View.GONE);
        } else if (index == questions.size() - 1) {
            firstNavLayout.setVisibility(View.GONE);
            middleNavLayout.setVisibility(View.GONE);
            lastNavLayout.setVisibility(View.VISIBLE);
        } else {
            firstNavLayout.setVisibility(View.GONE);
            middleNavLayout.setVisibility(View.VISIBLE);
            lastNavLayout.setVisibility(View.GONE);
        }
        // The listener is detached before the old buttons are removed and reattached only after
        // clearCheck, so rebuilding never runs checkAnswer with no option selected.
        optionsGroup.setOnCheckedChangeListener(null);
        optionsGroup.removeAllViews();

        questionText.setText((index + 1) + ". " + item.getQuestion());
        optionsGroup.setOrientation(RadioGroup.VERTICAL);
        for (int i = 0; i < item.getOptions().size(); i++) {
            RadioButton radioButton;
            if(themeValue.equals("2")){
                // Inflated without a parent; addView below supplies the layout params.
                radioButton  = (RadioButton) getLayoutInflater().inflate(R.layout.radio_item_dark,null);
            }else{
                radioButton  = (RadioButton) getLayoutInflater().inflate(R.layout.radio_item,null);
            }
            // The id equals the child index, which checkAnswer relies on.
            radioButton.setId(i);

            radioButton.setTextAppearance(activity, android.R.style.TextAppearance_Large);

            radioButton.setText(item.getOptions().get(i));
            optionsGroup.addView(radioButton, i);
            ((TextView)optionsGroup.getChildAt(i)).setTextColor(themeValue.equals("2") ? getResources().getColor(R.color.mdtp_date_picker_text_normal) : getResources().getColor(R.color.black));
        }
        optionsGroup.invalidate();

        optionsGroup.clearCheck();
        optionsGroup.setOnCheckedChangeListener(this);
        if(audioEnabled){
            try {

                // The stored blob goes through MyJNIService and the returned bytes are played; any
                // failure is logged and the question still shows.
                MyJNIService.init();
                byte[] data = MyJNIService.PlayBuffer(item.getData());
                AudioPlayer.getInstance().play(data,(Activity)context, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        checkAnswer(group,checkedId);
    }

    /**
     * Buttons outside the navigation rows are handled first by id checks that each return; the
     * switch then covers navigation and back. Any exception is only logged.
     */
    @Override
    public void onClick(View v) {

        // flagValue carries the new flag state, 1 for flagged and 0 for not, to logEvent along
        // with sessionId.
        int flagValue = 0;
        try {
            if(v.getId() == R.id.flagButton){
                try {
                    if (flagged == true) {
                        flagged = false;
                        flagButton.setImageResource(R.drawable.ic_flag);
                        flagValue = 0;
                    } else {
                        flagged = true;
                        flagButton.setImageResource(R.drawable.ic_flag_red);
                        flagValue = 1;
                    }
                    // Records the new flag state, 1 for flagged and 0 for not, together with
                    // sessionId.
                    PhraseDatabase.getInstance().logEvent("practice",flagValue,sessionId);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if(v.getId() == R.id.reloadButton){
                // Reloading rebuilds distractors, reshuffles and restarts at the first question.
                loadQuestions();
                return;
            }

            if(v.getId() == R.id.languagePractis){
                boolean displayJa;
                try {
                    displayJa = PreferenceUtils.getBoolean(this, "pref_PREF_DISPLAY_IN_REVIEWJA", true);
                    if (displayJa == true) {
                        PreferenceUtils.putBoolean(this, "pref_PREF_DISPLAY_IN_REVIEWJA", false);
                        LanguageIcons.setIcon(languageButton, language);
                        // The codes array and the names array are read at the same position, so
                        // both resources must list languages in the same order.
                        String [] otherLanguages = getResources().getStringArray(R.array.pref_other_languages);
                        int position = 0;
                        while (position < otherLanguages.length && !otherLanguages[position].equals(language)) {
                            ++position;
                        }
                        // fall back to the last entry when the language is not listed
                        if (position == otherLanguages.length) {
                            position = position - 1;
                        }
                        String languageName = getResources().getStringArray(R.array.pref_other_language_names)[position];
                        AppUtils.showToast(this,getString(R.string.display_in) + " " + languageName);
                    } else {
                        PreferenceUtils.putBoolean(this, "pref_PREF_DISPLAY_IN_REVIEWJA", true);
                        languageButton.setImageResource(R.drawable.ic_flag_jp);
                        AppUtils.showToast(this,getString(R.string.display_in) + " " + "Japanese");
                    }
                    // Reloading swaps which column is the question and which is the answer for
                    // every item.
                    loadQuestions();

                } catch (Exception e) {
                    // switching the display language fails silently
                }
                return;
                }


            if(v.getId() == R.id.audioPractis){
                // The new state is written back so the next onCreate starts with it.
                if(audioEnabled){
                    audioEnabled = false;
                    audioButton.setImageResource(R.drawable.ic_volume_off);
                    PreferenceUtils.putBoolean(context,"PREF_AUDIO_ENABLE_IN_PRACTICE",audioEnabled);
                }else{
                    audioEnabled = true;
                    audioButton.setImageResource(R.drawable.ic_volume_up);
                    PreferenceUtils.putBoolean(context,"PREF_AUDIO_ENABLE_IN_PRACTICE",audioEnabled);
                }
                return;
            }

            switch (v.getId()) {
                case R.id.prevButton:
                    // Steps back one question while currentIndex is below the last index.
                    if (currentIndex < questions.size() - 1) {
                        showQuestion(questions.get(--currentIndex), currentIndex);
                    }
                    break;
                case R.id.nextButton:
                    // Next and continue both require a selection; without one they show an alert
                    // and stay on the current question.
                    if(optionsGroup.getCheckedRadioButtonId() == View.NO_ID){
                        showAlert(activity, "Please select your answer!");
                        return;
                    }
                    if (currentIndex < questions.size() - 1) {
                        showQuestion(questions.get(++currentIndex), currentIndex);
                    }
                    break;
                case R.id.lastButton:
                    // The last-row button also steps back one question.
                    if (currentIndex <= questions.size() - 1) {
                        showQuestion(questions.get(--currentIndex), currentIndex);
                    }
                    break;
                // Submit only verifies that an option is checked; nothing else follows.
                case R.id.submitButton:
                    if(optionsGroup.getCheckedRadioButtonId() == View.NO_ID){
                        showAlert(activity, "Please select your answer!");
                        return;
                    }
                    break;
                case R.id.continueButton:
                    if(optionsGroup.getCheckedRadioButtonId() == View.NO_ID){
                        showAlert(activity, "Please select your answer!");
                        return;
                    }
                    if (currentIndex < questions.size() - 1) {
                        showQuestion(questions.get(++currentIndex), currentIndex);
                    }
                    break;
                case R.id.infoTitle:
                    onBackPressed();
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int lay;
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The default "1" means the light theme; setTheme runs before setContentView so the chosen
        // layout inflates with that theme.
        themeValue = preferences.getString("theme_preference_updated", "1");
        if(themeValue.equals("2")){
            setTheme(R.style.dark_theme);
            lay = R.layout.activity_practice_with_review_dark;
        }else{
            setTheme(R.style.light_theme);
            lay = R.layout.activity_practice_with_review;
        }
        setContentView(lay);
        // Both fields point at this activity; dialogs, toasts and audio playback use them.
        activity =this;context = this;
        setupActivity(this);
        backButton = findViewById(R.id.infoTitle);
        reloadButton = findViewById(R.id.reloadButton);
        titleText = findViewById(R.id.titleText);
        languageButton = findViewById(R.id.languagePractis);
        flagButton = findViewById(R.id.flagButton);

        // One value controls the visibility of the flag, language and audio buttons.
        int displaySettingsState = View.VISIBLE;


        flagButton.setVisibility(displaySettingsState);
        languageButton.setVisibility(displaySettingsState);
        flagButton.setOnClickListener(this);
        languageButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        reloadButton.setOnClickListener(this);

        audioButton = findViewById(R.id.audioPractis);
        audioButton.setVisibility(displaySettingsState);

        audioButton.setOnClickListener(this);
        // Audio defaults to on when the preference has never been written.
        audioEnabled = PreferenceUtils.getBoolean(context,"PREF_AUDIO_ENABLE_IN_PRACTICE", true);
        if(audioEnabled){
            audioButton.setImageResource(R.drawable.ic_volume_up);
        }else{
            audioButton.setImageResource(R.drawable.ic_volume_off);
        }

        language = preferences.getString("language_preference", "en");

        boolean displayJa = PreferenceUtils.getBoolean(this, "pref_PREF_DISPLAY_IN_REVIEWJA", true);
        if (displayJa == false) {
            LanguageIcons.setIcon(languageButton, language);
        } else {
            languageButton.setImageResource(R.drawable.ic_flag_jp);
        }
        // The "ja" column is already the query's second column, so "ja" is replaced before
        // language is used as the translation column.
        if (language.toLowerCase().equals("ja")) {
            language = "en";
        }
        setupCommon();

        firstNavLayout = findViewById(R.id.lby_firstnav);
        middleNavLayout = findViewById(R.id.lby_middlenav);
        lastNavLayout = findViewById(R.id.lby_lastnav);

        firstNavLayout.setVisibility(View.GONE);
        middleNavLayout.setVisibility(View.GONE);
        lastNavLayout.setVisibility(View.GONE);

        firstButton = findViewById(R.id.firstButton);
        nextButton = findViewById(R.id.nextButton);
        previousButton = findViewById(R.id.prevButton);
        submitButton = findViewById(R.id.submitButton);
        continueButton = findViewById(R.id.continueButton);
        lastButton = findViewById(R.id.lastButton);
        resetButton = findViewById(R.id.resetButton);

        firstButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        lastButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        backButton = findViewById(R.id.infoTitle);
        backButton.setOnClickListener(this);

        progressText = findViewById(R.id.progressText);
        questionText = findViewById(R.id.questionText);
        optionsGroup = findViewById(R.id.optionsGroup);
        // Attached here for the first render; showQuestion detaches and reattaches it on each
        // question.
        optionsGroup.setOnCheckedChangeListener(this);

        try {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            // If the extras are null, the exception is caught and groupIndex stays 0, which loads
            // the flagged rows; a missing key also reads as 0.
            groupIndex = bundle.getInt("group");

            final int flag = bundle.getInt("flag");
            if (flag == 0) {
                flagged = false;
                flagButton.setImageResource(R.drawable.ic_flag);
            } else {
                flagged = true;
                flagButton.setImageResource(R.drawable.ic_flag_red);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Created here, just before the first load, because loadQuestions adds to this list.
        questions = new ArrayList<QuestionItem>();
        loadQuestions();

    }
}
