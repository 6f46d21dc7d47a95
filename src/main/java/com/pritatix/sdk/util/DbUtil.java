/*
 * Keeps each account that has logged in on this device in one SQLite table keyed by username,
 * behind a process-wide singleton whose methods are all synchronized. newUserLogin clears the
 * login flag on all rows and upserts the given account as the current one. isUserLogin and the
 * query methods read rows back through fill, whose index order must match COLUMNS. Updates write
 * only the fields the caller set, through toValues. Every method reaches the database through
 * db(), which opens it lazily.
 */
package com.pritatix.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.pritatix.sdk.bean.UserBean;
import java.util.ArrayList;
import java.util.List;

/**
 * 本机登录过的账号（SQLite）。同一时刻最多一个账号 isLogin=1；密码字段存的是调用方加密后的文本。
 */
public class DbUtil {
    private static final String DB_NAME = "pritatix_user.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "users";
    /**
     * Read order for fill, which reads by index; adding or reordering a column means changing
     * both. isLogin and loginTime are not read back.
     */
    private static final String[] COLUMNS = {"username", "userpwd", "sid", "token", "timestamp", "uid", "isFast",
            "warnEndDate", "warnCount", "privacyEndDate", "mmid", "phone"};
    /**
     * A single instance, so the synchronized methods share one lock and one helper.
     */
    private static final DbUtil INSTANCE = new DbUtil();

    private SQLiteOpenHelper mHelper;
    /**
     * The context the helper was built with, compared by identity in db().
     */
    private Context mHelperContext;

    public static DbUtil defaultDB() {
        return INSTANCE;
    }

