/*
 * The application. Its theme flags tell the activities which of the app's themes to apply;
 * onCreate sets the one that matches the theme the manifest gives the application.
 */
package com.obtatec.weibo;

import android.app.Application;
import android.util.Log;

import com.obtatec.weibowidget.R;

public class WeiboWidgetApp extends Application {
    private static final String TAG = "WeiboWidgetApp";

    public static boolean sIsGnLightTheme = false;
    public static boolean sIsGnDarkTheme = false;
    public static boolean sIsGnTransparentTheme = false;

    @Override
    public void onCreate() {
        super.onCreate();
        int theme = getApplicationInfo().theme;
        Log.d(TAG, "onCreate theme=" + theme);
        sIsGnLightTheme = theme == R.style.LightTheme;
        sIsGnDarkTheme = theme == R.style.DarkTheme;
        sIsGnTransparentTheme = theme == R.style.TransparentTheme;
    }
}
