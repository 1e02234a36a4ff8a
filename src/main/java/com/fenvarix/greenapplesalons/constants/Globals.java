/*
 * Shared constants and helpers: the salon id, the server endpoint URLs, the preference file name,
 * a debug log and two alert dialogs. Each endpoint is a non-final static built by concatenation
 * with BASE_URL when the class loads. Changing BASE_URL afterwards therefore changes none of them,
 * while assigning an endpoint directly redirects only that one call site.
 */
package com.fenvarix.greenapplesalons.constants;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class Globals {

    public static final int SALON_ID = 1;

    /** The booking server's address; the system property salon.server overrides it. */
    public static String BASE_URL = System.getProperty("salon.server", "http://127.0.0.1:8765/");
    public static String URL_SLC_APPTS = BASE_URL + "slc_appts";
    public static String URL_PAST_APPTS = BASE_URL + "past_appts";
    public static String URL_CANCEL_BIZ_APPT = BASE_URL + "cancel_biz_appt";
    public static String URL_BOOK_APPT = BASE_URL + "book_appt";
    public static String URL_CHECKIN = BASE_URL + "checkin";

    public static final String PREFS = "greenapplesalons";

    public static void log(String msg) {
        Log.d("GreenAppleSalons", msg);
    }

    /** A value that sign-in stored, or "" when there is none. */
    public static String loadPreferences(Context ctx, String key) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void showAlert(Context ctx, String title, String msg) {
        // The null listener means OK only dismisses the dialog.
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg).setNeutralButton("OK", null).show();
    }

    /** Shows the message; its OK button closes the screen. */
    public static void showAlertAndGoBack(final Context ctx, String title, String msg, boolean cancelable) {
        // ctx must be an Activity, because the OK listener casts it to call finish. With
        // cancelable false, OK is the only way out of the dialog.
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg).setCancelable(cancelable)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) ctx).finish();
                    }
                }).show();
    }
}
