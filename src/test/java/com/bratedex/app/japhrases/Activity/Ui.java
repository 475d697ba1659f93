/*
 * Drives and inspects app screens from Robolectric tests through static helpers that share the
 * application context and the main looper. Taps and popup-menu picks run the looper afterwards, so
 * queued work is finished before a test asserts. playableMedia must run before the code under test
 * creates players; from then on each new player is recorded and reports a fixed-length clip.
 * column reads a stored value straight from the phrase table by row id.
 */
package com.bratedex.app.japhrases.Activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import util.PhraseDatabase;

/** Test helpers: settings, taps, the main looper, shown texts and icons, popup menus, toasts, stored rows and played clips. */
final class Ui {
    /** Every clip played so far; each lasts CLIP_MS. */
    static final List<MediaPlayer> players = new ArrayList<>();
    /**
     * playableMedia reports this length for every source, so idleFor with at least this many
     * milliseconds moves the clock past a clip's end.
     */
    static final int CLIP_MS = 100;

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The column name is pasted into the SQL, so it must be a bare column name. A row with this
     * _id must exist, or there is no first row to read from.
     */
    static int column(String column, int id) {
        Cursor cursor = PhraseDatabase.getInstance().getDatabase(RuntimeEnvironment.getApplication())
                .rawQuery("SELECT " + column + " FROM Japansephrases WHERE _id = ?", new String[]{"" + id});
        cursor.moveToFirst();
        int value = cursor.getInt(0);
        cursor.close();
        return value;
    }

    /**
     * Idling after the tap runs any handler posts the click queued.
     */
    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    static void playableMedia() {
        players.clear();
        // The second value is a preparation delay of zero, so a clip is ready with no clock
        // advance.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    static void idle() {
        // Runs only tasks already due; delayed ones wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static int icon(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static ListView popupList() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        // A popup's content is either the list itself or a layout holding the list under
        // android.R.id.list.
        return content instanceof ListView ? (ListView) content : content.findViewById(android.R.id.list);
    }

    /** The item of the shown popup menu at this index of its menu. */
    static MenuItem popupItem(int index) {
        return (MenuItem) popupList().getAdapter().getItem(index);
    }

    /** Taps the shown popup menu's item with this id, as the user would. */
    static void clickPopupItem(int itemId) {
        ListView list = popupList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // Items are matched by item id rather than by position, so the same id is found
                // even if the menu's order changes. The position is also passed as the row id, and
                // no row view is given.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Reached only when no item in the list has this id.
        throw new AssertionError("no popup item " + itemId);
    }
}
