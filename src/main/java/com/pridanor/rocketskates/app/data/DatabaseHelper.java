/*
 * Opens the mileage.db SQLite database at schema version 1 and creates its single table, mileage,
 * which holds a serial number and a float mileage in each row.
 */
package com.pridanor.rocketskates.app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "mileage.db";
    private static final int version = 1;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String mileage = "create table mileage"+
                "(serialnumber varchar(20) not null , "+
                "mileage float(20) not null );";
        sqLiteDatabase.execSQL(mileage);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {

    }
}
