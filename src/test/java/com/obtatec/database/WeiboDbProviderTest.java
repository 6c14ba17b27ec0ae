/*
 * Drives the weibo table through the app's ContentResolver under Robolectric. The insert, update,
 * query and delete calls all go through WEIBOINFO_URI, and the database helper's onUpgrade is
 * called directly to see which version jumps keep rows and which drop them. setUp resets PhoneHost
 * before each test, so row ids and counts start from the same state every time. The count helper
 * reads the whole table through the provider, so every assertion sees what the provider sees.
 */
package com.obtatec.database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.obtatec.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeiboDbProviderTest {
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        PhoneHost.reset();
        mResolver = PhoneHost.app().getContentResolver();
    }

    private int count() {
        // A null projection, selection and sort order return every row and column. The cursor is
        // closed before the number is returned.
        Cursor c = mResolver.query(WeiboDbProvider.WEIBOINFO_URI, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void insertUpdateAndDeleteReachTheTableAndNotifyItsUri() {
        // A one-element array lets the anonymous observer bump a counter that the test reads
        // afterwards, since a local int could not be assigned from the inner class.
        final int[] changes = new int[1];
        // Passing false means only notifications on this exact URI are counted, not ones sent to a
        // row URI below it.
        mResolver.registerContentObserver(WeiboDbProvider.WEIBOINFO_URI, false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changes[0]++;
                    }
                });
        PhoneHost.addWeiboRow("13800000001", "2001", "li", 1, "hello", "1797279300");
        // Two inserts on a reset table give ids 1 and 2, so the second insert must return the
        // table URI with 2 appended.
        assertEquals(ContentUris.withAppendedId(WeiboDbProvider.WEIBOINFO_URI, 2),
                PhoneHost.addWeiboRow("13800000002", "2002", "han", 0, "", ""));

        ContentValues values = new ContentValues();
        values.put("weibo_name", "lilei");
        // The selection argument matches only the row with weibo_id 2001, so exactly one row is
        // changed.
        assertEquals(1, mResolver.update(WeiboDbProvider.WEIBOINFO_URI, values, "weibo_id=?",
                new String[] { "2001" }));
        // Only the first row was added with associated 1. Reading it back checks that the update
        // replaced the name and left status_text as it was.
        Cursor c = mResolver.query(WeiboDbProvider.WEIBOINFO_URI, new String[] { "weibo_name", "status_text" },
                "associated=1", null, null);
        c.moveToFirst();
        assertEquals(1, c.getCount());
        assertEquals("lilei", c.getString(0));
        assertEquals("hello", c.getString(1));
        c.close();

        // Deleting by phone number leaves only the 2001 row, which the count of 1 confirms.
        assertEquals(1, mResolver.delete(WeiboDbProvider.WEIBOINFO_URI, "phone_number=?",
                new String[] { "13800000002" }));
        assertEquals(1, count());
        // The main looper is idled before the counter is read. Four changes are expected: two
        // inserts, one update and one delete, each notifying the table URI.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, changes[0]);
    }

    @Test
    public void upgradeFromBeforeVersion99RebuildsTheTableAndLaterOnesKeepIt() {
        PhoneHost.addWeiboRow("13800000001", "2001", "li", 1, "", "");
        WeiboDatabaseHelper helper = WeiboDatabaseHelper.getInstance(PhoneHost.app());
        SQLiteDatabase db = helper.getWritableDatabase();
        // A jump from 99 to 100 keeps the existing row. A jump from 98 to 99 empties the table,
        // which the count of 0 shows.
        helper.onUpgrade(db, 99, 100);
        assertEquals(1, count());
        helper.onUpgrade(db, 98, 99);
        assertEquals(0, count());
    }
}
