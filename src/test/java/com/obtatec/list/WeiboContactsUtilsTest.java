/*
 * Checks the static helpers of WeiboContactsUtils: phone number cleaning, finding a raw contact by
 * number and reading its details from ContactsStubProvider, relative time text, and the sort-key
 * comparator. setUp registers the stub provider under its authority so the contact queries have a
 * store to read.
 */
package com.obtatec.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obtatec.PhoneHost;

import contacts.ContactsStubProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeiboContactsUtilsTest {
    private Context mContext;

    @Before
    public void setUp() {
        PhoneHost.reset();
        mContext = PhoneHost.app();
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsStubProvider.AUTHORITY);
    }

    @Test
    public void numbersLoseSpacesAndHyphensAndGlobalOnesKeepTheirLastElevenDigits() {
        // Spaces and hyphens go, and "+86 138-0000-0001" is cut to its last eleven digits. A
        // shorter number keeps its leading zero, and null is returned as null.
        assertEquals("13800000001", WeiboContactsUtils.trimAllSpaceAndHyphen("+86 138-0000-0001"));
        assertEquals("0123456", WeiboContactsUtils.trimAllSpaceAndHyphen("0123-456"));
        assertNull(WeiboContactsUtils.trimAllSpaceAndHyphen(null));
    }

    @Test
    public void aNumberFindsItsContactByMinMatchAndTheContactItsDetails() {
        PhoneHost.addContact("Lin Tao", "139-0000-0001", null);
        long id = PhoneHost.addContact("Li Lei", "138-0000-0001", null);
        // The +86 form finds the contact stored as 138-0000-0001. 13700000001 and 13800000002
        // differ from both stored numbers and match nothing.
        assertEquals(String.valueOf(id), WeiboContactsUtils.getRawContactIdByNumber(mContext, "+8613800000001"));
        assertNull(WeiboContactsUtils.getRawContactIdByNumber(mContext, "13700000001"));
        assertNull(WeiboContactsUtils.getRawContactIdByNumber(mContext, "13800000002"));

        WeiboContactsInfo info = WeiboContactsUtils.getContactInfoRawContactId(mContext, String.valueOf(id));
        assertEquals("Li Lei", info.getContactName());
        assertEquals("Li Lei", info.getSortkey());
        // A contact added without a photo gives photo id 0 and a null photo URI.
        assertEquals(Long.valueOf(0), info.getContactPhotoId());
        assertNull(info.getContactPhotoUri());
        assertEquals("Li Lei", WeiboContactsUtils.getContactNameByRawContactId(mContext, String.valueOf(id)));
        // An unknown raw contact id or an empty id yields null instead of an exception.
        assertNull(WeiboContactsUtils.getContactInfoRawContactId(mContext, String.valueOf(id + 1)));
        assertNull(WeiboContactsUtils.getContactNameByRawContactId(mContext, ""));
    }

    @Test
    public void timesAreRelativeAndNamesSortByTheirKeys() {
        long now = System.currentTimeMillis() / 1000;
        // The input is seconds, so now minus 120 reads "2 min. ago". An empty string gives empty
        // text.
        assertEquals("2 min. ago", WeiboContactsUtils.getCreateTime(String.valueOf(now - 120)).toString());
        assertEquals("", WeiboContactsUtils.getCreateTime(""));

        // The middle entry keeps a null sort key, and it sorts first.
        List<WeiboContactsInfo> list = Arrays.asList(new WeiboContactsInfo(), new WeiboContactsInfo(),
                new WeiboContactsInfo());
        list.get(0).setSortkey("Zhang Wei");
        list.get(2).setSortkey("li lei");
        // "li lei" lands before "Zhang Wei" even though a lowercase 'l' comes after uppercase 'Z'
        // in plain String order. The comparator therefore does not order keys by case-sensitive
        // comparison.
        Collections.sort(list, new WeiboContactsUtils.ContactNameComparator());
        assertNull(list.get(0).getSortkey());
        assertEquals("li lei", list.get(1).getSortkey());
        assertTrue(list.get(2).getSortkey().startsWith("Zhang"));
    }
}
