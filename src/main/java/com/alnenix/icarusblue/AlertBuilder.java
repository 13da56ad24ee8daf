/*
 * Gives the app one dialog builder type; its constructor only passes the context on to
 * AlertDialog.Builder.
 */
package com.alnenix.icarusblue;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's dialog builder.
 */
public class AlertBuilder extends AlertDialog.Builder {
    public AlertBuilder(Context context) {
        super(context);
    }
}
