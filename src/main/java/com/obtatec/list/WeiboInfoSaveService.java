/*
 * Writes lists of weibo contacts to WeiboDbProvider off the main thread. The insert action
 * replaces the whole table with the list; the update action writes each entry over the row with
 * its phone number, or inserts it, and keeps the other rows. When the intent names a callback
 * activity, an intent with the callback action goes back on the main thread to the registered
 * listeners of that activity's class, or starts that activity when none is registered.
 */
package com.obtatec.list;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obtatec.database.WeiboDatabaseHelper.GnWeiboInfoColumns;
import com.obtatec.database.WeiboDbProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Callers build an intent with one of the two static factories and start it. onHandleIntent then
 * runs on the IntentService worker thread, reads the copied list back out of the WeiboInfoListData
 * extra, and writes it through the content resolver. Last, it calls deliverCallback, which hops to
 * the main looper. The static listener list is shared by every instance of the service and by the
 * screens that register. A screen must be registered before the work finishes to get
 * onServiceCompleted rather than a fresh start of its activity. Both actions map each entry to the
 * same nine columns through toValues.
 */
public class WeiboInfoSaveService extends IntentService {
    private static final String TAG = "WeiboInfoSaveService";

    private static final String ACTION_INSERT_WEIBO_INFO = "insertWeiboInfo";
    private static final String ACTION_UPDATE_WEIBO_INFO = "updateWeiboInfo";
    private static final String EXTRA_WEIBO_INFO_LIST = "weiboInfoList";
    private static final String EXTRA_CALLBACK_ACTIVITY = "callbackActivity";
    private static final String EXTRA_CALLBACK_ACTION = "callbackAction";

    public interface Listener {
        public void onServiceCompleted(Intent callbackIntent);
    }

    /**
     * CopyOnWriteArrayList lets the main-thread loop in deliverCallback walk a snapshot while
     * other threads register or unregister, without a ConcurrentModificationException.
     */
    private static final List<Listener> sListeners = new CopyOnWriteArrayList<Listener>();

    /**
     * Bound to the main looper, so listener calls and startActivity run on the main thread and not
     * on the worker thread that onHandleIntent uses.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public WeiboInfoSaveService() {
        super(TAG);
    }

    /**
     * Duplicates are kept, so a listener added twice is called twice for one callback;
     * unregisterListener removes one occurrence.
     */
    public static void registerListener(Listener listener) {
        sListeners.add(listener);
    }

    public static void unregisterListener(Listener listener) {
        sListeners.remove(listener);
    }

    public static Intent createInsertWeiboInfoIntent(Context context,
            ArrayList<WeiboContactsInfo> weiboInfoList,
            Class<? extends Activity> callbackActivity, String callbackAction) {
        return createIntent(context, ACTION_INSERT_WEIBO_INFO, weiboInfoList, callbackActivity,
                callbackAction);
    }

    public static Intent createUpdateWeiboInfoIntent(Context context,
            ArrayList<WeiboContactsInfo> weiboInfoList,
            Class<? extends Activity> callbackActivity, String callbackAction) {
        return createIntent(context, ACTION_UPDATE_WEIBO_INFO, weiboInfoList, callbackActivity,
                callbackAction);
    }

    private static Intent createIntent(Context context, String action,
            ArrayList<WeiboContactsInfo> weiboInfoList,
            Class<? extends Activity> callbackActivity, String callbackAction) {
        Intent serviceIntent = new Intent(context, WeiboInfoSaveService.class);
        serviceIntent.setAction(action);
        // A copy, as a parcel would make, so later changes to the caller's list are not saved.
        WeiboInfoListData listData = new WeiboInfoListData();
        listData.setWeiboInfoList(new ArrayList<WeiboContactsInfo>(weiboInfoList));
        serviceIntent.putExtra(EXTRA_WEIBO_INFO_LIST, listData);
        // Without a callback activity neither extra is set, and deliverCallback returns at once.
        // An activity with a null callbackAction gives the callback intent a null action.
        if (callbackActivity != null) {
            serviceIntent.putExtra(EXTRA_CALLBACK_ACTIVITY, callbackActivity);
            serviceIntent.putExtra(EXTRA_CALLBACK_ACTION, callbackAction);
        }
        return serviceIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        Log.d(TAG, "onHandleIntent action = " + action);
        WeiboInfoListData listData =
                (WeiboInfoListData) intent.getSerializableExtra(EXTRA_WEIBO_INFO_LIST);
        ArrayList<WeiboContactsInfo> list = listData == null ? null : listData.getWeiboInfoList();
        // A missing extra or list, or an action other than the two, writes nothing. The callback
        // below still goes out, so the caller hears back even when nothing was saved.
        if (list != null) {
            if (ACTION_INSERT_WEIBO_INFO.equals(action)) {
                insertWeiboInfo(list);
            } else if (ACTION_UPDATE_WEIBO_INFO.equals(action)) {
                updateWeiboInfo(list);
            }
        }
        deliverCallback(intent);
    }

