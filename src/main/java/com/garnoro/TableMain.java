/*
 * Keeps a local SQLite copy of six tables (user, message, news, bid, basket, sublist) and maps
 * their rows to and from plain objects. open() must run first, because every other method uses the
 * two handles it sets. A schema version change drops and recreates all tables empty and clears the
 * saved user values. Each add method copies an object's fields into ContentValues and inserts one
 * row. Each search method puts a fixed column list and table name before a SQL tail from the
 * caller, reads the columns by position and can decode a cached image file for each row.
 */
package com.garnoro;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class TableMain extends SQLiteOpenHelper {

    /**
     * Any change to this number makes the next open run onUpgrade, which discards all stored rows
     * instead of migrating them.
     */
    private static final int DATABASE_VERSION = 27;
    private static final String DATABASE_NAME = "main_database";
    private final Context context;
    /**
     * Null until open() runs; close() and every query or insert need them to be set.
     */
    private SQLiteDatabase db_write;
    private SQLiteDatabase db_read;

    public TableMain(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        context = ctx;
    }

    /**
     * Runs inside getWritableDatabase on the first open of a new database file, and from reCreate
     * after the drops. Each kindex is declared integer primary key, so SQLite assigns it when an
     * insert leaves it out.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        String sql =
                "create table user (kindex integer primary key, " +
                        "mobile text not null, image text not null, work text not null, univ text not null, name text not null, sublist_index text not null)";
        db.execSQL(sql);

        sql = "create table message (kindex integer primary key, " +
                "status integer, description text not null, image text not null, cdate text not null)";
        db.execSQL(sql);

        sql =
                "create table news (kindex integer primary key, " +
                        "note text not null, des text not null, d1 text not null, smalldes text not null, sort_index integer, kind integer)";
        db.execSQL(sql);

        sql =
                "create table bid (kindex integer primary key, " +
                        "cancel_description text not null, cancel_cdate text not null, user_index integer, basket_index integer, cdate text not null, status integer, price integer)";
        db.execSQL(sql);

        sql =
                "create table basket (kindex integer primary key, " +
                        "done_cdate text not null, cancel_description text not null, cancel_cdate text not null, user_index integer, sublist_index integer, worker_index integer, cdate text not null, hour integer, week integer, status integer, price integer, address text not null, description text not null, latitude real, longitude real, code integer)";
        db.execSQL(sql);

        sql =
                "create table sublist (kindex integer primary key, " +
                        "use_count integer, title text not null, description text not null, image text not null, parent_sublist integer, sort_index integer)";
        db.execSQL(sql);

    }

    /**
     * Every version change is handled the same way, by dropping and recreating, so no old rows
     * survive.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        reCreate(db);
    }

    /**
     * The drops use "if exists" so that a missing table does not stop the sequence; onCreate then
     * rebuilds all six tables on the same handle.
     */
    private void reCreate(SQLiteDatabase db) {
        db.execSQL("drop table if exists user");
        db.execSQL("drop table if exists message");
        db.execSQL("drop table if exists news");
        db.execSQL("drop table if exists bid");
        db.execSQL("drop table if exists basket");
        db.execSQL("drop table if exists sublist");
        onCreate(db);

        // Resets the static user values in C and the same keys in the "setting" preferences to
        // zero or empty, so memory and the stored preferences both match the emptied tables.
        C.user_index = 0;
        C.kind = 0;
        C.credit = 0;
        C.password_code = "";
        C.mobile = "";
        C.name = "";
        C.address = "";
        C.cdate_start = "";
        C.work = "";
        C.univ = "";
        C.melli_code = "";
        C.sublist_index = "";

        SharedPreferences.Editor setting = context.getSharedPreferences("setting", Context
                .MODE_PRIVATE).edit();

        setting.putInt("user_index", 0);
        setting.putInt("kind", 0);
        setting.putInt("credit", 0);
        setting.putString("password_code", "");
        setting.putString("cdate_start", "");
        setting.putString("mobile", "");
        setting.putString("name", "");
        setting.putString("address", "");
        setting.putString("work", "");
        setting.putString("univ", "");
        setting.putString("melli_code", "");
        setting.putString("sublist_index", "");

        // apply updates the in-memory preferences at once and writes them to disk asynchronously.
        setting.apply();
    }

    /**
     * Must run before any query or insert, because every method uses these handles. Opens run one
     * at a time: on the first start Begin's task and MainService both open the new database, and
     * only one of them may create its tables.
     */
    public void open() {
        synchronized (TableMain.class) {
            db_write = this.getWritableDatabase();
            db_read = this.getReadableDatabase();
        }
    }

    /**
     * Throws NullPointerException if open() never ran, because both handles start null.
     */
    @Override
    public void close() {
        db_write.close();
        db_read.close();
    }

    /**
     * Closes on AsyncTask's serial executor, which runs the app's tasks one after another: a task
     * that a screen leaves running still writes to an open database.
     */
    public void closeAfterTasks() {
        AsyncTask.execute(new Runnable() {
            public void run() {
                close();
            }
        });
    }

    /**
     * For statements that return no rows; execSQL throws SQLException on bad SQL, and nothing here
     * catches it.
     */
    public void runSql(String sql) {
        db_write.execSQL(sql);
    }

    /**
     * Counts rows by fetching only kindex with the caller's tail appended. For example, ("news",
     * "where kind=2") runs "select kindex from news where kind=2", and an empty tail counts the
     * whole table.
     */
    public int takeCount(String table, String sql) {
        sql = "select kindex from " + table + " " + sql;
        Cursor mCursor = db_read.rawQuery(sql, null);
        int count = mCursor.getCount();
        mCursor.close();
        return count;
    }

    /**
     * kindex is added only when it is nonzero, so 0 lets SQLite pick the key. A kindex that is
     * already present makes insert fail and return -1, which is not read here, so the row is
     * skipped without an exception. Fields default to empty strings, which meets the not null
     * columns; a null string would fail in the same way.
     */
    public void addSublist(Sublist item) {

        ContentValues insert_value = new ContentValues();

        insert_value.put("title", item.title);

        if (item.kindex != 0) insert_value.put("kindex", item.kindex);


        insert_value.put("parent_sublist", item.parent_sublist);


        insert_value.put("sort_index", item.sort_index);


        insert_value.put("description", item.description);


        insert_value.put("image", item.image);


        insert_value.put("use_count", item.use_count);


        db_write.insert("sublist", null, insert_value);
    }

    /**
     * The tail goes after "from sublist" as it is, for example "where parent_sublist=3 order by
     * sort_index". Malformed SQL throws from rawQuery before the try and reaches the caller. A
     * failure while reading rows is only logged, and the rows read so far are returned.
     */
    public List<Sublist> searchSublist(String sql, boolean load_icon) {

        sql = "select kindex, title, parent_sublist, sort_index, image, description, use_count "
                + "from sublist " + sql;
        Cursor mCursor = db_read.rawQuery(sql, null);
        List<Sublist> arr = new ArrayList<Sublist>();

        try {

            // moveToFirst returns false on an empty result, so no matching rows gives an empty
            // list.
            if (mCursor.moveToFirst()) {
                do {

                    Sublist obj = new Sublist();


                    // The indexes follow the select list above, so reordering either one breaks
                    // the other.
                    obj.kindex = mCursor.getInt(0);


                    obj.title = mCursor.getString(1);


                    obj.parent_sublist = mCursor.getInt(2);


                    obj.sort_index = mCursor.getInt(3);


                    obj.image = mCursor.getString(4);


                    obj.description = mCursor.getString(5);


                    obj.use_count = mCursor.getInt(6);

                    // With load_icon, an image name such as "a.png" is looked up as C.PATH +
                    // "/sublist_a.png". An empty name, a missing file or a file that decodeFile
                    // cannot read leaves icon null.
                    if (load_icon) {
                        if (obj.image.length() > 0) {
                            File image_file = new File(C.PATH + "/sublist_" + obj.image);

                            if (image_file.exists()) {
                                obj.icon = BitmapFactory.decodeFile(image_file.getAbsolutePath());
                            }
                        }
                    }

                    arr.add(obj);

                } while (mCursor.moveToNext());
            }

        } catch (Exception ex) {
            Log.e("message", "error", ex);
        }
        // Reached on every path that gets past rawQuery, because the catch does not rethrow.
        mCursor.close();
        return arr;

    }

    /**
     * Same key rule as addSublist: a local bid with kindex 0 gets a key chosen by SQLite, while
     * one with kindex 42 keeps 42.
     */
    public void addBid(Bid item) {

        ContentValues insert_value = new ContentValues();

        insert_value.put("cdate", item.cdate);

        if (item.kindex != 0) insert_value.put("kindex", item.kindex);


        insert_value.put("user_index", item.user_index);


        insert_value.put("basket_index", item.basket_index);


        insert_value.put("status", item.status);


        insert_value.put("price", item.price);


        insert_value.put("cancel_description", item.cancel_description);


        insert_value.put("cancel_cdate", item.cancel_cdate);


        db_write.insert("bid", null, insert_value);
    }

    /**
     * Works like searchSublist without icons: the tail follows "from bid", and read errors are
     * logged, leaving a partial list.
     */
    public List<Bid> searchBid(String sql) {

        sql = "select kindex, basket_index, cdate, user_index, status, price, cancel_description, cancel_cdate "
                + "from bid " + sql;
        Cursor mCursor = db_read.rawQuery(sql, null);
        List<Bid> arr = new ArrayList<Bid>();

        try {

            if (mCursor.moveToFirst()) {
                do {

                    Bid obj = new Bid();


                    obj.kindex = mCursor.getInt(0);


                    obj.basket_index = mCursor.getInt(1);


                    obj.cdate = mCursor.getString(2);


                    obj.user_index = mCursor.getInt(3);


                    obj.status = mCursor.getInt(4);


                    obj.price = mCursor.getInt(5);


                    obj.cancel_description = mCursor.getString(6);


                    obj.cancel_cdate = mCursor.getString(7);


                    arr.add(obj);

                } while (mCursor.moveToNext());
            }

        } catch (Exception ex) {
            Log.e("message", "error", ex);
        }
        mCursor.close();
        return arr;

    }

    /**
     * sublist_index goes into an integer column; SQLite's integer affinity stores numeric text
     * such as "5" as the number 5.
     */
    public void addBasket(Basket item) {

        ContentValues insert_value = new ContentValues();

        insert_value.put("cdate", item.cdate);

        if (item.kindex != 0) insert_value.put("kindex", item.kindex);


        insert_value.put("worker_index", item.worker_index);


        insert_value.put("user_index", item.user_index);


        insert_value.put("sublist_index", item.sublist_index);


        insert_value.put("status", item.status);


        insert_value.put("price", item.price);


        insert_value.put("description", item.description);


        insert_value.put("code", item.code);


        insert_value.put("address", item.address);


        insert_value.put("hour", item.hour);


        insert_value.put("week", item.week);


        // latitude and longitude go into real columns and come back through getDouble.
        insert_value.put("latitude", item.latitude);


        insert_value.put("longitude", item.longitude);


        insert_value.put("cancel_description", item.cancel_description);


        insert_value.put("cancel_cdate", item.cancel_cdate);


        insert_value.put("done_cdate", item.done_cdate);


        db_write.insert("basket", null, insert_value);
    }

    /**
     * Reads seventeen columns by position in the select order; reading errors are logged, and the
     * list read so far is returned.
     */
    public List<Basket> searchBasket(String sql) {

        sql = "select kindex, worker_index, cdate, user_index, sublist_index, status, price, hour, "
                + "code, week, description, address, latitude, longitude, cancel_description, cancel_cdate, done_cdate "
                + "from basket " + sql;
        Cursor mCursor = db_read.rawQuery(sql, null);
        List<Basket> arr = new ArrayList<Basket>();

        try {

            if (mCursor.moveToFirst()) {
                do {

                    Basket obj = new Basket();


                    obj.kindex = mCursor.getInt(0);


                    obj.worker_index = mCursor.getInt(1);


                    obj.cdate = mCursor.getString(2);


                    obj.user_index = mCursor.getInt(3);


                    // The integer column is read as text, so a stored 5 arrives as "5".
                    obj.sublist_index = mCursor.getString(4);


                    obj.status = mCursor.getInt(5);


                    obj.price = mCursor.getInt(6);


                    obj.hour = mCursor.getInt(7);


                    obj.code = mCursor.getInt(8);


                    obj.week = mCursor.getInt(9);


                    obj.description = mCursor.getString(10);


                    obj.address = mCursor.getString(11);


                    obj.latitude = mCursor.getDouble(12);


                    obj.longitude = mCursor.getDouble(13);


                    obj.cancel_description = mCursor.getString(14);


                    obj.cancel_cdate = mCursor.getString(15);


                    obj.done_cdate = mCursor.getString(16);


                    arr.add(obj);

                } while (mCursor.moveToNext());
            }

        } catch (Exception ex) {
            Log.e("message", "error", ex);
        }
        mCursor.close();
        return arr;

    }

    /**
     * note, des, d1 and smalldes are not null columns; a kindex of 0 lets SQLite assign the key.
     */
    public void addNews(News item) {

        ContentValues insert_value = new ContentValues();

        insert_value.put("note", item.note);

        if (item.kindex != 0) insert_value.put("kindex", item.kindex);


        insert_value.put("des", item.des);


        insert_value.put("d1", item.d1);


        insert_value.put("smalldes", item.smalldes);


        insert_value.put("sort_index", item.sort_index);


        insert_value.put("kind", item.kind);


        db_write.insert("news", null, insert_value);
    }

    /**
     * load_icon uses d1 as the image name under the news_ prefix, which is the same file name
     * ViewNews checks and downloads to.
     */
    public List<News> searchNews(String sql, boolean load_icon) {

        sql = "select kindex, note, des, d1, smalldes, sort_index, kind "
                + "from news " + sql;
        Cursor mCursor = db_read.rawQuery(sql, null);
        List<News> arr = new ArrayList<News>();

        try {

            if (mCursor.moveToFirst()) {
                do {

                    News obj = new News();


                    obj.kindex = mCursor.getInt(0);


                    obj.note = mCursor.getString(1);


                    obj.des = mCursor.getString(2);


                    obj.d1 = mCursor.getString(3);


                    obj.smalldes = mCursor.getString(4);


                    obj.sort_index = mCursor.getInt(5);


                    obj.kind = mCursor.getInt(6);


                    if (load_icon) {
                        if (obj.d1.length() > 0) {
                            File image_file = new File(C.PATH + "/news_" + obj.d1);
                            if (image_file.exists()) {
                                obj.icon = BitmapFactory.decodeFile(image_file.getAbsolutePath());
                            }
                        }
                    }

                    arr.add(obj);

                } while (mCursor.moveToNext());
            }

        } catch (Exception ex) {
            Log.e("message", "error", ex);
        }
        mCursor.close();
        return arr;

    }

    /**
     * sublist_index is a text column here, unlike the integer column in basket, so it is stored as
     * given.
     */
    public void addUser(User item) {

        ContentValues insert_value = new ContentValues();

        insert_value.put("univ", item.univ);

        if (item.kindex != 0) insert_value.put("kindex", item.kindex);


        insert_value.put("work", item.work);


        insert_value.put("image", item.image);


        insert_value.put("name", item.name);


        insert_value.put("mobile", item.mobile);


        insert_value.put("sublist_index", item.sublist_index);


        db_write.insert("user", null, insert_value);
    }

    /**
     * Same pattern as searchSublist, with the user_ image prefix.
     */
    public List<User> searchUser(String sql, boolean load_icon) {

        sql = "select kindex, univ, work, image, name, mobile, sublist_index "
                + "from user " + sql;
        Cursor mCursor = db_read.rawQuery(sql, null);
        List<User> arr = new ArrayList<User>();

        try {

            if (mCursor.moveToFirst()) {
                do {

                    User obj = new User();


                    obj.kindex = mCursor.getInt(0);


                    obj.univ = mCursor.getString(1);


                    obj.work = mCursor.getString(2);


                    obj.image = mCursor.getString(3);


                    obj.name = mCursor.getString(4);


                    obj.mobile = mCursor.getString(5);


                    obj.sublist_index = mCursor.getString(6);


                    if (load_icon) {
                        if (obj.image.length() > 0) {
                            File image_file = new File(C.PATH + "/user_" + obj.image);
                            if (image_file.exists()) {
                                obj.icon = BitmapFactory.decodeFile(image_file.getAbsolutePath());
                            }
                        }
                    }

                    arr.add(obj);

                } while (mCursor.moveToNext());
            }

        } catch (Exception ex) {
            Log.e("message", "error", ex);
        }
        mCursor.close();
        return arr;

    }

    /**
     * Only kindex is optional; description, cdate and image must be non-null strings for the
     * insert to add a row.
     */
    public void addMessage(Message item) {

        ContentValues insert_value = new ContentValues();

        if (item.kindex != 0) insert_value.put("kindex", item.kindex);


        insert_value.put("description", item.description);


        insert_value.put("cdate", item.cdate);


        insert_value.put("status", item.status);


        insert_value.put("image", item.image);


        db_write.insert("message", null, insert_value);
    }

    /**
     * Same pattern, with the message_ image prefix; an empty image name skips the file lookup.
     */
    public List<Message> searchMessage(String sql, boolean load_icon) {

        sql = "select kindex, description, cdate, status, image "
                + "from message " + sql;
        Cursor mCursor = db_read.rawQuery(sql, null);
        List<Message> arr = new ArrayList<Message>();

        try {

            if (mCursor.moveToFirst()) {
                do {

                    Message obj = new Message();


                    obj.kindex = mCursor.getInt(0);


                    obj.description = mCursor.getString(1);


                    obj.cdate = mCursor.getString(2);


                    obj.status = mCursor.getInt(3);


                    obj.image = mCursor.getString(4);


                    if (load_icon) {
                        if (obj.image.length() != 0) {
                            File image_file = new File(C.PATH + "/message_" + obj.image);
                            if (image_file.exists()) {
                                obj.icon = BitmapFactory.decodeFile(image_file.getAbsolutePath());
                            }
                        }
                    }

                    arr.add(obj);

                } while (mCursor.moveToNext());
            }

        } catch (Exception ex) {
            Log.e("message", "error", ex);
        }
        mCursor.close();
        return arr;

    }

}
