/*
 * Watches the weibo info table. On any change every widget list reloads, and the widget
 * provider's handler gets a WEIBOINFO_CHANGE message.
 */
package com.obtatec.weibowidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

public class WeibInfoContentObserver extends ContentObserver {
    private static final String TAG = "WeibInfoContentObserver";

    private final Context mContext;
    private final Handler mHandler;

    public WeibInfoContentObserver(Context context, Handler handler) {
        super(handler);
        mContext = context.getApplicationContext();
        mHandler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        Log.d(TAG, "onChange");
        WeiboWidgetProviderMulti.updateWidgetList(mContext, AppWidgetManager.INVALID_APPWIDGET_ID);
        mHandler.obtainMessage(WeiboWidgetProviderMulti.WEIBOINFO_CHANGE).sendToTarget();
    }
}
