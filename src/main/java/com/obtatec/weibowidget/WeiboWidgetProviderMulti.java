/*
 * Draws and maintains the multi-contact widget. While the shared static refreshing flag is set,
 * updateAppWidget shows only a progress view. Otherwise it wires the refresh button to
 * WeiboWidgetEventActivity, the settings button and the empty view to WeiboContactsListActivity,
 * and binds the list to WeiboInfoRemoteViewService. List taps come back as broadcasts to
 * onReceive, which opens a quick-contact card or the contact's profile. Widget ids seen in
 * onUpdate are kept in a static list so that updateWidgetList can tell every list to reload.
 */
package com.obtatec.weibowidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.obtatec.list.WeiboContactsListActivity;

import java.util.ArrayList;

public class WeiboWidgetProviderMulti extends AppWidgetProvider {
    private static final String TAG = "WeiboWidgetProviderMulti";
    //更改整个表的数据
    public static final int WEIBOINFO_CHANGE=1;
    
    /**
     * Ids of the widgets this process has drawn, filled by onUpdate and trimmed by onDeleted. The
     * list lives only in memory, so updateWidgetList falls back to a single id when it is empty.
     */
    public static ArrayList<Integer> mAppWidgetIds=new ArrayList<Integer>();
    private static String ACTION_ON_CLICK = "list_item_onclick";
    private static String ACTION_PHB_LOAD_FINISHED = "com.android.contacts.ACTION_PHB_LOAD_FINISHED";

    /**
     * Shared by all widget instances. When it is true, updateAppWidget shows the progress view
     * instead of the buttons and list.
     */
    private static boolean mIsRefreshing = false;
    
