package ru.oj.otjim.connection;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the local copy of the news database, creating its tables on the first open. The columns
 * stand in the order in which the screens and the sync tasks read them by index.
 */
public class ExternalDbOpenHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;

    public ExternalDbOpenHelper(Context context, String name) {
        super(context, name, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE articles (id INTEGER PRIMARY KEY, title TEXT, source_type TEXT, source_link TEXT, "
                + "status INTEGER, data TEXT, `like` INTEGER, db_ver INTEGER, like_st INTEGER DEFAULT 0, "
                + "like_st_pl INTEGER DEFAULT 0, local_data TEXT)");
        db.execSQL("CREATE TABLE materials (id INTEGER, id_art INTEGER, type TEXT, position INTEGER, value TEXT, db_ver INTEGER)");
        db.execSQL("CREATE TABLE category (id INTEGER PRIMARY KEY, name TEXT, logo TEXT, db_ver INTEGER, status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase openDataBase() {
        return getWritableDatabase();
    }
}
