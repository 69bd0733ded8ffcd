/*
 * Stores notifications in a local SQLite table and reads them back as NotificationColumns objects.
 * One shared helper comes from getInstance. onCreate calls the base onCreate and then builds the
 * table from the NotificationColumns keys. select hands the base class an ordering clause and a
 * row mapper, so rows come back newest first by idx.
 */
package com.dordalio.couplediary2.databases;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

public class NotificationDBHelper extends BaseDBHelper {
    public static String DATABASE_NAME = "notificationDB";
    public static String TABLE_NAME = "notification";

    private static NotificationDBHelper instance = null;

    /**
     * Creates the helper lazily on the first call; later calls return the same object and ignore
     * their context argument.
     */
    public static NotificationDBHelper getInstance(Context context){
        if (instance == null){
            instance = new NotificationDBHelper(context);
        }
        return instance;
    }

    public NotificationDBHelper(Context context) {
        // Schema version 1 is passed to the base helper.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);

        // Every column except idx is text, including date, which select turns back into a
        // Calendar. Because idx autoincrements, inserts can leave it out.
        String query = String.format("CREATE TABLE %s ( %s integer primary key AUTOINCREMENT, %s text, %s text, %s text, %s text, %s text)",
                getTableName(),
                NotificationColumns.KEY_IDX,
                NotificationColumns.KEY_MESSAGE,
                NotificationColumns.KEY_FROM_NICKNAME,
                NotificationColumns.KEY_PAGE_NAME,
                NotificationColumns.KEY_PAGE_PARAMS,
                NotificationColumns.KEY_DATE);
        db.execSQL(query);
    }

    public ArrayList<NotificationColumns> select() {
        // ORDER BY idx DESC puts the highest idx first, and autoincrement gives that to the most
        // recently inserted row.
        return select("", " ORDER BY " + NotificationColumns.KEY_IDX + " DESC", new Function1<Cursor, NotificationColumns>() {
            @Override
            public NotificationColumns invoke(Cursor cursor) {
                NotificationColumns result = new NotificationColumns();
                // Each column is looked up by name with getColumnIndex, so the mapper does not
                // depend on the column order declared in onCreate.
                result.idx = cursor.getInt(cursor.getColumnIndex(NotificationColumns.KEY_IDX));
                result.pageName = cursor.getString(cursor.getColumnIndex(NotificationColumns.KEY_PAGE_NAME));
                result.pageParams = cursor.getString(cursor.getColumnIndex(NotificationColumns.KEY_PAGE_PARAMS));
                result.fromNickname = cursor.getString(cursor.getColumnIndex(NotificationColumns.KEY_FROM_NICKNAME));
                result.message = cursor.getString(cursor.getColumnIndex(NotificationColumns.KEY_MESSAGE));
                result.date = NotificationDBHelper.Companion.stringToCalendar(cursor.getString(cursor.getColumnIndex(NotificationColumns.KEY_DATE)));

                return result;
            }
        });
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

}
