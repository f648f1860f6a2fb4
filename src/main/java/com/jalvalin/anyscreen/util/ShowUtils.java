/*
 * Shows short messages to the user, either as a short toast or as an alert dialog. Each overload
 * fills in what it lacks and hands off to a fuller one. The context-free toast overloads use the
 * application context from ScreenApplication, so they work where no activity is at hand. The
 * dialog overloads default to no title and no OK button.
 */
package com.jalvalin.anyscreen.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.jalvalin.anyscreen.application.ScreenApplication;

public class ShowUtils {
    private static final String TAG = "tag7";

    public static void msgBox(Context context, CharSequence msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Resolves the string resource with the given context before showing it.
     */
    public static void msgBox(Context context, int resId) {
        msgBox(context, context.getString(resId));
    }

    public static void msgBox(CharSequence msg) {
        ShowUtils.msgBox(ScreenApplication.getContext(), msg);
    }

    public static void msgBox(int resId) {
        ShowUtils.msgBox(ScreenApplication.getContext(), resId);
    }


    /**
     * A null title leaves the dialog untitled; when hasOkButton is false the dialog has no buttons
     * at all.
     */
    public static void msgDlg(Context context, CharSequence msg, CharSequence title, boolean hasOkButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(msg);
        if (title != null) {
            builder.setTitle(title);
        }
        if (hasOkButton) {
            // The empty listener adds no action of its own beyond the dialog's own handling of the
            // button click.
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        builder.show();
    }

    public static void msgDlg(Context context, CharSequence msg, CharSequence title) {
        msgDlg(context, msg, title, false);
    }

    public static void msgDlg(Context context, CharSequence msg) {
        msgDlg(context, msg, null, false);
    }


}
