/*
 * Defines and creates the single offline-bookings table with an id, a timestamp and a JSON text
 * column. When the version number rises, the table is dropped and rebuilt, so all saved bookings
 * are lost.
 */
package app.offline.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OfflineBookingsDbHelper extends SQLiteOpenHelper {

    // declare all column names here
    static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "_BSOP_DATABASE_";
    static final String TABLE_OFFLINE_BOOKINGS = "tbl_Offline_bookings";
    static final String COLUMN_ID = "_ID";
    static final String COLUMN_DATE = "_COLUMN_DATE";
    static final String SAVED_ITEM = "_SAVED_ITEM";

    public OfflineBookingsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // An INTEGER PRIMARY KEY column aliases SQLite's rowid, so insert fills it.
        // CURRENT_TIMESTAMP stores UTC text as YYYY-MM-DD HH:MM:SS, which sorts by time under
        // ORDER BY.
        String createTableSql = "CREATE TABLE " + TABLE_OFFLINE_BOOKINGS + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY, " +
                COLUMN_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP, " +
                SAVED_ITEM + " TEXT)";
        sqLiteDatabase.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFLINE_BOOKINGS);
        onCreate(sqLiteDatabase);
    }
}
