/*
 * Shows an info screen with a version label and three rows, rate, feedback and share, plus a back
 * button, all dispatched through one onClick by view id. Rate opens this app's store listing
 * through the market: scheme, falling back to the web URL. Feedback builds an email intent and
 * share builds a plain-text message containing the web listing link. Both go through a chooser,
 * and every launch goes through startActivitySafely so a missing handler never throws.
 */
package com.bratedex.app.japhrases.Activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratedex.app.japhrases.R;

import util.LocaleHelper;

public class InfoActivity extends AppCompatActivity implements View.OnClickListener{
    LinearLayout rateLayout;
    LinearLayout feedbackLayout;
    LinearLayout shareLayout ;
    ImageButton backButton;
    TextView versionText;

    /**
     * Catches ActivityNotFoundException and reports it as false so rate can fall back to the web
     * URL.
     */
    private boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrap(base));
    }
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()){
            case R.id.infoTitle:
                finish();
                break;
            case R.id.rateLayout:
                intent = new Intent(Intent.ACTION_VIEW);
                // The package in the link comes from the app_package_name string resource, so
                // changing that resource changes every link on this screen.
                intent.setData(Uri.parse("market://details?id=" + this.getString(R.string.app_package_name)));
                if (!startActivitySafely(intent)) {
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + this.getString(R.string.app_package_name)));
                    // A second failure is ignored; the tap then has no effect.
                    startActivitySafely(intent);
                }
                break;
            case R.id.feedbackLayout:
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/email");
                // EXTRA_EMAIL expects a String array, even for a single address.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ getString(R.string.email)});
                // Example: for an app name "X" the subject reads "[X]Feedback", with no space
                // after the bracket.
                intent.putExtra(Intent.EXTRA_SUBJECT, "["+getString(R.string.app_name)+"]Feedback");
                intent.putExtra(Intent.EXTRA_TEXT, "Dear Acme!, Below are my feedback: " + "\n");
                // The chooser lets the user pick a mail app; if none exists, startActivitySafely
                // swallows the failure.
                startActivitySafely(Intent.createChooser(intent, "Feedback:"));
                break;

            case R.id.shareLayout:
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Good application about Japanses");
                intent.putExtra(Intent.EXTRA_TEXT, "\nLet me recommend you this application to study Japanses\n\n" +
                        "https://play.google.com/store/apps/details?id=" + getString(R.string.app_package_name)
                        + "\n\n");
                startActivitySafely(Intent.createChooser(intent, "choose one"));

                break;

        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        versionText = findViewById(R.id.versionText);
        // The label is the localized "version" string followed by a literal version number.
        versionText.setText(getString(R.string.version)+" 3.3.18");

        rateLayout = findViewById(R.id.rateLayout);
        shareLayout = findViewById(R.id.shareLayout);
        feedbackLayout = findViewById(R.id.feedbackLayout);

        TextView titleText = findViewById(R.id.titleText);
        titleText.setText(getString(R.string.infomation));

        backButton = findViewById(R.id.infoTitle);
        backButton.setOnClickListener(this);

        // All three rows and the back button share this activity's onClick, which tells them apart
        // by id.
        rateLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
    }
}