    private void insertWeiboInfo(ArrayList<WeiboContactsInfo> list) {
        ContentResolver resolver = getContentResolver();
        // Every row is deleted first, so numbers missing from the list lose their rows, and an
        // empty list leaves the table empty.
        resolver.delete(WeiboDbProvider.WEIBOINFO_URI, null, null);
        for (WeiboContactsInfo info : list) {
            resolver.insert(WeiboDbProvider.WEIBOINFO_URI, toValues(info));
        }
    }

    private void updateWeiboInfo(ArrayList<WeiboContactsInfo> list) {
        ContentResolver resolver = getContentResolver();
        // Rows are matched by phone number alone. An entry whose number matches several rows
        // updates all of them, because the update reuses this selection.
        String where = GnWeiboInfoColumns.PHONE_NUMBER + "=?";
        for (WeiboContactsInfo info : list) {
            String[] args = new String[] { info.getPhoneNumber() };
            // Only _ID is fetched, since the row count alone decides update or insert; a null
            // cursor counts as no row, so the entry is inserted. Example: a table with numbers A
            // and C and a list of A and B rewrites A, inserts B and leaves C. IntentService
            // handles one intent at a time, so two intents of this service never interleave
            // between this query and the write.
            Cursor cursor = resolver.query(WeiboDbProvider.WEIBOINFO_URI,
                    new String[] { GnWeiboInfoColumns._ID }, where, args, null);
            boolean exists = false;
            if (cursor != null) {
                exists = cursor.getCount() > 0;
                cursor.close();
            }
            ContentValues values = toValues(info);
            if (exists) {
                resolver.update(WeiboDbProvider.WEIBOINFO_URI, values, where, args);
            } else {
                resolver.insert(WeiboDbProvider.WEIBOINFO_URI, values);
            }
        }
    }

    /**
     * Contact name, sortkey, photo URI, photo id and the bitmap are not written. A null getter
     * puts a null value, so on update a null field overwrites the stored column with null.
     */
    private static ContentValues toValues(WeiboContactsInfo info) {
        ContentValues values = new ContentValues();
        values.put(GnWeiboInfoColumns.PHONE_NUMBER, info.getPhoneNumber());
        values.put(GnWeiboInfoColumns.WEIBO_ID, info.getWeiboId());
        values.put(GnWeiboInfoColumns.WEIBO_NAME, info.getWeiboName());
        values.put(GnWeiboInfoColumns.WEIBO_IMAGE_URL, info.getProfileImageUrl());
        values.put(GnWeiboInfoColumns.DESCRIPTION, info.getDescription());
        values.put(GnWeiboInfoColumns.STATUS_TEXT, info.getStatusText());
        values.put(GnWeiboInfoColumns.STATUS_CREATED_AT, info.getStatusCreatedAt());
        values.put(GnWeiboInfoColumns.RAW_CONTACT_ID, info.getRawContactId());
        values.put(GnWeiboInfoColumns.ASSOCIATED, info.getAssociated());
        return values;
    }

    private void deliverCallback(Intent intent) {
        // The cast is unchecked because the extra comes back as a plain Serializable; createIntent
        // only ever stores a Class there.
        @SuppressWarnings("unchecked")
        final Class<? extends Activity> callbackActivity =
                (Class<? extends Activity>) intent.getSerializableExtra(EXTRA_CALLBACK_ACTIVITY);
        if (callbackActivity == null) {
            return;
        }
        final Intent callbackIntent = new Intent(this, callbackActivity);
        callbackIntent.setAction(intent.getStringExtra(EXTRA_CALLBACK_ACTION));
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean delivered = false;
                for (Listener listener : sListeners) {
                    // Listeners are matched by their exact runtime class, so only an instance of
                    // the callback activity class itself qualifies, and not a subclass. Every
                    // matching listener gets the same intent object.
                    if (callbackActivity.equals(listener.getClass())) {
                        listener.onServiceCompleted(callbackIntent);
                        delivered = true;
                    }
                }
                // The activity is started only when no listener matched. FLAG_ACTIVITY_NEW_TASK is
                // needed because the start comes from a service context and not from an activity.
                if (!delivered) {
                    callbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(callbackIntent);
                }
            }
        });
    }
}
