/*
 * Opens the SQLite database "data" at version 1 and, on first creation, builds the "user" table
 * that TempletActivity lists and deletes from. Each row holds an autoincrement _id, the "title"
 * and "time" shown in the list, and the template settings TempletActivity reads back.
 */
package com.quarovan.makeimageqin.templet;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TempletDbHelper extends SQLiteOpenHelper {
    public TempletDbHelper(Context context) {
        super(context, "data", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every non-id column is TEXT; readers convert values with getInt or getFloat.
        db.execSQL("CREATE TABLE user" +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "title TEXT DEFAULT \"\"," +
                "time TEXT DEFAULT \"\"," +
                "titleHight TEXT DEFAULT \"\"," +
                "roundPxSize TEXT DEFAULT \"\"," +
                "mainImgShowWidth TEXT DEFAULT \"\"," +
                "mainImgShowHight TEXT DEFAULT \"\"," +
                "radiusSize TEXT DEFAULT \"\"," +
                "oc TEXT DEFAULT \"\"," +
                "hm TEXT DEFAULT \"\"," +
                "ss TEXT DEFAULT \"\"," +
                "sm TEXT DEFAULT \"\"," +
                "picShadeStyle TEXT DEFAULT \"\"," +
                "picStatShadeStyle TEXT DEFAULT \"\")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
