/*
 * Keeps one private preferences flag per permission, meaning the permission was refused before. It
 * combines that flag with the system's rationale check, so only a permission that was refused
 * before and now gets no rationale counts as "never ask again".
 */
package com.alnenix.icarusblue;

import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;

/**
 * Tells "never ask again" apart from a first request: a permission refused before, for which the
 * system no longer offers a rationale, can only be granted in the app's settings.
 */
public class PermissionUtils {
    private static final String PREFERENCES_FILE = "IcarusBlue_permissions";

    public static boolean neverAskAgainSelected(Activity activity, String permission) {
        boolean refusedBefore = activity.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE).getBoolean(permission, false);
        return refusedBefore && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Must be called once a request has been refused. Without that call the flag stays at its
     * default of false, and neverAskAgainSelected returns false every time.
     */
    public static void setShouldShowStatus(Context context, String permission) {
        context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE).edit().putBoolean(permission, true).apply();
    }
}
