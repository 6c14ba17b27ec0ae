/*
 * The phone's part, for the start and the tests: the contacts stand-in with its contacts, the
 * signed-in account with its bound weibo, the installed weibo client, the network, the weibo API
 * stand-in, and the services that the app starts (Robolectric does not run them by itself).
 */
package com.obtatec;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.RawContacts;

import com.obtatec.database.WeiboDatabaseHelper;
import com.obtatec.database.WeiboDbProvider;
import com.obtatec.list.WeiboContactsListFragment;
import com.obtatec.list.WeiboInfoSaveService;
import com.obtatec.weibo.WeiboService;
import com.obtatec.weibowidget.WeiboWidgetProviderMulti;

import contacts.ContactsStubProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import weiboapi.WeiboApiServer;

public final class PhoneHost {
    public static final String CONTACTS_FILE = "stubs/contacts.json";
    public static final String USERS_FILE = "stubs/weibo-users.json";
    public static final String SIGNED_IN_UID = "1000";
    public static final String SIGNED_IN_TOKEN = "stub-token-1000";

    private PhoneHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears what the app keeps in static fields, which outlive one test's application. */
    public static void reset() {
        ReflectionHelpers.setStaticField(WeiboService.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WeiboDatabaseHelper.class, "sSingleton", null);
        ReflectionHelpers.setStaticField(WeiboWidgetProviderMulti.class, "weiboInfoContentObserver", null);
        ReflectionHelpers.<List<?>>getStaticField(WeiboInfoSaveService.class, "sListeners").clear();
        WeiboWidgetProviderMulti.mAppWidgetIds.clear();
        WeiboContactsListFragment.isLoadingFromDb = false;
        WeiboContactsListFragment.isLoadingPhones = false;
        WeiboContactsListFragment.isLoadingWeibo = false;
        WidgetManagerShadow.sNotified.clear();
    }

    /** Records the widget lists told to reload. */
    @Implements(AppWidgetManager.class)
    public static class WidgetManagerShadow extends ShadowAppWidgetManager {
        public static final List<Integer> sNotified = new ArrayList<Integer>();

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int appWidgetId, int viewId) {
            sNotified.add(appWidgetId);
        }
    }

    /** Adds a row to the weibo table; returns its URI. */
    public static Uri addWeiboRow(String phone, String weiboId, String name, int associated,
            String statusText, String statusCreatedAt) {
        ContentValues values = new ContentValues();
        values.put("phone_number", phone);
        values.put("weibo_id", weiboId);
        values.put("weibo_name", name);
        values.put("associated", associated);
        values.put("status_text", statusText);
        values.put("status_created_at", statusCreatedAt);
        return app().getContentResolver().insert(WeiboDbProvider.WEIBOINFO_URI, values);
    }

    /** The weibo table's column for each phone number. */
    public static Map<String, String> weiboColumn(String column) {
        Map<String, String> values = new HashMap<String, String>();
        Cursor c = app().getContentResolver().query(WeiboDbProvider.WEIBOINFO_URI,
                new String[] { "phone_number", column }, null, null, null);
        while (c.moveToNext()) {
            values.put(c.getString(0), c.getString(1));
        }
        c.close();
        return values;
    }

    /** Starts the weibo API stand-in on a free port and points the app's setting at it. */
    public static WeiboApiServer startWeiboServer(String dataFile) throws Exception {
        WeiboApiServer server = new WeiboApiServer(0, dataFile);
        server.start();
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(WeiboService.PREF_API_URL, "http://localhost:" + server.getPort())
                .commit();
        return server;
    }

    /** Registers the contacts stand-in and adds the contacts of the data file. */
    public static void addContacts(String file) throws Exception {
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsStubProvider.AUTHORITY);
        JSONArray contacts = new JSONArray(read(file));
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.getJSONObject(i);
            addContact(contact.getString("name"), contact.getString("number"), contact.has("photo")
                    ? Files.readAllBytes(Paths.get(contact.getString("photo"))) : null);
        }
    }

    /** Adds one contact to the registered contacts stand-in; returns its raw contact id. */
    public static long addContact(String name, String number, byte[] photo) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.DISPLAY_NAME_PRIMARY, name);
        values.put(ContactsStubProvider.NUMBER, number);
        values.put(ContactsStubProvider.PHOTO, photo);
        return ContentUris.parseId(app().getContentResolver().insert(RawContacts.CONTENT_URI, values));
    }

    /** Adds the account app's signed-in account; with a uid and token, a weibo is bound to it. */
    public static void signIn(String weiboUid, String accessToken) {
        Account account = new Account("user@obtatec.com", WeiboService.ACCOUNT_TYPE);
        AccountManager manager = AccountManager.get(app());
        shadowOf(manager).addAccount(account);
        manager.setUserData(account, WeiboService.KEY_WEIBO_UID, weiboUid);
        manager.setUserData(account, WeiboService.KEY_WEIBO_ACCESS_TOKEN, accessToken);
    }

    /** Installs the weibo client with an activity for sinaweibo:// links. */
    public static void installWeiboClient() {
        PackageInfo info = new PackageInfo();
        info.packageName = WeiboService.WEIBO_PACKAGE;
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName userInfo = new ComponentName(WeiboService.WEIBO_PACKAGE,
                WeiboService.WEIBO_PACKAGE + ".UserInfoActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("sinaweibo");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(userInfo);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(userInfo, filter);
    }

    /** Connects to a network of the given ConnectivityManager type, or disconnects with -1. */
    public static void connect(int type) {
        ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the save services that the app has started, as the phone would. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (WeiboInfoSaveService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(WeiboInfoSaveService.class, intent).create()
                        .handleIntent().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the app's worker threads run until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the contacts screen's loads to end, so that no worker reaches the next test. */
    public static void finishLoads() throws InterruptedException {
        waitUntil(() -> !WeiboContactsListFragment.isLoadingFromDb
                && !WeiboContactsListFragment.isLoadingPhones && !WeiboContactsListFragment.isLoadingWeibo);
    }

    private static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }
}
