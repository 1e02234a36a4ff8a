/*
 * Adds nothing to ProgressDialog; the constructor only passes the context on.
 */
package com.fenvarix.greenapplesalons.customviews;

import android.app.ProgressDialog;
import android.content.Context;

/** The app's progress dialog. */
public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(Context context) {
        super(context);
    }
}