    // Static: each broadcast reaches a new receiver, so onDisabled must find onEnabled's observer.
    private static WeibInfoContentObserver weiboInfoContentObserver;
    /**
     * WEIBOINFO_CHANGE messages from the observer are accepted here but take no action.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.d(TAG,"handleMessage");
            switch (msg.what)
            {
            case WEIBOINFO_CHANGE:
                break;
            }
        }
    };
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG,"onReceive");
        // List item taps arrive here through the template PendingIntent set in
        // updateWeiboInfoList. The item's fill-in intent supplies either a contact URI, which
        // takes priority, or a weibo_id extra.
        if (intent.getAction().equals(ACTION_ON_CLICK)) {
            Log.d(TAG,"onReceive getAction() ACTION_ON_CLICK");
            Uri contactUri = intent.getData();
            String weibo_id = intent.getStringExtra("weibo_id");
            if (contactUri != null) {
                Rect source = intent.getSourceBounds();
                ContactsContract.QuickContact.showQuickContact(context, source, contactUri,
                        ContactsContract.QuickContact.MODE_SMALL, null);
            }else if (!TextUtils.isEmpty(weibo_id)){
                WeiboWidgetEventActivity.GotoSinaWeiboUserinfo(context, weibo_id);
            }
        } else if (intent.getAction().equals(ACTION_PHB_LOAD_FINISHED)) {
            Log.d(TAG,"onReceive getAction() ACTION_PHB_LOAD_FINISHED");
            // An invalid widget id means no fallback, so only ids already in mAppWidgetIds are
            // notified.
            updateWidgetList(context, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // The base class is called for every action so that standard widget broadcasts still reach
        // onUpdate, onDeleted, onEnabled and onDisabled.
        super.onReceive(context, intent);
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG,"onUpdate");
        // A refresh may have been interrupted, so the flag is cleared first. Otherwise every
        // redraw below would show only the spinner.
        mIsRefreshing = false;//widget有可能是在刷新状态，需要把这个状态置为false
        for(int i=0;i<appWidgetIds.length;i++) {
            updateAppWidget(context, appWidgetManager, appWidgetIds[i]);
            if (!mAppWidgetIds.contains(appWidgetIds[i])) {
                mAppWidgetIds.add(new Integer(appWidgetIds[i]));
            }
        } 
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d(TAG,"onDeleted");
        for(int i=0;i<appWidgetIds.length;i++) {
            // Boxing to Integer selects remove(Object), so the id value is removed rather than the
            // element at that index.
            mAppWidgetIds.remove(new Integer(appWidgetIds[i]));
        }
        super.onDeleted(context, appWidgetIds);
    }
    
    @Override
    public void onEnabled(Context context) {
        Log.d(TAG,"onEnabled");
        // onEnabled runs when the first widget is placed and onDisabled when the last one is
        // removed, so registration and unregistration come in pairs.
        registerContentObservers(context);
        super.onEnabled(context);
    }
    
    @Override
    public void onDisabled(Context context) {
        Log.d(TAG,"onDisabled");
        unRegisterContentObservers(context);
        super.onDisabled(context);
    }
    
    protected void unRegisterContentObservers(Context context) {
        Log.d(TAG, "unRegisterContentObservers");
        if (weiboInfoContentObserver != null) {
            context.getContentResolver().unregisterContentObserver(weiboInfoContentObserver);
        }
    }
    
    protected void registerContentObservers(Context context) {
        Log.d(TAG, "registerContentObservers");
        // Because notifyForDescendants is true, changes to any URI under this authority reach the
        // observer.
        Uri weiboInfoUri = Uri.parse("content://com.obtatec.weibowidget/");
        if (weiboInfoContentObserver == null) {
            weiboInfoContentObserver = new WeibInfoContentObserver(context, mHandler);
        }
        context.getContentResolver().registerContentObserver(
            weiboInfoUri, true, weiboInfoContentObserver);
    }
    
    public static void updateAppWidget(Context context,
            AppWidgetManager appWidgetManager, int appWidgetId) {
        Log.d(TAG, "updateAppWidget appWidgetId=" + appWidgetId );
        // A fresh RemoteViews is pushed as a full update, which replaces whatever the widget
        // showed before.
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.gn_weibo_widget_multi);
        if (mIsRefreshing) {//显示刷新的等待动画，在onupdate时，是在mIsRefreshing为false时调用的
            rv.setViewVisibility(R.id.gn_progress_refreshing, View.VISIBLE);
            // While refreshing, the refresh button is hidden, and this update sets neither its
            // click nor the list binding.
            rv.setViewVisibility(R.id.gn_weibo_widget_multi_refresh,View.GONE);
        } else {
            /* 刷新、设置、list的类型 */
            rv.setViewVisibility(R.id.gn_progress_refreshing, View.GONE);
            rv.setViewVisibility(R.id.gn_weibo_widget_multi_refresh,View.VISIBLE);
            setRefreshButtonOnClick(context, rv, appWidgetId);
            setSettingButtonOnClick(context, rv, appWidgetId);
            updateWeiboInfoList(context, appWidgetManager, appWidgetId, rv);
        }
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, rv);
    }
    
    protected static void setRefreshButtonOnClick(Context context, RemoteViews rv,
            int appWidgetId) {
        Intent refreshIntent = new Intent(context, WeiboWidgetEventActivity.class);
        refreshIntent.setAction("refresh_multi");
        refreshIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The widget id is the request code, which keeps one PendingIntent per widget, since
        // extras alone do not make PendingIntents distinct. With flags 0, an existing
        // PendingIntent for that id is reused.
        PendingIntent refreshPending = PendingIntent.getActivity(context, appWidgetId, refreshIntent, 0);
        rv.setOnClickPendingIntent(R.id.gn_weibo_widget_multi_refresh, refreshPending);
    }

    protected static void setSettingButtonOnClick(Context context, RemoteViews rv,
            int appWidgetId) {
        Intent setIntent = new Intent(context, WeiboContactsListActivity.class);
        setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        setIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent setPending = PendingIntent.getActivity(context, appWidgetId, setIntent, 0);
        rv.setOnClickPendingIntent(R.id.gn_weibo_widget_multi_setting, setPending);
    }

    protected static void updateWeiboInfoList(Context context,
            AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews rv) {
        int listId = R.id.gn_weibo_widget_list_multi;
        /* 更新微博信息List */
        Intent intent = new Intent(context, WeiboInfoRemoteViewService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        
        // Encoding the intent, extras included, into its data makes the intents for different
        // widgets unequal. Each widget then gets its own RemoteViews factory instead of sharing a
        // cached one.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        rv.setRemoteAdapter(appWidgetId, listId, intent);
        rv.setTextViewText(R.id.widget_list_multi_empty_view, context.getResources()
                .getString(R.string.gn_please_add_contact_to_widget));
        rv.setEmptyView(listId, R.id.widget_list_multi_empty_view);
        
        /* list item点击操作 */
        Intent listIntent = new Intent(context, WeiboWidgetProviderMulti.class);
        listIntent.setAction(ACTION_ON_CLICK);
        listIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
         /*Set a PendingIntent to be used as a template for this AdapterView's 
         * PendingIntent*/
        PendingIntent itemClickPendingIntent = PendingIntent.getBroadcast(context, 0,
                listIntent, 0);
        // Each list item's fill-in intent is merged into this broadcast template, and onReceive
        // handles the result as ACTION_ON_CLICK.
        rv.setPendingIntentTemplate(listId, itemClickPendingIntent);

        // 点击弹出联系人界面
        Intent contactsIntent = new Intent(context, WeiboContactsListActivity.class);
        contactsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        contactsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, contactsIntent, 0);
        // When the list is empty, tapping its placeholder text opens the contacts list so that
        // contacts can be added.
        rv.setOnClickPendingIntent(R.id.widget_list_multi_empty_view, pendingIntent);
    }
    
    /**
     * Asks the list's factory to reload its data for every tracked widget. widgetId is used only
     * when the tracked list is empty and the id is valid.
     */
    public static void updateWidgetList(Context context, int widgetId){
        Log.d(TAG,"onchange handleMessage mAppWidgetIds.size " + mAppWidgetIds.size()); 
        if (!mAppWidgetIds.isEmpty()) {
            for (Integer appWidgetId: mAppWidgetIds) {
                Log.d(TAG, "updateWidgetList appWidgetId " + appWidgetId);
                AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId,R.id.gn_weibo_widget_list_multi);
            }
        } else if (widgetId!=AppWidgetManager.INVALID_APPWIDGET_ID) {
            AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(widgetId,R.id.gn_weibo_widget_list_multi);
        }
    }
    
    /**
     * Callers set this before updateAppWidget so that the next redraw reflects it.
     */
    public static void setIsRefreshing(boolean isRefreshing) {
        mIsRefreshing = isRefreshing;
    }
}
