/*
 * Stores recently opened links and numbered settings in an SQLite database through
 * SQLiteOpenHelper. Every public method opens its own connection and closes it before returning,
 * so calls can come in any order with no open state to manage. Creating the tables seeds the
 * access setting with '0'. Any version change drops both tables and rebuilds them. saveRecent
 * inserts when the id is below 1 and updates otherwise.
 */
package com.evnelin.websitecast;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DBHelper
        extends SQLiteOpenHelper {
    private final static String DATABASE = "recent.db";
    private final static int VERSION = 1;
    /**
     * Row id of the setting that records whether the terms were accepted; callers pass it to
     * getSetting and setSetting.
     */
    public final static int SETTING_ACCESS = 1;
    private final String TABLE_RECENT = "recent";
    private final String TABLE_SETTINGS = "settings";
    /**
     * onCreate runs these in order; the final insert seeds row SETTING_ACCESS with '0', so
     * getSetting finds a value on a fresh database and setSetting has a row to update.
     */
    private final String[] CREATE_TABLES = new String[]{
            "CREATE TABLE `" + TABLE_RECENT + "` (" +
                    "`_id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "`_title` TEXT, " +
                    "`_url` TEXT" +
                    ");",
            "CREATE TABLE `" + TABLE_SETTINGS + "` (" +
                    "`_id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "`_value` TEXT" +
                    ");",
            "INSERT INTO `" + TABLE_SETTINGS + "` (`_id`, `_value`) VALUES (" + SETTING_ACCESS + ", '0')"
    };
    private final String[] DESTROY_TABLES = new String[]{
            "DROP TABLE IF EXISTS `" + TABLE_RECENT + "`",
            "DROP TABLE IF EXISTS `" + TABLE_SETTINGS + "`"
    };

    public DBHelper(Context context) {
        super(context, DATABASE, null, VERSION);
    }

    /**
     * Only updates and never inserts, so an id with no seeded row changes nothing.
     */
    public void setSetting(int id, String value) {
        ContentValues values = new ContentValues();
        values.put("_value", value);
        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_SETTINGS, values, "_id = " + id, null);
        db.close();
    }

    /**
     * Returns null when no row has this id; Main.toInt then turns that null into -1.
     */
    public String getSetting(int id) {
        String value = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from `" + TABLE_SETTINGS + "` where _id=" + id, null);
        if (c != null) {
            if (c.moveToFirst()) {
                value = c.getString(c.getColumnIndex("_value"));
            }
        }
        if (c != null) {
            c.close();
        }
        db.close();
        return value;
    }

    public void resetRecent() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM `" + TABLE_RECENT + "`");
        db.close();
    }

    private boolean recentExists(String url) {
        boolean exists = false;
        SQLiteDatabase db = getReadableDatabase();
        // The limit "1" stops the query at the first match, since only presence matters.
        Cursor c = db.query(TABLE_RECENT, null, "_url=?", new String[]{url}, null, null, null, "1");
        if (c != null) {
            if (c.moveToFirst()) {
                exists = true;
            }
        }
        if (c != null) {
            c.close();
        }
        db.close();
        return exists;
    }

    /**
     * An id below 1 marks a new entry, which is inserted only if no row has the same url: id 0
     * with an already saved url returns without writing. Any other id updates that row's title and
     * url with no duplicate check. recentExists opens and closes its own connection before this
     * method opens one.
     */
    public void saveRecent(int id, String title, String url) {
        if (id < 1 && recentExists(url)) {
            // prevent duplicates
            return;
        }
        ContentValues values = new ContentValues();
        values.put("_title", title);
        values.put("_url", url);
        SQLiteDatabase db = getWritableDatabase();
        if (id < 1) {
            db.insert(TABLE_RECENT, null, values);
        } else {
            db.update(TABLE_RECENT, values, "_id = " + id, null);
        }
        db.close();
    }

    public void deleteRecent(int id) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM `" + TABLE_RECENT + "` WHERE _id=" + id);
        db.close();
    }

    /**
     * The arguments go straight to SQLiteDatabase.query, so all nulls return every row. An empty
     * table gives an empty list, never null.
     */
    public List<Main.Recent> getRecent(String where, String[] args, String orderBy, String limit) {
        List<Main.Recent> items = new ArrayList<Main.Recent>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_RECENT, null, where, args, null, null, orderBy, limit);
        while (c.moveToNext()) {
            Main.Recent sr = new Main.Recent();
            sr.setId(c.getInt(c.getColumnIndex("_id")));
            sr.setTitle(c.getString(c.getColumnIndex("_title")));
            sr.setUrl(c.getString(c.getColumnIndex("_url")));
            items.add(sr);
        }
        c.close();
        db.close();
        return items;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : CREATE_TABLES) {
            db.execSQL(sql);
        }
    }

    /**
     * Drops and rebuilds both tables, so saved links are lost and the access setting goes back to
     * '0'.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String sql : DESTROY_TABLES) {
            db.execSQL(sql);
        }
        onCreate(db);
    }

    /**
     * Handled like an upgrade instead of the SQLiteOpenHelper default, which throws on a
     * downgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
