package com.dordalio.couplediary2.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dordalio.couplediary2.models.HttpModel;

import java.util.ArrayList;
import java.util.Calendar;

import kotlin.jvm.functions.Function1;

/**
 * One table a helper: subclasses create it in onCreate and name it in getTableName.
 */
public abstract class BaseDBHelper extends SQLiteOpenHelper {

    public static final Companion Companion = new Companion();

    public BaseDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public abstract String getTableName();

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Rows matching where (no condition when empty), in the given order clause, each read by parser.
     */
    public <T> ArrayList<T> select(String where, String order, Function1<Cursor, T> parser) {
        ArrayList<T> result = new ArrayList<>();
        String query = "SELECT * FROM " + getTableName() + ("".equals(where) ? "" : " WHERE " + where) + order;
        Cursor cursor = getReadableDatabase().rawQuery(query, null);
        while (cursor.moveToNext()) {
            result.add(parser.invoke(cursor));
        }
        cursor.close();
        return result;
    }

    public long insert(ContentValues values) {
        return getWritableDatabase().insert(getTableName(), null, values);
    }

    /**
     * Dates are stored as local time text in the server's date pattern.
     */
    public static class Companion {
        public String calendarToString(Calendar calendar) {
            return HttpModel.calendarTimestampString(calendar);
        }

        public Calendar stringToCalendar(String value) {
            return HttpModel.parseDateFormat(value, null);
        }
    }
}