    /**
     * 保存（或更新）账号并把它记为当前登录账号
     */
    public synchronized void newUserLogin(Context context, UserBean user) {
        // Accounts without a usable username are ignored, since username is the primary key.
        if (user == null || PreCheck.isAnyBlank(user.getUsername())) {
            return;
        }
        SQLiteDatabase db = db(context);
        // Clearing all flags and flagging the new account share one transaction, so a throw in
        // between rolls both back and the single-current-account rule holds.
        db.beginTransaction();
        try {
            ContentValues off = new ContentValues();
            off.put("isLogin", 0);
            db.update(TABLE, off, null, null);
            ContentValues values = toValues(user);
            values.put("isLogin", 1);
            values.put("loginTime", System.currentTimeMillis());
            // Update first; zero rows touched means a new account, so the key is added and the row
            // inserted. Fields left null keep their stored values on update and take the table
            // defaults on insert.
            if (db.update(TABLE, values, "username=?", new String[]{user.getUsername()}) == 0) {
                values.put("username", user.getUsername());
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 有当前登录账号时把它的字段填入 user 并返回 true
     */
    public synchronized boolean isUserLogin(Context context, UserBean user) {
        // If more than one row is flagged, the newest loginTime wins.
        try (Cursor c = db(context).query(TABLE, COLUMNS, "isLogin=?", new String[]{"1"}, null, null,
                "loginTime DESC", "1")) {
            if (!c.moveToFirst()) {
                return false;
            }
            // Overwrites every read field on user, including with nulls.
            fill(c, user);
            return true;
        }
    }

    /**
     * Rows stay in the table; only the current-account flag is cleared.
     */
    public synchronized void userLogout(Context context) {
        ContentValues off = new ContentValues();
        off.put("isLogin", 0);
        db(context).update(TABLE, off, null, null);
    }

    /**
     * 只更新 user 里不为 null 的字段
     */
    public synchronized void updateUserLogin(Context context, UserBean user) {
        if (user == null || user.getUsername() == null) {
            return;
        }
        ContentValues values = toValues(user);
        // An empty value set would make the SQLite update throw, so nothing is sent when no field
        // is set. The login flag and time stay as they were.
        if (values.size() > 0) {
            db(context).update(TABLE, values, "username=?", new String[]{user.getUsername()});
        }
    }

    public synchronized UserBean queryByUsername(Context context, String username) {
        if (username == null) {
            return null;
        }
        // username is the primary key, so at most one row matches.
        try (Cursor c = db(context).query(TABLE, COLUMNS, "username=?", new String[]{username}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            UserBean user = new UserBean();
            fill(c, user);
            return user;
        }
    }

    /**
     * 全部账号，最近登录的在前
     */
    public synchronized List<UserBean> getSavedAccount(Context context) {
        List<UserBean> list = new ArrayList<>();
        try (Cursor c = db(context).query(TABLE, COLUMNS, null, null, null, null, "loginTime DESC")) {
            while (c.moveToNext()) {
                UserBean user = new UserBean();
                fill(c, user);
                list.add(user);
            }
        }
        return list;
    }

    public synchronized void deleteByUsername(Context context, String username) {
        if (username != null) {
            db(context).delete(TABLE, "username=?", new String[]{username});
        }
    }

    public synchronized void deletePwdByUsername(Context context, String username) {
        if (username == null) {
            return;
        }
        ContentValues values = new ContentValues();
        // Keeps the account row and its session fields and drops only the stored password.
        values.putNull("userpwd");
        db(context).update(TABLE, values, "username=?", new String[]{username});
    }

    /**
     * username, isLogin and loginTime are never included; callers add them where needed.
     */
    private static ContentValues toValues(UserBean user) {
        ContentValues v = new ContentValues();
        putIfSet(v, "userpwd", user.getUserpwd());
        putIfSet(v, "sid", user.getSid());
        putIfSet(v, "token", user.getToken());
        putIfSet(v, "timestamp", user.getTimestamp());
        putIfSet(v, "isFast", user.getIsFast());
        putIfSet(v, "warnEndDate", user.getWarnEndDate());
        putIfSet(v, "warnCount", user.getWarnCount());
        putIfSet(v, "privacyEndDate", user.getPrivacyEndDate());
        putIfSet(v, "mmid", user.getMmid());
        putIfSet(v, "phone", user.getPhone());
        // A uid of 0 counts as unset, so an update cannot reset uid to 0.
        if (user.getUid() != 0) {
            v.put("uid", user.getUid());
        }
        return v;
    }

    private static void putIfSet(ContentValues v, String key, String value) {
        if (value != null) {
            v.put(key, value);
        }
    }

    private static void fill(Cursor c, UserBean user) {
        user.setUsername(c.getString(0));
        user.setUserpwd(c.getString(1));
        user.setSid(c.getString(2));
        user.setToken(c.getString(3));
        user.setTimestamp(c.getString(4));
        user.setUid(c.getLong(5));
        user.setIsFast(c.getString(6));
        user.setWarnEndDate(c.getString(7));
        // A NULL warnCount reads as "0", matching the column default.
        user.setWarnCount(c.isNull(8) ? "0" : c.getString(8));
        user.setPrivacyEndDate(c.getString(9));
        user.setMmid(c.getString(10));
        user.setPhone(c.getString(11));
    }

    private SQLiteDatabase db(Context context) {
        // Uses the application context when there is one, so the helper does not hold a
        // short-lived component.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A different context object closes the old helper and builds a new one on the same file.
        if (mHelper == null || mHelperContext != app) {
            if (mHelper != null) {
                mHelper.close();
            }
            mHelperContext = app;
            mHelper = new SQLiteOpenHelper(app, DB_NAME, null, DB_VERSION) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // Runs only when the database file is first created.
                    db.execSQL("CREATE TABLE " + TABLE + " (username TEXT PRIMARY KEY, userpwd TEXT, sid TEXT,"
                            + " token TEXT, timestamp TEXT, uid INTEGER DEFAULT 0, isFast TEXT, warnEndDate TEXT,"
                            + " warnCount TEXT DEFAULT '0', privacyEndDate TEXT, mmid TEXT, phone TEXT,"
                            + " isLogin INTEGER DEFAULT 0, loginTime INTEGER DEFAULT 0)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        // May open or create the file, so the first call does disk work on the calling thread.
        return mHelper.getWritableDatabase();
    }
}
