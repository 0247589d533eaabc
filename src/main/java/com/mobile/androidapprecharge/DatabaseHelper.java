/*
 * Opens the local SQLite file recharge.db at schema version 1, holding one table of autoincrement
 * ids. Callers count rows through a cursor over the whole table, or delete one row by its id.
 */
package com.mobile.androidapprecharge;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    static final String TABLE = "Rows";

    public DatabaseHelper(Context context) {
        super(context, "recharge.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (Id INTEGER PRIMARY KEY AUTOINCREMENT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor getAllRows() {
        return getReadableDatabase().query(TABLE, null, null, null, null, null, null);
    }

    public void deleteRow(String id) {
        // The id is bound through the ? placeholder rather than pasted into the SQL, so a value
        // that isn't a number matches no row.
        getWritableDatabase().delete(TABLE, "Id = ?", new String[]{id});
    }
}
