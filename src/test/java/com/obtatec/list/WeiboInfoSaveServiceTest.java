/*
 * Checks WeiboInfoSaveService by building its intents with the service's own factory methods,
 * running each through handleIntent under Robolectric and reading the weibo table back through
 * PhoneHost. An update intent merges the given rows by phone number into what is there, while an
 * insert intent replaces the table and then starts the callback activity it was given.
 */
package com.obtatec.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.obtatec.PhoneHost;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeiboInfoSaveServiceTest {
    private Application mApp;

    @Before
    public void setUp() {
        PhoneHost.reset();
        mApp = PhoneHost.app();
    }

    private static WeiboContactsInfo info(String phone, String weiboName) {
        WeiboContactsInfo info = new WeiboContactsInfo();
        info.setPhoneNumber(phone);
        info.setWeiboName(weiboName);
        return info;
    }

    private void run(Intent intent) {
        // handleIntent calls the service's work method on the test thread, so the table is written
        // when it returns. Idling the main looper then runs anything the service posted there,
        // such as starting an activity, before the assertions look.
        Robolectric.buildIntentService(WeiboInfoSaveService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateWritesOverItsNumbersAndKeepsTheOtherRows() {
        // Worked case: rows 0001 and 0002 exist and the update brings 0001 and 0003. The result is
        // three rows, with 0001 renamed, 0002 untouched and 0003 added.
        PhoneHost.addWeiboRow("13800000001", "2001", "old", 1, "", "");
        PhoneHost.addWeiboRow("13800000002", "2002", "kept", 1, "", "");
        ArrayList<WeiboContactsInfo> list = new ArrayList<WeiboContactsInfo>();
        list.add(info("13800000001", "new"));
        list.add(info("13800000003", "added"));
        // A null class and action mean no callback, which the assertNull below checks.
        run(WeiboInfoSaveService.createUpdateWeiboInfoIntent(mApp, list, null, null));

        Map<String, String> names = PhoneHost.weiboColumn("weibo_name");
        assertEquals(3, names.size());
        assertEquals("new", names.get("13800000001"));
        assertEquals("kept", names.get("13800000002"));
        assertEquals("added", names.get("13800000003"));
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void insertReplacesTheTableThenStartsTheCallbackActivityWhenNoneListens() {
        PhoneHost.addWeiboRow("13800000009", "2009", "dropped", 1, "", "");
        ArrayList<WeiboContactsInfo> list = new ArrayList<WeiboContactsInfo>();
        list.add(info("13800000001", "only"));
        run(WeiboInfoSaveService.createInsertWeiboInfoIntent(mApp, list,
                WeiboContactsListActivity.class, WeiboContactsListActivity.ACTION_SAVE_COMPLETED));

        assertEquals(1, PhoneHost.weiboColumn("weibo_name").size());
        Intent callback = shadowOf(mApp).getNextStartedActivity();
        assertEquals(WeiboContactsListActivity.class.getName(), callback.getComponent().getClassName());
        assertEquals(WeiboContactsListActivity.ACTION_SAVE_COMPLETED, callback.getAction());
    }
}
