/*
 * The app's link to the signed-in account and the weibo API. The account app keeps the signed-in
 * account in AccountManager, with the weibo uid and access token bound to it as user data.
 * getUidInfo answers the handler given to setHandler with a WeiboContactsListActivity.MSG_* code.
 * The look-ups ask the weibo API server, whose address is the weibo_api_url preference, and hand
 * back its reply body for the callers to parse.
 */
package com.obtatec.weibo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.obtatec.list.WeiboContactsListActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class WeiboService {
    private static final String TAG = "WeiboService";

    public static final String ACCOUNT_TYPE = "com.obtatec.account";
    public static final String KEY_WEIBO_UID = "weibo_uid";
    public static final String KEY_WEIBO_ACCESS_TOKEN = "weibo_access_token";
    /** The weibo client, which handles sinaweibo:// links. */
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    /** Preference holding the weibo API server's address. */
    public static final String PREF_API_URL = "weibo_api_url";
    private static final String DEFAULT_API_URL = "http://localhost:8090";
    /** The reply that tells callers the server could not be reached. */
    private static final String NETWORK_ERROR = "NetWork Error";
    private static final int TIMEOUT_MILLIS = 20000;

    private static WeiboService sInstance;

    private final Context mContext;
    private Handler mHandler;

    private WeiboService(Context context) {
        mContext = context;
    }

    public static synchronized WeiboService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WeiboService(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * MSG_UNLOGIN without a signed-in account, MSG_UNBIND when it holds no weibo uid and token,
     * else MSG_OK.
     */
    public void getUidInfo() {
        int what;
        Account account = getAccount();
        if (account == null) {
            what = WeiboContactsListActivity.MSG_UNLOGIN;
        } else if (getAccessToken(account) == null) {
            what = WeiboContactsListActivity.MSG_UNBIND;
        } else {
            what = WeiboContactsListActivity.MSG_OK;
        }
        Log.d(TAG, "getUidInfo " + what);
        if (mHandler != null) {
            mHandler.obtainMessage(what).sendToTarget();
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMgr == null ? null : conMgr.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isInstallWeibo() {
        try {
            mContext.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isUserLogin() {
        return getAccessToken(getAccount()) != null;
    }

    /**
     * Weibo users with these comma-joined phone numbers: the reply body, "NetWork Error" when the
     * server can't be reached, or "" when it refuses the access token.
     */
    public String getWeiboInfoByPhonesAndCheck(String phones) {
        String token = getAccessToken(getAccount());
        if (token == null) {
            return "";
        }
        try {
            HttpURLConnection conn = open("/users/by_phones?access_token=" + encode(token)
                    + "&phones=" + encode(phones));
            try {
                if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    return "";
                }
                return readBody(conn);
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            Log.d(TAG, "getWeiboInfoByPhonesAndCheck " + e);
            return NETWORK_ERROR;
        }
    }

    /**
     * Weibo users with these comma-joined ids whose latest status is newer than startTime (epoch
     * seconds, or null for all): the reply body, or "" on any failure.
     */
    public String getWeiboInfoByUidsAndCheck(String uids, String startTime) {
        String token = getAccessToken(getAccount());
        if (token == null) {
            return "";
        }
        String query = "/users/by_ids?access_token=" + encode(token) + "&uids=" + encode(uids);
        if (!TextUtils.isEmpty(startTime)) {
            query += "&since=" + encode(startTime);
        }
        try {
            HttpURLConnection conn = open(query);
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "";
                }
                return readBody(conn);
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            Log.d(TAG, "getWeiboInfoByUidsAndCheck " + e);
            return "";
        }
    }

    private Account getAccount() {
        Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    /** The bound weibo access token, or null when there is no account or no bound weibo. */
    private String getAccessToken(Account account) {
        if (account == null) {
            return null;
        }
        AccountManager manager = AccountManager.get(mContext);
        String uid = manager.getUserData(account, KEY_WEIBO_UID);
        String token = manager.getUserData(account, KEY_WEIBO_ACCESS_TOKEN);
        return TextUtils.isEmpty(uid) || TextUtils.isEmpty(token) ? null : token;
    }

    private HttpURLConnection open(String pathAndQuery) throws IOException {
        String base = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(PREF_API_URL, DEFAULT_API_URL);
        HttpURLConnection conn = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        return conn;
    }

    private static String readBody(HttpURLConnection conn) throws IOException {
        InputStream in = conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST
                ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
        }
        return out.toString("UTF-8");
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
