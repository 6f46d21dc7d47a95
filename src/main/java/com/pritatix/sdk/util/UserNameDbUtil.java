/*
 * Keeps a history of account names in a one-table SQLite database, one row per name with the time
 * of its last login. All public methods are synchronized on the single shared instance and reach
 * the database through db(), which builds the SQLiteOpenHelper on first use. The helper is closed
 * and rebuilt whenever a different application context is passed. Blank names are not stored, and
 * names are read back newest first.
 */
package com.pritatix.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.ArrayList;
import java.util.List;

/**
 * 登录框的账号历史（SQLite），只存账号名
 */
public class UserNameDbUtil {
    private static final String DB_NAME = "pritatix_username.db";
    private static final String TABLE = "usernames";
    private static final UserNameDbUtil INSTANCE = new UserNameDbUtil();

    private SQLiteOpenHelper mHelper;
    private Context mHelperContext;

    public static UserNameDbUtil defaultDB() {
        return INSTANCE;
    }

    /**
     * 记下账号名，已有则刷新时间
     */
    public synchronized void newUserLogin(Context context, String username) {
        if (PreCheck.isAnyBlank(username)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("username", username);
        values.put("loginTime", System.currentTimeMillis());
        // CONFLICT_REPLACE deletes the row with the same primary key and inserts the new one, so
        // logging in again moves a name to the top of the list.
        db(context).insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 账号名列表（可修改），最近登录的在前
     */
    public synchronized List<String> getSavedAccount(Context context) {
        List<String> list = new ArrayList<>();
        // try-with-resources closes the cursor even if reading a row throws.
        try (Cursor c = db(context).query(TABLE, new String[]{"username"}, null, null, null, null,
                "loginTime DESC")) {
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        }
        return list;
    }

    public synchronized void deleteByUsername(Context context, String username) {
        if (username != null) {
            db(context).delete(TABLE, "username=?", new String[]{username});
        }
    }

    private SQLiteDatabase db(Context context) {
        // Keying the helper to the application context keeps it from holding an Activity; the
        // given context is used only when no application context is returned.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (mHelper == null || mHelperContext != app) {
            if (mHelper != null) {
                mHelper.close();
            }
            mHelperContext = app;
            mHelper = new SQLiteOpenHelper(app, DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE " + TABLE + " (username TEXT PRIMARY KEY, loginTime INTEGER)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        // getWritableDatabase opens the file, and on first call creates it and runs onCreate.
        return mHelper.getWritableDatabase();
    }
}
