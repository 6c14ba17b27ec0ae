/*
 * Runs a manual refresh of the multi-contact widget after a tap on its refresh button, then
 * finishes. onResume checks the network, hands mHandler to WeiboService and asks for the user's
 * uid info, and the reply message either starts a refresh or shows an error. A refresh reads the
 * weibo_id of every associated contact from WeiboDbProvider and packs the ids into comma-joined
 * batches of at most 20. AsyncMultiWeiboInfoLoader then fetches each batch and writes the name,
 * latest status text and status time back to the same table. WeiboWidgetProviderMulti's static
 * refreshing flag and its list notification are set around this work, so the widget shows a
 * spinner and then reloads its list.
 */
package com.obtatec.weibowidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obtatec.database.WeiboDbProvider;
import com.obtatec.list.WeiboContactsListActivity;
import com.obtatec.weibo.WeiboService;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiboWidgetEventActivity extends Activity {
    private final String TAG = "WeiboWidgetEventActivity";
    private WeiboService mWeiboService;
    private String mErrMsg;
    private Context mContext;
    /**
     * The widget to redraw. It is INVALID_APPWIDGET_ID when the launching intent carries no id,
     * and then updateWidgetList reaches widgets only through the provider's static id list.
     */
    private int mAppWidgetId;
    private AppWidgetManager appWidgetManager;
    /**
     * Preference key for the time of the last successful refresh, stored as a string of epoch
     * seconds. The next fetch reads it back and passes it as the start time to
     * getWeiboInfoByUidsAndCheck.
     */
    private static final String REFRESH_TIME = "last_refresh_time";
    /**
     * Comma-joined batches of up to 20 contact weibo ids. refreshMultiWeiboWidget rebuilds them on
     * the main thread, the loader reads them in the background, and each entry becomes one
     * request.
     */
    ArrayList<String> mUids=new ArrayList<String>();
    
    /* 处理获取微博用户信息后的结果，通过handler的信息反应出来 */
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // MSG_OK starts the refresh. MSG_UNLOGIN and MSG_UNBIND report that the user is not
            // logged in to the service or has no bound account, and any other code counts as a
            // failure to get user info. Every error path ends the activity through showErrorToast.
            switch(msg.what) {
                case WeiboContactsListActivity.MSG_OK:
                    Toast.makeText(mContext,
                                R.string.gn_refreshing_weibo_info,
                            Toast.LENGTH_SHORT).show();
                // The flag must be set before updateAppWidget so this redraw shows the progress
                // view and hides the refresh button. onPostExecute clears it again.
                WeiboWidgetProviderMulti.setIsRefreshing(true);
                WeiboWidgetProviderMulti.updateAppWidget(mContext, appWidgetManager, mAppWidgetId);
                    refreshMultiWeiboWidget();
                    break;
                case WeiboContactsListActivity.MSG_UNLOGIN:
                    showErrorToast(R.string.gn_services_not_login);
                    break;
                case WeiboContactsListActivity.MSG_UNBIND:
                    showErrorToast(R.string.gn_not_bind_weibo);
                    break;
                default:
                    showErrorToast(R.string.gn_get_userinfo_error);
            }
        }
        
    };

    /**
     * Shows a long toast, finishes the activity and tells every widget list to reload. It uses
     * mContext, so it still works when it runs after the activity has already finished.
     */
    private void showErrorToast(int msgId) {
        Toast.makeText(mContext,
                msgId,
                Toast.LENGTH_LONG).show();
       finish();
        WeiboWidgetProviderMulti.updateWidgetList(mContext, mAppWidgetId);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appWidgetManager = AppWidgetManager.getInstance(this);
        // onResume always calls finish() right after sending the request, so the handler and the
        // async loader run after the activity is gone. They use this application context for
        // toasts, resources and the content resolver.
        mContext = getApplicationContext();
        mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // Only the refresh_multi action set by the widget's refresh button starts any work. Any
        // other launch just finishes.
        if (intent != null && "refresh_multi".equals(intent.getAction())){
            /* 获取微博服务对象 */
            mWeiboService = WeiboService.getInstance(mContext);
            // With no network the request is never sent. The error toast finishes the activity,
            // and the return skips the second finish() below.
            if (!mWeiboService.isNetworkAvailable()){
                showErrorToast(R.string.gn_network_connection_error);
                return;
            }
            if (mWeiboService != null){
                Log.d(TAG,"mWeiboService != null");
                // The handler must be attached before getUidInfo so that the reply reaches
                // handleMessage above.
                mWeiboService.setHandler(mHandler);
                mWeiboService.getUidInfo();
            }
        }
        finish(); 
    }
    
    private void refreshMultiWeiboWidget(){
        // Clears batches left from an earlier refresh so repeated taps do not fetch the same ids
        // twice.
        if (null==mUids) {
            mUids=new ArrayList<String>();
        } else if (mUids.size()>0) {
            mUids.clear();
        }
        //首先获取关联的联系人的微博id
        ContentResolver contentResolver = mContext.getContentResolver();
        Uri weibo_info_uri = WeiboDbProvider.WEIBOINFO_URI;
        String[] projection = new String[] { "weibo_id"};
        // Only contacts marked associated=1 appear on the widget, so only their ids are refreshed.
        String sel = "associated=1";
        Cursor cursor = contentResolver.query(weibo_info_uri, projection, sel, null, null);
        if (cursor != null) {
            Log.d(TAG,"refreshMultiWeiboWidget  cursor = " + cursor.getCount() );
            // With no associated contacts, the spinner is turned off and the widget redrawn before
            // the toast, and no loader starts.
            if (cursor.getCount()==0) {
                WeiboWidgetProviderMulti.setIsRefreshing(false);
                WeiboWidgetProviderMulti.updateAppWidget(mContext, appWidgetManager, mAppWidgetId);
                showErrorToast(R.string.gn_not_add_contact_to_widget);
                cursor.close();
                return;
            }
            cursor.moveToFirst();
            int idCounts=0;
            StringBuilder ids=new StringBuilder();
            while (!cursor.isAfterLast()) {
                String weibo_id = cursor.getString(0);
                idCounts++;
                ids.append(weibo_id);
                // A batch is flushed when it reaches 20 ids or at the last row. With 45 rows, rows
                // 1 to 20 flush when idCounts hits 20, rows 21 to 40 flush the same way, and rows
                // 41 to 45 flush on isLast, giving batches of 20, 20 and 5. A single row gives one
                // batch with no comma.
                if (idCounts<20 && !cursor.isLast()) {
                    ids.append(",");
                } else {
                    mUids.add(ids.toString());
                    /* 清零个数 */
                    idCounts=0;
                    /* 清除StringBuilder内的内容 */
                    ids.delete(0, ids.length());
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        // If the query returns null, no batches are built and the loader runs over an empty list,
        // which ends with isOk set to true.
        getWeiboInfoByUids();
    }
    
    private void getWeiboInfoByUids() {
        new AsyncMultiWeiboInfoLoader().execute();
    }
    
    /**
     * Fetches each batch off the main thread and writes the results to WeiboDbProvider.
     * doInBackground sets isOk and totalRefreshNumber, and onPostExecute reads them on the main
     * thread.
     */
    private class AsyncMultiWeiboInfoLoader extends AsyncTask<Void, Void, Void>{
        String totalRefreshNumber;
        boolean isOk;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
            String  startTime = settings.getString(REFRESH_TIME, null);
            // Saved times are already 10-digit second strings. The cut to 10 characters would also
            // turn a 13-digit millisecond string such as 1234567890123 into 1234567890. A missing
            // value is passed on as null.
            if (!TextUtils.isEmpty(startTime) && startTime.length()>10) {
                startTime = startTime.substring(0, 10);
            }
            int size=mUids.size();
            // The loop stops at the first batch that returns nothing or fails to parse. Batches
            // before it have already been written, but the refresh time is then not saved.
            for (int i = 0; i < size; i++) {
                String JSONweiboInfo = WeiboService.getInstance(mContext).getWeiboInfoByUidsAndCheck(mUids.get(i), startTime);
                if (TextUtils.isEmpty(JSONweiboInfo)) {
                    isOk=false;
                    Log.i(TAG, "refresh error mErrMsg = " + mErrMsg);
                    mErrMsg=mContext.getResources().getString(R.string.gn_connection_timeout);
                    return null;
                } else {
                    isOk=parseJSONMultiweiboInfoToDb(JSONweiboInfo);
                    if (!isOk) {
                        Log.i(TAG, "refresh error mErrMsg = " + mErrMsg);
                        mErrMsg=mContext.getResources().getString(R.string.gn_refresh_weibo_info_error);
                        return null;
                    }
                }
            }
            isOk=true;
            return null;
        }
        
        /**
         * Returns true for an empty total_number, a total_number of "0" (the database is not
         * touched in either case), or users that were processed. Returns false when the reply or
         * its users field fails to parse, or when users parses as neither an object nor an array.
         * users is tried first as an object keyed "1" to "20", and as an array if that parse
         * throws.
         */
        private boolean parseJSONMultiweiboInfoToDb(String JSONweiboInfo) {
            try {
                final JSONObject mainObject = new JSONObject(JSONweiboInfo);
                totalRefreshNumber=mainObject.getString("total_number");
                String jsonUserString=mainObject.getString("users");
                if (TextUtils.isEmpty(totalRefreshNumber)) {
                    return true;
                } else if("0".equals(totalRefreshNumber)){
                    //不更新Db
                    return true;
                } else {
                    try {
                        JSONObject usersObject = new JSONObject(jsonUserString);
                        if (null!=usersObject) {
                            //最多20个
                            int num = 0;
                            // Keys "1" to "20" are probed in order, and the loop stops once it has
                            // found as many objects as the object has keys. For keys "1", "2" and
                            // "5", it breaks at i = 6 after finding the third, and a key above
                            // "20" is never read.
                            for (int i=1;i<21; i++){
                                //只有更新个数是多少，就去节点个数是多少
                                if(num==usersObject.length()){
                                    break;
                                }
                                JSONObject subObject= usersObject.optJSONObject(String.valueOf(i));
                                if (null != subObject) {
                                    num++;
                                    parseUsersObjectToUpdataDb(subObject);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // If users is not a JSON object it is parsed as an array. Should that also
                        // throw, the exception reaches the outer catch and the method returns
                        // false.
                        JSONArray usersArray = new JSONArray(jsonUserString);
                        if (null != usersArray) {
                            for (int i = 0; i < usersArray.length(); i++) {
                                JSONObject subObject = usersArray.getJSONObject(i);
                                if (null != subObject) {
                                    parseUsersObjectToUpdataDb(subObject);
                                }
                            }
                        }
                    }
                return true;
                }
            } catch(JSONException e) {
                Log.d(TAG, "loadWeiboInfoByPhoneNumber " + e.getMessage());
                mErrMsg=e.getMessage();
                return false;
            }
        }
        
        /**
         * Updates the row whose weibo_id matches the user's id with the screen name, the status
         * text and the status time in epoch seconds. Any failure, including a missing status, is
         * logged and kept in mErrMsg but does not change the caller's result, so one bad user does
         * not stop the batch.
         */
        private void parseUsersObjectToUpdataDb(JSONObject subObject) {
            try {
                String weibo_id=subObject.optString("id");
                String weibo_name=subObject.optString("screen_name");
                String statusString=subObject.optString("status");
                JSONObject statusObject=new JSONObject(statusString);
                String status_created_at=statusObject.getString("created_at");  
                String status_text=statusObject.getString("text"); 
                ContentValues values = new ContentValues(3);
                values.put("weibo_name", weibo_name);
            values.put("status_text", status_text);
                String re_time=null;
                if (!TextUtils.isEmpty(status_created_at)) {
                    // created_at is parsed with the Date string constructor, and its millisecond
                    // value is cut to the first 10 digits, which gives seconds for a 13-digit
                    // value. An empty created_at stores null.
                    re_time = String.valueOf(new Date(status_created_at).getTime()).substring(0, 10);
                }
                values.put("status_created_at", re_time);
                String sel = "weibo_id=?";
                mContext.getContentResolver().update(WeiboDbProvider.WEIBOINFO_URI, values, sel,
                        new String[] { weibo_id });
            } catch (JSONException e) {
                Log.d(TAG, "parseUsersObjectToUpdataDb JSONException " + e.getMessage());
                mErrMsg=e.getMessage();
            } catch (Exception e) {
                Log.d(TAG, "parseUsersObjectToUpdataDb Exception " + e.getMessage());
                mErrMsg=e.getMessage();
            }
        }

        
        @Override
        protected void onPostExecute(Void result) {
            // This runs whether or not the fetch succeeded: the spinner is cleared and the widget
            // is redrawn with its buttons and list.
            WeiboWidgetProviderMulti.setIsRefreshing(false);
            WeiboWidgetProviderMulti.updateAppWidget(mContext, appWidgetManager, mAppWidgetId);
            if (isOk){
                /* 记录刷新时间，已成功的为更新微博状态时间 */
                Log.i(TAG, "refresh ok totalRefreshNumber " + totalRefreshNumber);
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = settings.edit();
                // The saved refresh time is the current clock in seconds, taken as the first 10
                // digits of the milliseconds. This is the same format the next doInBackground
                // reads.
                Long time = System.currentTimeMillis();
                String refrshTime="";
                if (null != time) {
                    refrshTime = String.valueOf(time);
                    if (!TextUtils.isEmpty(refrshTime) && refrshTime.length()>10) {
                        refrshTime = refrshTime.substring(0, 10);
                    }
                }
               
                editor.putString(REFRESH_TIME, refrshTime);
                editor.apply();
            } else {
                // On failure, mErrMsg holds the message set where the loop stopped.
                Toast.makeText(mContext,
                        mErrMsg,
                        Toast.LENGTH_LONG).show();
            }
            // Tells every known widget list to reload from the provider, which picks up the rows
            // updated above.
            WeiboWidgetProviderMulti.updateWidgetList(mContext, mAppWidgetId);
        }
        
    }
    



    
    /**
     * Opens a contact's profile in the installed Weibo client when a list item is tapped. An empty
     * id does nothing. A toast is shown instead when the client is not installed, the user is not
     * logged in, or nothing handles the userinfo URI. It is static so the provider's onReceive can
     * call it with its own context.
     */
    public static void GotoSinaWeiboUserinfo(Context context, String weiboId){
        if (!TextUtils.isEmpty(weiboId)) {
            if (!WeiboService.getInstance(context).isInstallWeibo()) {
                Toast.makeText(context, R.string.gn_weibo_not_install,
                        Toast.LENGTH_LONG).show();
            } else if(!WeiboService.getInstance(context).isUserLogin()) {
                Toast.makeText(context, R.string.gn_weibo_not_login,
                        Toast.LENGTH_LONG).show();
            } else {
                Intent startWeiboIntent = new Intent();
                startWeiboIntent.setAction(Intent.ACTION_VIEW);
                startWeiboIntent.setData(Uri.parse("sinaweibo://userinfo?uid="+weiboId));
                // NEW_TASK is required because the context here is not always an Activity.
                // CLEAR_TASK then replaces any existing task of the target.
                startWeiboIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                try {
                    context.startActivity(startWeiboIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, R.string.gn_weibo_not_match,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
