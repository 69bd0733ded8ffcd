/*
 * Holds one notification row: static column-name keys used to build and read the notification
 * table, plus instance fields filled from a single cursor row.
 */
package com.dordalio.couplediary2.databases;

import java.util.Calendar;

public class NotificationColumns {
    public static String KEY_IDX = "idx";
    public static String KEY_PAGE_NAME = "page_name";
    public static String KEY_PAGE_PARAMS = "page_params";
    public static String KEY_MESSAGE = "message";
    public static String KEY_FROM_NICKNAME = "from_nickname";
    public static String KEY_DATE = "date";

    public int idx;
    public String pageName;
    public String pageParams;
    public String message;
    public String fromNickname;
    public Calendar date;
}
