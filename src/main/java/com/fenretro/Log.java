/*
 * Forwards logging calls to android.util.Log, putting the shared, changeable TAG_PREFIX in front
 * of every tag; each method returns what the platform call returns.
 */
package com.fenretro;

public class Log {

    /**
     * Global and mutable, so setTagPrefix changes the tag of every later call from any caller;
     * with prefix "UCM-" and tag "Cam" the platform tag is "UCM-Cam".
     */
    public static String TAG_PREFIX = "UCM-";

    public static void setTagPrefix(String tag_prefix) {
        TAG_PREFIX = tag_prefix;
    }

    /**
     * Always logs at verbose level through v.
     */
    public static void addLog(String module_tag, String log) {
        v(module_tag, log);
    }

    public static int v(String tag, String msg) {
        return android.util.Log.v(TAG_PREFIX + tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return android.util.Log.v(TAG_PREFIX + tag, msg, tr);
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(TAG_PREFIX + tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return android.util.Log.d(TAG_PREFIX + tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(TAG_PREFIX + tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return android.util.Log.i(TAG_PREFIX + tag, msg, tr);
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(TAG_PREFIX + tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return android.util.Log.w(TAG_PREFIX + tag, msg, tr);
    }

    public static int w(String tag, Throwable tr) {
        // Passes an empty message so that only the throwable's details appear.
        return android.util.Log.w(TAG_PREFIX + tag, "", tr);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(TAG_PREFIX + tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return android.util.Log.e(TAG_PREFIX + tag, msg, tr);
    }
}
