/*
 * Shows a fixed list of nine apps, each built from string resources and a drawable icon, and lets
 * the user open one by tapping it. A tap passes that item's package name to openAppOrStore.
 * openAppOrStore launches the app if it is installed. Otherwise it opens the app's store page,
 * first through the market: scheme and then through the web URL. The back button only closes the
 * screen, and the base context goes through LocaleHelper before it is attached.
 */
package com.bratedex.app.japhrases.Activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import androidx.appcompat.app.AppCompatActivity;

import com.bratedex.app.japhrases.R;

import adapter.AppAdapter;
import model.AppItem;
import util.LocaleHelper;

public class AdsLearnEnglishActivity  extends AppCompatActivity implements View.OnClickListener {
    ImageButton backButton ;
    ListView listView;
    ArrayList<AppItem> items;
    AppAdapter adapter;

    /**
     * Returns false instead of throwing when no installed activity can handle the intent, so a
     * caller can try a fallback.
     */
    private boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Launches the given package if possible, else opens its store listing; it never throws for an
     * unknown package.
     */
    void openAppOrStore(String packageName) {

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        final android.content.pm.PackageManager pm = getPackageManager();

        try
        {
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher entry; throwing NameNotFoundException sends that case into the same store
            // fallback as a real lookup failure.
            final Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
            if(null!=launchIntent){
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(launchIntent);
            }else{
                throw new android.content.pm.PackageManager.NameNotFoundException();
            }
        }
        catch(android.content.pm.PackageManager.NameNotFoundException e)
        {

            // The market: URI is tried first; if nothing handles it, the https listing is tried;
            // if that also fails, the tap does nothing.
            intent.setData(Uri.parse("market://details?id=" + packageName));
            if (!startActivitySafely(intent)) {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                startActivitySafely(intent);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the context before super attaches it makes every getString call below resolve
        // through LocaleHelper's context.
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener, so it is the only case.
        switch (v.getId()) {
            case R.id.infoTitle:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads_learn_english);

        TextView titleText = findViewById(R.id.titleText);
        titleText.setText("Learn English");
        backButton = findViewById(R.id.infoTitle);
        backButton.setOnClickListener(this);

        listView = findViewById(R.id.adsList);

            // Khởi tạo danh sách ứng dụng
            items = new ArrayList<>();
            // List order fixes the row positions; the item click reads this same list by position,
            // so reordering these lines changes which package each row opens.
            items.add(new AppItem(getString(R.string.ads_title_1), getString(R.string.ads_description_1), getString(R.string.ads_package_1), R.drawable.iconn9));
            items.add(new AppItem(getString(R.string.ads_title_2), getString(R.string.ads_description_2), getString(R.string.ads_package_2), R.drawable.iconn11));
            items.add(new AppItem(getString(R.string.ads_title_3), getString(R.string.ads_description_3), getString(R.string.ads_package_3), R.drawable.iconn3));
            items.add(new AppItem(getString(R.string.ads_title_4), getString(R.string.ads_description_4), getString(R.string.ads_package_4), R.drawable.iconn8));
            items.add(new AppItem(getString(R.string.ads_title_5), getString(R.string.ads_description_5), getString(R.string.ads_package_5), R.drawable.iconn4));
            items.add(new AppItem(getString(R.string.ads_title_6), getString(R.string.ads_description_6), getString(R.string.ads_package_6), R.drawable.iconn10));
            items.add(new AppItem(getString(R.string.ads_title_7), getString(R.string.ads_description_7), getString(R.string.ads_package_7), R.drawable.iconn5));
            items.add(new AppItem(getString(R.string.ads_title_8), getString(R.string.ads_description_8), getString(R.string.ads_package_8), R.drawable.iconn6));
            items.add(new AppItem(getString(R.string.ads_title_9), getString(R.string.ads_description_9), getString(R.string.ads_package_9), R.drawable.iconn7));
            // Khởi tạo và gắn Adapter
                adapter = new AppAdapter(this,R.layout.app_item,  items);
            listView.setAdapter(adapter);

            // Bắt sự kiện khi nhấn vào item
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position matches the index in items because the adapter is built from this
                // very list.
                AppItem item = items.get(position);
                openAppOrStore(item.getPackageName());
                }
        });
    }

}
