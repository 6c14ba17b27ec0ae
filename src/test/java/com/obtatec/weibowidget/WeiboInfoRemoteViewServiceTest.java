/*
 * Checks the list factory of WeiboInfoRemoteViewService against the stub contacts provider and
 * rows in the weibo table. Each row's RemoteViews is applied into a real view so its text and
 * photo can be read, and the tap intents are pulled out of the RemoteViews by reflection. The test
 * expects weibo rows flagged 1 whose number belongs to a contact, newest status first.
 */
package com.obtatec.weibowidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.obtatec.PhoneHost;
import com.obtatec.list.WeiboContactsUtils;

import contacts.ContactsStubProvider;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WeiboInfoRemoteViewServiceTest {
    private Application mApp;

    @Before
    public void setUp() {
        PhoneHost.reset();
        mApp = PhoneHost.app();
    }

    private View row(RemoteViewsService.RemoteViewsFactory factory, int position) {
        // apply inflates the RemoteViews under a throwaway FrameLayout parent so findViewById can
        // reach the row's children.
        return factory.getViewAt(position).apply(mApp, new FrameLayout(mApp));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The fill-in intent that the row's views carry for a tap. */
    private static Intent fillIn(RemoteViews views, int viewId) {
        // Walks the RemoteViews' private action list for the click response set on viewId and
        // returns its fill-in intent, or null if there is none. It relies on framework field and
        // class names, so it follows the Android version Robolectric runs.
        for (Object action : ReflectionHelpers.<List<?>>getField(views, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")
                    && ReflectionHelpers.<Integer>getField(action, "mViewId") == viewId) {
                return ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"),
                        "mFillIntent");
            }
        }
        return null;
    }

    @Test
    public void rowsAreTheAssociatedContactsNewestFirstWithNameTimeTextAndPhoto() throws Exception {
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsStubProvider.AUTHORITY);
        // The contact's number has dashes while its weibo row has none, so the match the factory
        // makes must ignore formatting.
        long liLei = PhoneHost.addContact("Li Lei", "138-0000-0001",
                Files.readAllBytes(Paths.get("stubs/contact-photo.png")));
        PhoneHost.addContact("", "13800000002", null);
        PhoneHost.addContact("Zhang Wei", "13800000003", null);
        // Times are epoch seconds as strings, so now - 7200 is two hours ago and now - 60 is a
        // minute ago.
        long now = System.currentTimeMillis() / 1000;
        PhoneHost.addWeiboRow("13800000001", "2001", "lilei", 1, "Older status", String.valueOf(now - 7200));
        PhoneHost.addWeiboRow("13800000002", "2002", "nameless", 1, "", String.valueOf(now - 60));
        // Of these four rows only two are shown, which gives the count of 2: 0003 is flagged 0 and
        // 0099 has no contact. 0002 is newer than 0001, so it comes first.
        PhoneHost.addWeiboRow("13800000003", "2003", "zhang", 0, "Not on the widget", String.valueOf(now));
        PhoneHost.addWeiboRow("13800000099", "2099", "stranger", 1, "Not a contact", String.valueOf(now));

        RemoteViewsService.RemoteViewsFactory factory = Robolectric
                .setupService(WeiboInfoRemoteViewService.class).onGetViewFactory(new Intent());
        factory.onDataSetChanged();
        assertEquals(2, factory.getCount());

        View nameless = row(factory, 0);
        // A contact with an empty name shows its number, a blank status shows the placeholder
        // string and a contact without a photo gets the default drawable.
        assertEquals("13800000002", text(nameless, R.id.gn_multi_contact_name));
        assertEquals(mApp.getString(R.string.gn_weibo_text_is_null), text(nameless, R.id.gn_multi_weibo_info));
        assertEquals(R.drawable.gn_weibo_widget_contact_photo, shadowOf(((ImageView) nameless
                .findViewById(R.id.gn_weibo_multi_photo)).getDrawable()).getCreatedFromResId());

        View lilei = row(factory, 1);
        assertEquals("Li Lei", text(lilei, R.id.gn_multi_contact_name));
        assertEquals("Older status", text(lilei, R.id.gn_multi_weibo_info));
        // The expected time is formatted by the same utility, so this checks only the wiring, not
        // the format.
        assertEquals(WeiboContactsUtils.getCreateTime(String.valueOf(now - 7200)).toString(),
                text(lilei, R.id.gn_multi_weibo_update_time));
        assertTrue(((ImageView) lilei.findViewById(R.id.gn_weibo_multi_photo)).getDrawable()
                instanceof BitmapDrawable);

        assertEquals("2001", fillIn(factory.getViewAt(1), R.id.gn_widget_listview_item)
                .getStringExtra("weibo_id"));
        // The photo's fill-in data is the lookup URI resolved from the raw contact id that
        // addContact returned.
        Intent photoTap = fillIn(factory.getViewAt(1), R.id.gn_weibo_multi_photo);
        Uri lookup = WeiboContactsUtils.getLookupUriByRawContactId(mApp, liLei);
        assertNotNull(lookup);
        assertEquals(lookup, photoTap.getData());
    }
}
