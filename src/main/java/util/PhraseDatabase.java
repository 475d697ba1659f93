/*
 * Holds one lazily opened SQLite database behind the getInstance singleton. getDatabase opens
 * phrases.db through an open helper whose onCreate runs only on a database with no schema yet; it
 * builds the phrase and event-log tables and fills the phrase table from the assets. setRemember,
 * setFlag and logEvent write through the database that getDatabase last opened, so getDatabase
 * must run first, because until then the field is null.
 */
package util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * The app's phrase database, created on first use from the shipped seed in assets: phrases.tsv
 * holds the rows and silence.wav the audio placeholder that every row plays.
 */
public class PhraseDatabase {
    private static PhraseDatabase instance;
    private Context appContext;
    private SQLiteDatabase database;

    public static synchronized PhraseDatabase getInstance() {
        if (instance == null) {
            instance = new PhraseDatabase();
        }
        return instance;
    }

    public synchronized SQLiteDatabase getDatabase(Context context) {
        Context application = context.getApplicationContext();
        // one database per application: another application context opens its own
        if (database == null || appContext != application) {
            // This is set before getWritableDatabase because, on a first open, that call runs
            // onCreate, and seed reads its assets through appContext.
            appContext = application;
            database = new SQLiteOpenHelper(application, "phrases.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    seed(db);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();
        }
        return database;
    }

    private void seed(SQLiteDatabase db) {
        // flag and isremember default to 0, so every seeded row starts unflagged and not
        // remembered.
        db.execSQL("CREATE TABLE Japansephrases (_id INTEGER PRIMARY KEY, ja TEXT, en TEXT, vi TEXT,"
                + " vi_unaccent TEXT, ja_transcript BLOB, data BLOB, flag INTEGER DEFAULT 0,"
                + " isremember INTEGER DEFAULT 0, group_cataloge INTEGER)");
        db.execSQL("CREATE TABLE event_log (_id INTEGER PRIMARY KEY, name TEXT, value INTEGER,"
                + " session_id INTEGER, time INTEGER)");
        try (InputStream audioStream = appContext.getAssets().open("silence.wav");
             BufferedReader rows = new BufferedReader(new InputStreamReader(
                     appContext.getAssets().open("phrases.tsv"), StandardCharsets.UTF_8))) {
            // The clip is read once, and the same byte array goes into every row's data column.
            byte[] audio = new byte[audioStream.available()];
            new DataInputStream(audioStream).readFully(audio);
            // If phrases.tsv is empty, both this read and the loop's first read return null, so
            // the table is created with no rows.
            rows.readLine(); // column names
            for (String line = rows.readLine(); line != null; line = rows.readLine()) {
                // _id, group_cataloge, ja, ja_transcript, en, vi
                String[] cells = line.split("\t");
                ContentValues row = new ContentValues();
                // A malformed number throws NumberFormatException, and a line with fewer than six
                // cells throws ArrayIndexOutOfBoundsException. split drops trailing empty strings,
                // so a line whose vi cell is empty also has only five cells and fails. Either
                // error ends onCreate.
                row.put("_id", Integer.parseInt(cells[0]));
                row.put("group_cataloge", Integer.parseInt(cells[1]));
                row.put("ja", cells[2]);
                // The transcript is stored as UTF-8 bytes in a BLOB column, not as TEXT.
                row.put("ja_transcript", cells[3].getBytes(StandardCharsets.UTF_8));
                row.put("en", cells[4]);
                row.put("vi", cells[5]);
                row.put("vi_unaccent", AppUtils.removeAccents(cells[5]));
                row.put("data", audio);
                db.insert("Japansephrases", null, row);
            }
        } catch (IOException e) {
            // onCreate cannot throw checked exceptions. Wrapped this way, the error leaves
            // getWritableDatabase, and because the helper runs onCreate in a transaction that is
            // then not committed, the next open tries the seed again.
            throw new UncheckedIOException(e);
        }
    }

    public void setRemember(int id, boolean remember) {
        setColumn("isremember", id, remember);
    }

    public void setFlag(int id, boolean flag) {
        setColumn("flag", id, flag);
    }

    private void setColumn(String column, int id, boolean value) {
        ContentValues values = new ContentValues();
        values.put(column, value ? 1 : 0);
        database.update("Japansephrases", values, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void logEvent(String name, int value, int sessionId) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        values.put("session_id", sessionId);
        // SQLite assigns _id, so rows get rising ids in insertion order, which a query ordered by
        // _id reads back.
        values.put("time", System.currentTimeMillis());
        database.insert("event_log", null, values);
    }
}
