/*
 * Exercises WeiboContactsListFragment inside its activity against the local weibo API server and
 * the stub contacts. The tests cover the list built from the network when the cache is empty and
 * lookups that go on past numbers with no user. They cover error texts in the empty view, cached
 * rows filtered by contacts, ticking and saving with Done, the 25-tick limit, the refresh menu,
 * rotation, and taps on photos and names. open() replaces the screen, activity and list fields on
 * every call, so a test that opens again reads the newest screen. WidgetManagerShadow records
 * which widgets were notified.
 */
package com.obtatec.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.obtatec.PhoneHost;
import com.obtatec.weibowidget.R;
import com.obtatec.weibowidget.WeiboWidgetProviderMulti;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import weiboapi.WeiboApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneHost.WidgetManagerShadow.class)
public class WeiboContactsListFragmentTest {
    private Application mApp;
    private WeiboApiServer mServer;
    private ActivityController<WeiboContactsListActivity> mScreen;
    private WeiboContactsListActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        PhoneHost.reset();
        mApp = PhoneHost.app();
        mServer = PhoneHost.startWeiboServer(PhoneHost.USERS_FILE);
        PhoneHost.addContacts(PhoneHost.CONTACTS_FILE);
        PhoneHost.signIn(PhoneHost.SIGNED_IN_UID, PhoneHost.SIGNED_IN_TOKEN);
        PhoneHost.connect(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() throws InterruptedException {
        PhoneHost.finishLoads();
        mServer.stop();
    }

    /** Opens the screen and waits for its list or its empty-view text; returns that text. */
    private String open() throws InterruptedException {
        // setup() runs the full lifecycle up to a resumed activity.
        mScreen = Robolectric.buildActivity(WeiboContactsListActivity.class).setup();
        mActivity = mScreen.get();
        // The list view only exists once the fragment has attached, so it cannot be looked up any
        // earlier.
        PhoneHost.waitUntil(() -> mActivity.findViewById(R.id.weibo_contacts_list) != null);
        mList = mActivity.findViewById(R.id.weibo_contacts_list);
        TextView empty = mActivity.findViewById(R.id.weibo_contacts_list_list_empty);
        // Loading ends either with rows in the list or with a message in the empty view, and the
        // returned text is empty in the first case.
        PhoneHost.waitUntil(() -> mList.getCount() > 0 || empty.getText().length() > 0);
        return empty.getText().toString();
    }

    private View row(int position) {
        // Asks the adapter for a new view at the position, so a row can be read or clicked without
        // any layout pass.
        return mList.getAdapter().getView(position, null, mList);
    }

    /** Each row as "contact name/weibo name/ticked". */
    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < mList.getCount(); i++) {
            View row = row(i);
            rows.add(((TextView) row.findViewById(R.id.gn_contact_item_name)).getText() + "/"
                    + ((TextView) row.findViewById(R.id.gn_weibo_item_name)).getText() + "/"
                    + ((CheckBox) row.findViewById(R.id.gn_select_chechbox)).isChecked());
        }
        return rows;
    }

    private void tap(int position) {
        // The click goes through the ListView so the fragment's item-click handling runs with that
        // position.
        mList.performItemClick(row(position), position, 0);
    }

    /**
     * Rows come from the network in contact-name order with nothing ticked.
     */
    private static final List<String> FROM_NETWORK = Arrays.asList("Han Meimei/hanmeimei/false",
            "Li Lei/lilei_weibo/false", "Zhang Wei/zhangwei_88/false");

    @Test
    public void anEmptyCacheBuildsTheListFromTheContactsNumbersAndCachesIt() throws Exception {
        open();
        assertEquals(FROM_NETWORK, rows());
        // Running the started services writes the cache. The Li Lei number maps to weibo id 2001,
        // and exactly three rows are stored.
        PhoneHost.runStartedServices();
        assertEquals("2001", PhoneHost.weiboColumn("weibo_id").get("13800000001"));
        assertEquals(3, PhoneHost.weiboColumn("weibo_id").size());
    }

    @Test
    public void aBatchOfNumbersWithNoWeiboUserStillLetsTheNextBatchBeLookedUp() throws Exception {
        // Registering a new stub provider replaces the contacts loaded in setUp, so only the
        // contacts added below exist.
        Robolectric.setupContentProvider(contacts.ContactsStubProvider.class, "com.android.contacts");
        // The 200 friends come before Li Lei and have no weibo user. Only Li Lei appearing shows
        // that the lookup went on to the numbers after them.
        for (int i = 0; i < 200; i++) {
            PhoneHost.addContact("Friend " + i, String.valueOf(13700000000L + i), null);
        }
        PhoneHost.addContact("Li Lei", "13800000001", null);
        open();
        assertEquals(Arrays.asList("Li Lei/lilei_weibo/false"), rows());
    }

    @Test
    public void lookUpFailuresAndMissingNumbersShowTheirMessage() throws Exception {
        // A token the server refuses produces the access-token message.
        PhoneHost.signIn(PhoneHost.SIGNED_IN_UID, "refused-token");
        assertEquals(mApp.getString(R.string.gn_refresh_access_token_inviable), open());

        // With the server stopped, the lookup ends in the time-out message.
        mServer.stop();
        assertEquals(mApp.getString(R.string.gn_connection_timeout), open());

        // The first user loses its phone field, and the file's access_token becomes the token
        // signed in above so requests are accepted. This gives the not-bound-phone message.
        JSONObject users = new JSONObject(new String(Files.readAllBytes(Paths.get(PhoneHost.USERS_FILE)),
                StandardCharsets.UTF_8));
        users.getJSONArray("users").getJSONObject(0).remove("phone");
        users.put("access_token", "refused-token");
        Path noPhone = Files.createTempFile("users", ".json");
        Files.write(noPhone, users.toString().getBytes(StandardCharsets.UTF_8));
        mServer = PhoneHost.startWeiboServer(noPhone.toString());
        assertEquals(mApp.getString(R.string.gn_weibo_not_bind_phone), open());

        // A fresh empty contacts provider means no numbers are found, which gives the
        // no-phone-number message.
        Robolectric.setupContentProvider(contacts.ContactsStubProvider.class, "com.android.contacts");
        assertEquals(mApp.getString(R.string.gn_no_phone_number), open());
    }

    @Test
    public void theCacheShowsRowsWhoseNumbersAreContactsByNameAndDropsTheRest() throws Exception {
        // Three cached rows are added, and 13800000077 belongs to no contact. Names shown come
        // from the contacts and weibo names from the cache, and the tick follows the associated
        // flag.
        PhoneHost.addWeiboRow("13800000003", "2003", "cached_zhang", 1, "", "");
        PhoneHost.addWeiboRow("13800000001", "2001", "cached_li", 0, "", "");
        PhoneHost.addWeiboRow("13800000077", "2077", "gone", 1, "", "");
        open();
        assertEquals(Arrays.asList("Li Lei/cached_li/false", "Zhang Wei/cached_zhang/true"), rows());
        // The row without a contact is also removed from the cache, leaving only the two contact
        // numbers.
        assertEquals(Arrays.asList("13800000001", "13800000003"),
                sorted(PhoneHost.weiboColumn("weibo_id")));
    }

    private static List<String> sorted(Map<String, String> map) {
        // Sorting the keys gives a fixed order to compare, since map key order is not guaranteed.
        List<String> keys = new ArrayList<String>(map.keySet());
        Collections.sort(keys);
        return keys;
    }

    @Test
    public void tickedRowsAreSavedWithDoneThenTheWidgetsReloadAndTheScreenCloses() throws Exception {
        // A multi widget is created so the test can check it is told to reload after Done.
        int widgetId = shadowOf(AppWidgetManager.getInstance(mApp))
                .createWidget(WeiboWidgetProviderMulti.class, R.layout.gn_weibo_widget_multi);
        open();
        PhoneHost.runStartedServices();
        // Rows 0 and 1 end ticked and row 2 is ticked then unticked. In name order these map to
        // 13800000002, 13800000001 and 13800000003, matching the stored flags 1, 1 and 0 below.
        tap(0);
        tap(1);
        tap(2);
        tap(2);
        // Earlier notifications are cleared so only those sent after Done are counted.
        PhoneHost.WidgetManagerShadow.sNotified.clear();
        shadowOf(mActivity).clickMenuItem(R.id.gn_associate_done);
        // Done starts the saving work as a service, which has to be run before the toast, widget
        // and table can be checked.
        PhoneHost.runStartedServices();

        assertEquals(mApp.getString(R.string.weibo_info_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(PhoneHost.WidgetManagerShadow.sNotified.contains(widgetId));
        assertTrue(mActivity.isFinishing());
        Map<String, String> associated = PhoneHost.weiboColumn("associated");
        assertEquals("1", associated.get("13800000002"));
        assertEquals("1", associated.get("13800000001"));
        assertEquals("0", associated.get("13800000003"));
    }

    @Test
    public void aTwentySixthTickIsRefused() throws Exception {
        // Numbers run from 13900000010 to 13900000035, 26 contacts in all. The first 25 are cached
        // as associated, and friend35 is the only one not ticked.
        for (int i = 10; i < 36; i++) {
            PhoneHost.addContact("Friend " + i, "139000000" + i, null);
            PhoneHost.addWeiboRow("139000000" + i, "30" + i, "friend" + i, i < 35 ? 1 : 0, "", "");
        }
        open();
        int last = mList.getCount() - 1;
        assertEquals("Friend 35/friend35/false", rows().get(last));
        // Ticking the 26th row shows the limit warning and leaves the row unticked.
        tap(last);
        assertEquals(mApp.getString(R.string.gn_max_support_warning), ShadowToast.getTextOfLatestToast());
        assertEquals("Friend 35/friend35/false", rows().get(last));
    }

    @Test
    public void menuRefreshRescansTheContactsAndTheMenuFollowsTheLoading() throws Exception {
        // One cached associated row lets the list open from the cache.
        PhoneHost.addWeiboRow("13800000001", "2001", "cached_li", 1, "", "");
        open();
        Menu menu = shadowOf(mActivity).getOptionsMenu();
        mActivity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.gn_associate_done).isEnabled());
        assertTrue(menu.findItem(R.id.gn_weibo_contacts_refresh).isEnabled());

        // Refresh disables its own menu item while it loads. The list then grows to the three
        // network rows, and Li Lei keeps its tick with the name from the network.
        shadowOf(mActivity).clickMenuItem(R.id.gn_weibo_contacts_refresh);
        mActivity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.gn_weibo_contacts_refresh).isEnabled());
        PhoneHost.waitUntil(() -> mList.getCount() == 3);
        assertEquals("Li Lei/lilei_weibo/true", rows().get(1));
        mActivity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.gn_weibo_contacts_refresh).isEnabled());
    }

    @Test
    public void turningThePhoneKeepsTheRowsAndTheMenu() throws Exception {
        PhoneHost.addWeiboRow("13800000001", "2001", "cached_li", 1, "", "");
        open();
        // Changing the orientation recreates the activity, so the activity and list fields are
        // read again afterwards.
        Configuration turned = new Configuration(mActivity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        mScreen.configurationChange(turned);
        PhoneHost.finishLoads();
        mActivity = mScreen.get();
        mList = mActivity.findViewById(R.id.weibo_contacts_list);
        // The cached row and its tick survive the recreation, and both menu items stay enabled.
        assertEquals(Arrays.asList("Li Lei/cached_li/true"), rows());
        Menu menu = shadowOf(mActivity).getOptionsMenu();
        mActivity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.gn_associate_done).isEnabled());
        assertTrue(menu.findItem(R.id.gn_weibo_contacts_refresh).isEnabled());
    }

    @Test
    public void photoTapOpensTheQuickContactCardOrSaysTheContactIsGone() throws Exception {
        open();
        // Row 1 is Li Lei, and tapping the photo starts the quick contact action with the
        // contact's lookup URI.
        row(1).findViewById(R.id.gn_contact_item_photo).performClick();
        Intent card = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ContactsContract.QuickContact.ACTION_QUICK_CONTACT, card.getAction());
        assertEquals(Uri.parse("content://com.android.contacts/contacts/lookup/stub1/1"), card.getData());

        // Once raw contact 1 is deleted, the same tap only shows the contact-missing toast.
        mApp.getContentResolver().delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, 1), null, null);
        row(1).findViewById(R.id.gn_contact_item_photo).performClick();
        assertEquals(mApp.getString(R.string.gn_contact_not_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weiboNameTapOpensTheProfileWhenTheClientIsInstalled() throws Exception {
        open();
        // Row 0 has weibo id 2002. Without the client installed, a toast is shown instead of a
        // start. After installation the tap starts the client's userinfo URI with that uid.
        row(0).findViewById(R.id.gn_weibo_item_name).performClick();
        assertEquals(mApp.getString(R.string.gn_weibo_not_install), ShadowToast.getTextOfLatestToast());

        PhoneHost.installWeiboClient();
        row(0).findViewById(R.id.gn_weibo_item_name).performClick();
        assertEquals(Uri.parse("sinaweibo://userinfo?uid=2002"),
                shadowOf(mApp).getNextStartedActivity().getData());
    }
}
