/*
 * Drives the refresh_multi action of WeiboWidgetEventActivity against a WeiboApiServer on
 * loopback, with wifi connected and one multi widget placed. A refresh counts as over once the
 * widget's refresh button is visible again. The tests then read the weibo table, the
 * last_refresh_time preference and the latest toast.
 */
package com.obtatec.weibowidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.obtatec.PhoneHost;
import com.obtatec.database.WeiboDbProvider;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import weiboapi.WeiboApiServer;

@RunWith(RobolectricTestRunner.class)
public class WeiboWidgetEventActivityTest {
    private Application mApp;
    private WeiboApiServer mServer;
    private ShadowAppWidgetManager mWidgets;
    private int mWidgetId;

    @Before
    public void setUp() throws Exception {
        PhoneHost.reset();
        mApp = PhoneHost.app();
        mServer = PhoneHost.startWeiboServer(PhoneHost.USERS_FILE);
        PhoneHost.connect(ConnectivityManager.TYPE_WIFI);
        mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));
        // This id is the EXTRA_APPWIDGET_ID the refresh tap carries and the widget whose view
        // refresh() polls.
        mWidgetId = mWidgets.createWidget(WeiboWidgetProviderMulti.class, R.layout.gn_weibo_widget_multi);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Taps the widget's refresh button and lets the refresh run to its end. */
    private void refresh() throws InterruptedException {
        Intent tap = new Intent(mApp, WeiboWidgetEventActivity.class).setAction("refresh_multi")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
        Robolectric.buildActivity(WeiboWidgetEventActivity.class, tap).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The refresh is not assumed done after idling, so the helper waits for the refresh button
        // to be VISIBLE again.
        PhoneHost.waitUntil(() -> mWidgets.getViewFor(mWidgetId)
                .findViewById(R.id.gn_weibo_widget_multi_refresh).getVisibility() == View.VISIBLE);
    }

    @Test
    public void refreshWritesTheNewStatusesAndLaterAsksOnlyForNewerOnes() throws Exception {
        PhoneHost.signIn(PhoneHost.SIGNED_IN_UID, PhoneHost.SIGNED_IN_TOKEN);
        // Rows 0001 and 0002 are flagged 1 and carry time 1, so any server status counts as newer.
        // Row 0099 is flagged 0 and must keep its old status.
        PhoneHost.addWeiboRow("13800000001", "2001", "old name", 1, "old status", "1");
        PhoneHost.addWeiboRow("13800000002", "2002", "old name", 1, "old status", "1");
        PhoneHost.addWeiboRow("13800000099", "2004", "old name", 0, "old status", "1");

        refresh();
        Map<String, String> names = PhoneHost.weiboColumn("weibo_name");
        Map<String, String> texts = PhoneHost.weiboColumn("status_text");
        Map<String, String> times = PhoneHost.weiboColumn("status_created_at");
        assertEquals("lilei_weibo", names.get("13800000001"));
        assertEquals("Match tonight, who is coming?", texts.get("13800000001"));
        // The server sends the time as text in +0800 while the stored value is epoch seconds, so
        // the round trip must give back the same number.
        assertEquals("1797279300", times.get("13800000001"));
        assertEquals("Finished a new book.", texts.get("13800000002"));
        assertEquals("old status", texts.get("13800000099"));
        String refreshTime = PreferenceManager.getDefaultSharedPreferences(mApp)
                .getString("last_refresh_time", null);
        assertNotNull(refreshTime);
        // A length of 10 fits present-day epoch seconds, not milliseconds.
        assertEquals(10, refreshTime.length());

        // Nothing on the server is newer than the last refresh, so the row keeps its edit.
        ContentValues edit = new ContentValues();
        edit.put("status_text", "edited");
        // The edit goes straight through WeiboDbProvider, so only a refresh that rewrote row 2001
        // could undo it.
        mApp.getContentResolver().update(WeiboDbProvider.WEIBOINFO_URI, edit, "weibo_id='2001'", null);
        refresh();
        assertEquals("edited", PhoneHost.weiboColumn("status_text").get("13800000001"));
    }

    private String toastAfterRefresh() throws InterruptedException {
        // Resetting first makes getTextOfLatestToast report this refresh's toast rather than one
        // left from an earlier step.
        ShadowToast.reset();
        refresh();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void refreshEndsInAToastWithoutNetworkAccountBoundWeiboContactsOrServer() throws Exception {
        // Each step removes the previous failure so the next check is reached: no network, no
        // sign-in, a sign-in with null uid and token, no weibo row for the widget, then a stopped
        // server.
        PhoneHost.connect(-1);
        assertEquals(mApp.getString(R.string.gn_network_connection_error), toastAfterRefresh());
        PhoneHost.connect(ConnectivityManager.TYPE_WIFI);
        assertEquals(mApp.getString(R.string.gn_services_not_login), toastAfterRefresh());
        PhoneHost.signIn(null, null);
        assertEquals(mApp.getString(R.string.gn_not_bind_weibo), toastAfterRefresh());
        PhoneHost.signIn(PhoneHost.SIGNED_IN_UID, PhoneHost.SIGNED_IN_TOKEN);
        assertEquals(mApp.getString(R.string.gn_not_add_contact_to_widget), toastAfterRefresh());
        PhoneHost.addWeiboRow("13800000001", "2001", "old name", 1, "old status", "1");
        mServer.stop();
        assertEquals(mApp.getString(R.string.gn_connection_timeout), toastAfterRefresh());
    }
}
