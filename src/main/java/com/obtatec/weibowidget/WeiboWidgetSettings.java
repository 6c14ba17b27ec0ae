/*
 * Keeps one phone number per widget id in the app's default shared preferences, through a single
 * shared instance. Each key joins the two prefixes with the id, so widget 7 maps to
 * WeiboWidgetSettingsPHONE_NUMBER_7. Setting null deletes the key, getPhoneNumber returns null
 * when the key is absent, and remove clears the keys for a whole batch of ids in one apply.
 */
package com.obtatec.weibowidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class WeiboWidgetSettings {
    private static final String TAG = "WeiboWidgetSettings";
    private static final String PREFERENCES_PREFIX = "WeiboWidgetSettings";
    private static final String PHONE_NUMBER = "PHONE_NUMBER_";

    private static final WeiboWidgetSettings sInstance = new WeiboWidgetSettings();

    public static WeiboWidgetSettings getInstance() {
        return sInstance;
    }

    private final String getPhoneNumberKey(int appWidgetId) {
        return PREFERENCES_PREFIX + PHONE_NUMBER + appWidgetId;
    }

    public void remove(Context context, int[] appWidgetIds) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = settings.edit();

        for (int appWidgetId : appWidgetIds) {
            // The debug line is written only when the DEBUG level is enabled for this tag.
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "remove(" + appWidgetId + ')');
            }

            editor.remove(getPhoneNumberKey(appWidgetId));
        }
        // apply writes in the background, and an empty id array commits no changes.
        editor.apply();
    }

    public void setPhoneNumber(Context context, int appWidgetId, String weiboPhoneNumber) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "phoneNumber(" + appWidgetId + ", " + weiboPhoneNumber + ')');
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = settings.edit();
        if (weiboPhoneNumber == null) {
            editor.remove(getPhoneNumberKey(appWidgetId));
        } else {
            editor.putString(getPhoneNumberKey(appWidgetId), weiboPhoneNumber);
        }

        editor.apply();
    }

    public String getPhoneNumber(Context context, int appWidgetId) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String weiboPhoneNumber = settings.getString(getPhoneNumberKey(appWidgetId), null);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "getPhoneNumber(" + appWidgetId + ") --> " + weiboPhoneNumber);
        }
        return weiboPhoneNumber;
    }
}
