/*
 * Debug-only logging and toasts: each method does nothing unless ScreenApplication reports a
 * debuggable build, and the two error overloads format a Throwable into one message and route it
 * through print.
 */
package com.jalvalin.anyscreen.application;

import android.util.Log;
import android.widget.Toast;

public class Dbg {

    private static final String TAG = "fly235";

    /**
     * Joins the arguments with ", " and logs at error level; a null argument leaves an empty slot,
     * so print("a", null, "b") logs "a, , b".
     */
    public static void print(Object... info) {
        if (!ScreenApplication.isDebug())
            return;
        if (info == null || info.length == 0)
            return;
        StringBuilder sb = new StringBuilder();
        for (Object arg : info) {
            if (arg != null)
                sb.append(arg.toString() + ", ");
            else
                sb.append(", ");
        }
        String msg = sb.toString();
        // Every argument appends ", ", so the last separator is cut off.
        if (msg.endsWith(", ")) {
            msg = msg.substring(0, msg.length() - 2);
        }
        Log.e(TAG, msg);
    }

    public static void toast(CharSequence msg) {
        if (!ScreenApplication.isDebug())
            return;
        // Uses the application context that ScreenApplication stores in its onCreate.
        Toast.makeText(ScreenApplication.getContext(), msg, Toast.LENGTH_SHORT)
                .show();
    }

    public static void error(Throwable e) {
        print("Exception：" + e.toString());
    }

    public static void error(String TAG, Throwable e) {
        print("TAG：" + TAG + ", " + "Exception：" + e.toString());
    }

}
