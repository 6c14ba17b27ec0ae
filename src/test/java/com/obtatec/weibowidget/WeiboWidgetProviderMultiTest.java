/*
 * Checks WeiboWidgetProviderMulti: what onUpdate draws and where its buttons lead, and its static
 * list of widget ids. It also checks the list reloads triggered by weibo table changes and a
 * phonebook-load broadcast while the provider is enabled, and the two kinds of list tap. Reloads
 * are read from sNotified on the PhoneHost shadow set in @Config, which is cleared before each
 * step that is checked.
 */
package com.obtatec.weibowidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.obtatec.PhoneHost;
import com.obtatec.list.WeiboContactsListActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneHost.WidgetManagerShadow.class)
public class WeiboWidgetProviderMultiTest {
    private Application mApp;
    private ShadowAppWidgetManager mWidgets;

    @Before
    public void setUp() {
        PhoneHost.reset();
        mApp = PhoneHost.app();
        mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));
    }

    private Intent click(View widget, int viewId) {
        // performClick fires the pending intent the widget bound to that view, and the activity it
        // started is taken off Robolectric's queue.
        widget.findViewById(viewId).performClick();
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void onUpdateDrawsButtonsAndListAndTracksTheWidget_onDeletedDropsIt() {
        int id = mWidgets.createWidget(WeiboWidgetProviderMulti.class, R.layout.gn_weibo_widget_multi);
        View widget = mWidgets.getViewFor(id);
        // After onUpdate the widget is idle: progress is hidden, refresh is shown and the empty
        // view asks for contacts to be added.
        assertEquals(View.GONE, widget.findViewById(R.id.gn_progress_refreshing).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.gn_weibo_widget_multi_refresh).getVisibility());
        assertEquals(mApp.getString(R.string.gn_please_add_contact_to_widget),
                ((TextView) widget.findViewById(R.id.widget_list_multi_empty_view)).getText().toString());

        Intent refresh = click(widget, R.id.gn_weibo_widget_multi_refresh);
        assertEquals(WeiboWidgetEventActivity.class.getName(), refresh.getComponent().getClassName());
        assertEquals("refresh_multi", refresh.getAction());
        assertEquals(id, refresh.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The settings button and the empty view both open the contacts list for this widget id.
        for (int viewId : new int[] { R.id.gn_weibo_widget_multi_setting, R.id.widget_list_multi_empty_view }) {
            Intent settings = click(widget, viewId);
            assertEquals(WeiboContactsListActivity.class.getName(), settings.getComponent().getClassName());
            assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        }
        // mAppWidgetIds is static, so onDeleted on a new provider instance still sees and drops
        // the id that createWidget added.
        assertEquals(Arrays.asList(id), WeiboWidgetProviderMulti.mAppWidgetIds);

        new WeiboWidgetProviderMulti().onDeleted(mApp, new int[] { id });
        assertTrue(WeiboWidgetProviderMulti.mAppWidgetIds.isEmpty());
    }

    @Test
    public void weiboTableChangesAndLoadedContactsReloadTheListsUntilTheLastWidgetGoes() {
        // Placing the first widget enables the provider.
        int id = mWidgets.createWidget(WeiboWidgetProviderMulti.class, R.layout.gn_weibo_widget_multi);
        // Cleared after placing the widget so only the notification caused by the row insert below
        // is counted.
        PhoneHost.WidgetManagerShadow.sNotified.clear();

        PhoneHost.addWeiboRow("13800000001", "2001", "lilei", 1, "hi", "1797279300");
        // The reload reaches sNotified only after the main looper runs what the table change
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(id), PhoneHost.WidgetManagerShadow.sNotified);

        PhoneHost.WidgetManagerShadow.sNotified.clear();
        mApp.sendBroadcast(new Intent("com.android.contacts.ACTION_PHB_LOAD_FINISHED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(id), PhoneHost.WidgetManagerShadow.sNotified);

        // Each broadcast reaches a new receiver, as on a phone.
        new WeiboWidgetProviderMulti().onDisabled(mApp);
        PhoneHost.WidgetManagerShadow.sNotified.clear();
        PhoneHost.addWeiboRow("13800000002", "2002", "hmm", 1, "", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PhoneHost.WidgetManagerShadow.sNotified.isEmpty());
    }

    @Test
    public void listTapWithAContactUriOpensTheQuickContactCard() {
        Uri contact = Uri.parse("content://com.android.contacts/contacts/lookup/stub1/1");
        new WeiboWidgetProviderMulti().onReceive(mApp, new Intent("list_item_onclick").setData(contact));
        Intent card = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ContactsContract.QuickContact.ACTION_QUICK_CONTACT, card.getAction());
        assertEquals(contact, card.getData());
    }

    @Test
    public void listTapWithAWeiboIdOpensTheProfileOnlyWhenTheClientCanShowIt() {
        Intent tap = new Intent("list_item_onclick").putExtra("weibo_id", "2001");
        // Three taps, each failing at a later check: no weibo package, a package but no sign-in,
        // then a sign-in where checkActivities(true) makes starting an activity that nothing
        // resolves fail.
        String[] toasts = new String[3];
        new WeiboWidgetProviderMulti().onReceive(mApp, tap);
        toasts[0] = ShadowToast.getTextOfLatestToast();

        android.content.pm.PackageInfo client = new android.content.pm.PackageInfo();
        client.packageName = "com.sina.weibo";
        shadowOf(mApp.getPackageManager()).installPackage(client);
        new WeiboWidgetProviderMulti().onReceive(mApp, tap);
        toasts[1] = ShadowToast.getTextOfLatestToast();

        PhoneHost.signIn(PhoneHost.SIGNED_IN_UID, PhoneHost.SIGNED_IN_TOKEN);
        shadowOf(mApp).checkActivities(true);
        new WeiboWidgetProviderMulti().onReceive(mApp, tap);
        toasts[2] = ShadowToast.getTextOfLatestToast();
        assertEquals(Arrays.asList(mApp.getString(R.string.gn_weibo_not_install),
                mApp.getString(R.string.gn_weibo_not_login), mApp.getString(R.string.gn_weibo_not_match)),
                Arrays.asList(toasts));
        // None of the three failed taps started an activity.
        assertFalse(shadowOf(mApp).getNextStartedActivity() != null);

        // After installWeiboClient the same tap gets past all three checks, and the profile URI
        // takes its uid, 2001, from the weibo_id extra.
        PhoneHost.installWeiboClient();
        new WeiboWidgetProviderMulti().onReceive(mApp, tap);
        Intent profile = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, profile.getAction());
        assertEquals(Uri.parse("sinaweibo://userinfo?uid=2001"), profile.getData());
    }
}
