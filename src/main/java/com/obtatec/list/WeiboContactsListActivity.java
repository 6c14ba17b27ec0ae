/*
 * Hosts the screen that checks connectivity, asks WeiboService for the signed-in user's id and
 * token, and then shows WeiboContactsListFragment. onCreate runs checkNetWork, which sets
 * isNetworkConnectOk and posts any failure to mHandler. The following onResume starts the service
 * request only when that flag is true. The service answers through mHandler: MSG_OK installs the
 * fragment, and every other code shows a dialog or the not-Wi-Fi activity. Save results from
 * WeiboInfoSaveService reach the fragment through onServiceCompleted and onNewIntent.
 */
package com.obtatec.list;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.obtatec.weibo.WeiboService;
import com.obtatec.weibo.WeiboWidgetApp;
import com.obtatec.weibowidget.R;

public class WeiboContactsListActivity extends Activity implements
        WeiboInfoSaveService.Listener, DialogInterface.OnCancelListener {

    private final String TAG = "WeiboContactsListActivity";
    public static final String ACTION_SAVE_COMPLETED = "saveCompleted";
    protected static final String APP_PACKAGE_NAME = "GN_WeiboWidget";
    /**
     * Request code for NotWifiConnectDialog; onActivityResult matches on it to decide whether
     * loading may go on.
     */
    public static final int REQUEST_WITHOUT_WIFI_CHECK = 100;
    private AlertDialog mWarningDialog;
    private Context mContext;
    private WeiboContactsListFragment mListFragment;
    private WeiboService mWeiboService;
    /**
     * True only once the network is judged usable (Wi-Fi, the skip-check preference, or the user's
     * OK in the not-Wi-Fi activity); onResume reads it to start the request.
     */
    private boolean isNetworkConnectOk = false;
    private ProgressDialog mProgressDialog;
    /**
     * Widget id read from the launch intent, or INVALID_APPWIDGET_ID when absent, and later handed
     * to the fragment on save completion.
     */
    private int mWidgetId;

    /**
     * Result codes carried in Message.what to mHandler, both by checkNetWork here and by
     * WeiboService after setHandler.
     */
    public static final int MSG_OK = 0;
    public static final int MSG_UNLOGIN = 1; //服务未登陆
    public static final int MSG_UNBIND = 2; //未绑定微博账号
    public static final int MSG_NETWORK_ERROR = 3; //无网络连接
    public static final int MSG_NETWORK_NOT_WIFI = 4; //移动网络下提示
    public static final int MSG_UNKNOWN_ERROR = 5; //其他错误
    public static final int MSG_BIND_SERVICE_ERROR = 6; //绑定服务错误

    /**
     * Runs on the main thread, so both the fragment transaction and the dialogs are safe to start
     * from here.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // The spinner is cleared for every outcome, even when the activity is finishing, so it
            // never stays up after a reply arrives.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // Once finish() has been called, no dialog is shown and no fragment is committed on
            // the closing window.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
            case MSG_OK:
                configureListFragment();
                break;
            case MSG_UNLOGIN:
                showUnloginDialog();
                break;
            case MSG_UNBIND:
                showUnbindDialog();
                break;
            case MSG_NETWORK_ERROR:
                showErrorDialog(R.string.gn_network_connection_error);
                break;
            case MSG_NETWORK_NOT_WIFI:
                showNetWorkNotWifiDialog();
                break;
            case MSG_UNKNOWN_ERROR:
                showErrorDialog(R.string.gn_get_userinfo_error);
                break;
            case MSG_BIND_SERVICE_ERROR:
                showErrorDialog(R.string.gn_bind_account_service_error);
                break;
            // Covers any what value outside 0 to 6.
            default:
                showErrorDialog(R.string.gn_get_weiboinfo_error);
                break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before the early-finish branch, and onDestroy always unregisters, so both
        // launch paths stay paired.
        WeiboInfoSaveService.registerListener(this);
        // The theme must be set before super.onCreate to take effect; only the first flag that is
        // set applies, and with none set the declared theme stays.
        if (WeiboWidgetApp.sIsGnTransparentTheme) {
            setTheme(R.style.TransparentTheme);
        } else if (WeiboWidgetApp.sIsGnDarkTheme) {
            setTheme(R.style.DarkTheme);
        } else if (WeiboWidgetApp.sIsGnLightTheme) {
            setTheme(R.style.LightTheme);
        }
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();

        // A launch carrying the save-completed action only closes this new instance; it gets no
        // layout and starts no request.
        if (ACTION_SAVE_COMPLETED.equals(action)) {
            finish();
        } else {
            mContext = getApplicationContext();
            mWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            setContentView(R.layout.gn_weibo_contacts_activity);

            prepareActionBar();
            // Needs mContext, which is assigned above; its handler messages are processed after
            // onCreate returns.
            checkNetWork();
        }

    }

    private void prepareActionBar() {
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.gn_weibo_contacts_title);
        }
    }

    private void configureListFragment() {

        // A warning left from an earlier failure would otherwise stay over the list.
        if (mWarningDialog != null && mWarningDialog.isShowing()) {
            mWarningDialog.dismiss();
        }
        mListFragment = new WeiboContactsListFragment();
        // Allowing state loss lets the commit succeed when the reply arrives after the state has
        // been saved.
        getFragmentManager().beginTransaction().replace(R.id.list_container, mListFragment)
                .commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null fragment means the data is not loaded yet. After the not-Wi-Fi activity returns
        // OK, onActivityResult sets the flag before this onResume runs, so loading starts here.
        if (mListFragment == null) {
            if (isNetworkConnectOk) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(getResources().getString(R.string.gn_get_weibo_user));
                mProgressDialog.setOnCancelListener(this);
                mProgressDialog.show();
                getGnUidAndAccessToken();
            }
        } else {
            // When the list already exists, only a leftover spinner is removed.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    private void getGnUidAndAccessToken() {
        mWeiboService = WeiboService.getInstance(mContext);
        if (mWeiboService != null) {
            Log.d(TAG, "mWeiboService != null");
            // Replies to getUidInfo arrive as mHandler messages, which drive the switch above.
            mWeiboService.setHandler(mHandler);
            mWeiboService.getUidInfo();
        }
    }

    private void checkNetWork() {
        ConnectivityManager conMgr = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Message message = mHandler.obtainMessage();
        // 判断网络有没链接
        if (conMgr != null) {
            NetworkInfo info = conMgr.getActiveNetworkInfo();
            if (info == null || !info.isAvailable()) {
                isNetworkConnectOk = false;
                message.what = MSG_NETWORK_ERROR;
                message.sendToTarget();
            } else {
                // For example, on mobile data with the preference unset, this sends
                // MSG_NETWORK_NOT_WIFI and leaves the flag false, so onResume does not start the
                // request.
                if (info.getType() == ConnectivityManager.TYPE_WIFI || isWithoutWifiCheck()) {
                    isNetworkConnectOk = true;
                } else {
                    isNetworkConnectOk = false;
                    message.what = MSG_NETWORK_NOT_WIFI;
                    message.sendToTarget();
                }
            }
        } else {
            isNetworkConnectOk = false;
            message.what = MSG_NETWORK_ERROR;
            message.sendToTarget();
        }
    }

    /**
     * Both actions start disabled; onPrepareOptionsMenu enables them once the fragment exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.gn_associate_action, menu);
        MenuItem menuItem = menu.findItem(R.id.gn_associate_done);
        if (menuItem != null) {
            menuItem.setEnabled(false);
        }
        menuItem = menu.findItem(R.id.gn_weibo_contacts_refresh);
        if (menuItem != null) {
            menuItem.setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Done is enabled only when the adapter has at least one row, and Refresh is disabled
        // while the fragment is refreshing.
        if (mListFragment != null) {
            if (mListFragment.getAdapter() != null && mListFragment.getAdapter().getCount() > 0) {
                MenuItem menuItem = menu.findItem(R.id.gn_associate_done);
                if (menuItem != null) {
                    menuItem.setEnabled(true);
                }
            }
            MenuItem refreshBtn = menu.findItem(R.id.gn_weibo_contacts_refresh);
            if (refreshBtn != null) {
                if (mListFragment.isInRefresh()) {
                    refreshBtn.setEnabled(false);
                } else {
                    refreshBtn.setEnabled(true);
                }
            }
        }
        return true;
    }

    /**
     * Returns false for unhandled items so the framework can still process them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean checked = true;

        switch (menuItem.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.gn_weibo_contacts_refresh:
            if (mListFragment != null) {
                mListFragment.refreshWeiboContacts();
            }
            break;
        case R.id.gn_associate_done:
            if (mListFragment != null) {
                mListFragment.onClickDone();
            }
            break;
        default:
            checked = false;
            break;
        }
        return checked;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents that arrive before the list exists are ignored.
        if (mListFragment != null) {

            String action = intent.getAction();

            Log.i(TAG, "onNewIntent action = " + action);
            if (ACTION_SAVE_COMPLETED.equals(action)) {
                mListFragment.onSaveCompleted(true, mWidgetId);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (mWarningDialog != null && mWarningDialog.isShowing()) {
            mWarningDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        WeiboInfoSaveService.unregisterListener(this);
        super.onDestroy();
    }

    /**
     * The service callback reuses the onNewIntent path, so a save reported here reaches the
     * fragment in the same way.
     */
    @Override
    public void onServiceCompleted(Intent callbackIntent) {
        onNewIntent(callbackIntent);
    }

    /**
     * The dialog cannot be cancelled; OK closes the whole screen.
     */
    private void showErrorDialog(int msgId) {
        AlertDialog.Builder messageBox = new AlertDialog.Builder(this, 6);
        messageBox.setMessage(msgId);
        messageBox.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        messageBox.setCancelable(false);
        mWarningDialog = messageBox.create();
        mWarningDialog.show();
    }

    /**
     * The result comes back in onActivityResult under REQUEST_WITHOUT_WIFI_CHECK.
     */
    protected void showNetWorkNotWifiDialog() {
        Intent intent = new Intent(this, NotWifiConnectDialog.class);
        startActivityForResult(intent, REQUEST_WITHOUT_WIFI_CHECK);
    }

    /**
     * OK opens the external account manager in a new task and keeps this screen open; Cancel, or
     * cancelling the dialog through onCancel, closes it.
     */
    protected void showUnbindDialog() {
        AlertDialog.Builder messageBox = new AlertDialog.Builder(this, 6);
        messageBox.setMessage(R.string.gn_not_bind_weibo);
        messageBox.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.putExtra("from", APP_PACKAGE_NAME);
                        intent.setClassName(
                                "com.obtatec.account",
                                "com.obtatec.account.activity.AccountManagerActivity");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
        messageBox.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        messageBox.setOnCancelListener(this);
        mWarningDialog = messageBox.create();
        mWarningDialog.show();
    }

    /**
     * Same layout as showUnbindDialog, but OK opens the external login screen.
     */
    protected void showUnloginDialog() {
        AlertDialog.Builder messageBox = new AlertDialog.Builder(this, 6);
        messageBox.setMessage(R.string.gn_services_not_login);
        messageBox.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.putExtra("from", APP_PACKAGE_NAME);
                        intent.setClassName("com.obtatec.account",
                                "com.obtatec.account.activity.LoginActivity");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
        messageBox.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        messageBox.setOnCancelListener(this);
        mWarningDialog = messageBox.create();
        mWarningDialog.show();

    }

    /**
     * Shared by the warning dialogs and the progress dialog, so cancelling any of them closes the
     * screen.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult requestCode " + requestCode);
        Log.i(TAG, "onActivityResult resultCode " + resultCode);
        // With RESULT_OK the flag is set and the following onResume starts loading; any other
        // result, such as RESULT_CANCELED, finishes.
        if (requestCode == REQUEST_WITHOUT_WIFI_CHECK) {
            if (resultCode == RESULT_OK) {
                isNetworkConnectOk = true;
            } else {
                finish();
            }
        }
    }

    /**
     * Reads "network_without_tip" from the default preferences; when it is absent the value is
     * false, so the check stays on.
     */
    private boolean isWithoutWifiCheck() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("network_without_tip", false);
    }
}
