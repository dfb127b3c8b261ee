/*
 * Creates the app's one SQLite database from a fixed list of statements and wraps the raw calls
 * made on it. Each helper opens the database through the SQLiteOpenHelper getters, so the schema
 * is created on the first such call. Reads go through rawQuery, inserts through ContentValues, and
 * updates through execSQL with bound arguments. The transaction methods only pass calls through,
 * so callers must pair begin, setTransactionSuccessful and end themselves.
 */
package com.obviren.erc0127.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database: the schema of every table MTYDBManager reads and writes, and the
 * plain calls it makes on it.
 */
public class MTYDBHandler extends SQLiteOpenHelper {
    private static final String DB_NAME = "obviren.db";
    private static final int DB_VERSION = 1;

    /**
     * onCreate runs these in order, so the index statement must stay after the sentence table it
     * indexes. desc is quoted because it is an SQL keyword. book and studyStepSet take their ids
     * from the records; the other tables number their rows with autoincrement.
     */
    private static final String[] SCHEMA = {
            "create table book (bookId integer primary key, mainTitle text, subTitle text, level integer,"
                    + " lines integer, studyTypes text, \"desc\" text, media text, length integer, image text,"
                    + " mediaSize integer, youtube text, audioFileMale text, audioFileFemale text,"
                    + " audioSeconds integer, videoSeconds integer, show text, genre text)",
            "create table sentence (_id integer primary key autoincrement, bookId integer, sid integer,"
                    + " start integer, duration integer, paragraph_ text, a text, b text, idx integer, role text,"
                    + " startMale integer, durationMale integer, startFemale integer, durationFemale integer,"
                    + " videoStart integer, videoEnd integer)",
            "create index sentence_book on sentence (bookId, idx)",
            "create table dictionary (_id integer primary key autoincrement, bookId integer, word text, meaning text)",
            "create table basicForm (_id integer primary key autoincrement, bookId integer, basic text, trans text)",
            "create table role (_id integer primary key autoincrement, bookId integer, name text,"
                    + " talkingRole text, thumb text)",
            "create table scrap (_id integer primary key autoincrement, bookId integer, sentenceIdx integer,"
                    + " scrapType integer, datetime integer)",
            "create table pocketWord (_localId integer primary key autoincrement, serverId integer, word text,"
                    + " meaning text, sentenceJson text, datetime integer, bookId integer)",
            "create table studyStepSet (stepId integer primary key, stepInfo text, stepName text, studySteps text,"
                    + " isPopsong text, isStudyContinuable text, isVideoStudy text, isStaticParagraph text,"
                    + " paragraphCount integer, isFavorite text)",
    };

    public MTYDBHandler(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This runs only when the database file is first created, so a changed SCHEMA reaches an
        // existing database only through a raised DB_VERSION and onUpgrade.
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor select(String sql, String... args) {
        return getReadableDatabase().rawQuery(sql, args);
    }

    /**
     * Names and values alternate; returns the new row id, or -1 on failure.
     */
    public long insert(String table, Object... namesAndValues) {
        ContentValues values = new ContentValues();
        // Reads the arguments in pairs. With 5 arguments it reads indexes 0-1 and 2-3 and ignores
        // the unpaired last one. A name that is not a String throws ClassCastException.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            String name = (String) namesAndValues[i];
            Object value = namesAndValues[i + 1];
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof Number) {
                // Every Number is stored as a long, so a Double 2.5 is stored as 2. Booleans and
                // all other values are stored as their toString text, so true becomes "true".
                values.put(name, ((Number) value).longValue());
            } else {
                values.put(name, value.toString());
            }
        }
        // With no pairs the ContentValues is empty, and with a null nullColumnHack the insert
        // fails and returns -1.
        return getWritableDatabase().insert(table, null, values);
    }

    public void update(String sql, Object... args) {
        // execSQL runs one statement and returns nothing, so callers cannot learn how many rows
        // changed.
        getWritableDatabase().execSQL(sql, args);
    }

    public int delete(String table, String whereClause, String... whereArgs) {
        // A null whereClause deletes every row of the table. Returns the number of rows removed.
        return getWritableDatabase().delete(table, whereClause, whereArgs);
    }

    public int count(String sql, String... args) {
        Cursor cursor = select(sql, args);
        try {
            // getCount walks the whole result of the query, so the SQL should select only what it
            // needs. The finally closes the cursor even when getCount throws.
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Transactions belong to the writable connection. setTransactionSuccessful must come before
     * endTransaction, or the work is rolled back.
     */
    public void beginTransaction() {
        getWritableDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getWritableDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        getWritableDatabase().endTransaction();
    }
}
