/*
 * Checks what WeiboContactsListActivity does for each combination of network type and account
 * state. A Wi-Fi connection with a bound account shows the list fragment. A missing sign-in or a
 * missing bound weibo leads through an alert dialog to the account screens. No network gives an
 * error dialog that finishes the screen. Mobile data asks through NotWifiConnectDialog until its
 * box is ticked. The theme flags in WeiboWidgetApp pick the theme of both activities. setUp starts
 * the local weibo API server from USERS_FILE and loads the contact file, and tearDown finishes
 * pending loads before stopping that server.
 */
package com.obtatec.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.obtatec.PhoneHost;
import com.obtatec.weibo.WeiboWidgetApp;
import com.obtatec.weibowidget.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import weiboapi.WeiboApiServer;

@RunWith(RobolectricTestRunner.class)
public class WeiboContactsListActivityTest {
    private Application mApp;
    private WeiboApiServer mServer;

    @Before
    public void setUp() throws Exception {
        PhoneHost.reset();
        mApp = PhoneHost.app();
        mServer = PhoneHost.startWeiboServer(PhoneHost.USERS_FILE);
        PhoneHost.addContacts(PhoneHost.CONTACTS_FILE);
    }

    @After
    public void tearDown() throws InterruptedException {
        PhoneHost.finishLoads();
        mServer.stop();
    }

    private WeiboContactsListActivity open() throws InterruptedException {
        // Resetting the shadow means getLatestAlertDialog only reports a dialog shown by this
        // opening, not one left over from an earlier open in the same test.
        ShadowAlertDialog.reset();
        WeiboContactsListActivity activity =
                Robolectric.buildActivity(WeiboContactsListActivity.class).setup().get();
        // Waits for whichever outcome comes first: the list fragment attached, an alert dialog
        // shown, or another activity started.
        PhoneHost.waitUntil(() -> activity.getFragmentManager().findFragmentById(R.id.list_container) != null
                || ShadowAlertDialog.getLatestAlertDialog() != null
                || shadowOf(mApp).peekNextStartedActivity() != null);
        return activity;
    }

    /** The dialog's message, after its OK was pressed; what OK started goes to started. */
    private String answerDialog(Intent[] started) {
        // The message is read before OK is pressed. After the click the main looper is idled so
        // work posted by the click runs before the started intent is taken.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the intent, so a later open in the same test only sees
        // what it started itself.
        started[0] = shadowOf(mApp).getNextStartedActivity();
        return message;
    }

    @Test
    public void onWifiWithABoundAccountTheListIsShown() throws Exception {
        PhoneHost.connect(ConnectivityManager.TYPE_WIFI);
        PhoneHost.signIn(PhoneHost.SIGNED_IN_UID, PhoneHost.SIGNED_IN_TOKEN);
        assertTrue(open().getFragmentManager().findFragmentById(R.id.list_container)
                instanceof WeiboContactsListFragment);
    }

    @Test
    public void withoutAccountOrBoundWeiboADialogLeadsToTheAccountApp() throws Exception {
        PhoneHost.connect(ConnectivityManager.TYPE_WIFI);
        Intent[] started = new Intent[1];
        open();
        // With no sign-in at all, the not-logged-in message leads to the account LoginActivity.
        assertEquals(mApp.getString(R.string.gn_services_not_login), answerDialog(started));
        assertEquals("com.obtatec.account.activity.LoginActivity", started[0].getComponent().getClassName());

        // Signing in with a null uid and null token gives the not-bound message, and OK leads to
        // AccountManagerActivity instead.
        PhoneHost.signIn(null, null);
        open();
        assertEquals(mApp.getString(R.string.gn_not_bind_weibo), answerDialog(started));
        assertEquals("com.obtatec.account.activity.AccountManagerActivity",
                started[0].getComponent().getClassName());
    }

    @Test
    public void withoutNetworkAnErrorDialogClosesTheScreen() throws Exception {
        // connect(-1) is this test's no-network case. Pressing OK on its error dialog finishes the
        // activity.
        PhoneHost.connect(-1);
        WeiboContactsListActivity activity = open();
        assertEquals(mApp.getString(R.string.gn_network_connection_error), answerDialog(new Intent[1]));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offWifiTheQuestionIsAskedUntilItsBoxIsTicked() throws Exception {
        PhoneHost.connect(ConnectivityManager.TYPE_MOBILE);
        PhoneHost.signIn(PhoneHost.SIGNED_IN_UID, PhoneHost.SIGNED_IN_TOKEN);
        ActivityController<WeiboContactsListActivity> screen =
                Robolectric.buildActivity(WeiboContactsListActivity.class).setup();
        // On mobile data the screen starts the question for a result, so the test waits for a
        // started activity instead of the list.
        PhoneHost.waitUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent question = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(NotWifiConnectDialog.class.getName(), question.getComponent().getClassName());

        // Done without the box: OK once, and nothing stored.
        NotWifiConnectDialog dialog = Robolectric.buildActivity(NotWifiConnectDialog.class, question).setup().get();
        dialog.findViewById(R.id.network_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // Pressing done without the box returns RESULT_OK but stores no network_without_tip
        // preference, so the question would come back next time.
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(mApp).contains("network_without_tip"));
        // The OK result is handed back, then a pause and resume let the screen go on and attach
        // the list.
        shadowOf(screen.get()).receiveResult(question, Activity.RESULT_OK, null);
        screen.pause().resume();
        PhoneHost.waitUntil(() -> screen.get().getFragmentManager().findFragmentById(R.id.list_container) != null);

        dialog = Robolectric.buildActivity(NotWifiConnectDialog.class, question).setup().get();
        ((CheckBox) dialog.findViewById(R.id.network_without_tip)).setChecked(true);
        dialog.findViewById(R.id.network_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertTrue(open().getFragmentManager().findFragmentById(R.id.list_container)
                instanceof WeiboContactsListFragment);
    }

    @Test
    public void eachThemeFlagGivesItsThemeToBothActivities() {
        // The light flag is set when the test starts.
        assertTrue(WeiboWidgetApp.sIsGnLightTheme);
        int[][] themes = {
            { R.style.TransparentTheme, R.style.LightDialogTheme },
            { R.style.DarkTheme, R.style.DarkDialogTheme },
            { R.style.LightTheme, R.style.LightDialogTheme },
        };
        // Exactly one flag is true in each pass: transparent, then dark, then light. create() is
        // enough for the theme to be applied.
        for (int i = 0; i < themes.length; i++) {
            WeiboWidgetApp.sIsGnTransparentTheme = i == 0;
            WeiboWidgetApp.sIsGnDarkTheme = i == 1;
            WeiboWidgetApp.sIsGnLightTheme = i == 2;
            // The list activity takes the theme matching the flag, while the dialog uses
            // LightDialogTheme for both the transparent and light flags and DarkDialogTheme only
            // for the dark flag.
            assertEquals(themes[i][0], (int) shadowOf(Robolectric.buildActivity(
                    WeiboContactsListActivity.class).create().get()).callGetThemeResId());
            assertEquals(themes[i][1], (int) shadowOf(Robolectric.buildActivity(
                    NotWifiConnectDialog.class).create().get()).callGetThemeResId());
        }
    }
}
