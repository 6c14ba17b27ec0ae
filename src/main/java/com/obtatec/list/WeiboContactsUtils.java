/*
 * Holds static helpers over the contacts provider. Raw contact ids are resolved through lookup
 * URIs into names, sort keys and photo data, and phone numbers are matched back to raw contact ids
 * through the phone_lookup min-match column. Other helpers format relative creation times, sort
 * contacts with a collator, and normalize numbers by stripping spaces and hyphens and keeping the
 * last 11 characters.
 */
package com.obtatec.list;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import java.text.Collator;
import java.util.Comparator;

public class WeiboContactsUtils {


    private static String TAG = "WeiboContactsUtils";

    /**
     * Returns null for an empty id, an id with no lookup URI, a null cursor, or a result that is
     * not exactly one row. A non-numeric id makes parseLong throw NumberFormatException.
     */
    public static WeiboContactsInfo getContactInfoRawContactId(Context context, String rawContactId) {

        if (TextUtils.isEmpty(rawContactId)) {
            return null;
        }

        Uri lookupUri = getLookupUriByRawContactId(context, Long.parseLong(rawContactId));
        if (lookupUri == null) {
            return null;
        }

        final String[] contactProjection = new String[] {
                Contacts.DISPLAY_NAME, Contacts.SORT_KEY_PRIMARY, Contacts.PHOTO_ID,
                Contacts.PHOTO_URI
        };

        final Cursor contactCursor = context.getContentResolver().query(lookupUri,
                contactProjection, null,
                null, null);
        if (contactCursor == null) {
            Log.e(TAG, "No cursor returned in loadContactEntity");
            return null;
        }

        try {
            if (contactCursor.moveToFirst()) {
                if (contactCursor.getCount() == 1) {
                    WeiboContactsInfo info = new WeiboContactsInfo();
                    // Column indexes follow the projection order above.
                    String name = contactCursor.getString(0);
                    String sortKey = contactCursor.getString(1);
                    Long photoId = contactCursor.getLong(2);
                    String photoUri = contactCursor.getString(3);
                    info.setContactName(name);
                    info.setSortkey(sortKey);
                    info.setContactPhotoUri(photoUri);
                    info.setContactPhotoId(photoId);
                    return info;
                }
            }
        } finally {
            // Closed in finally, so the cursor is released on the early return as well.
            contactCursor.close();
        }

        Log.e(TAG, "contactCursor.getCount() != 1");
        return null;
    }

    /**
     * Uses the same resolution and single-row rule as getContactInfoRawContactId but returns only
     * the display name.
     */
    public static String getContactNameByRawContactId(Context context, String rawContactId) {
        if (TextUtils.isEmpty(rawContactId)) {
            return null;
        }

        Uri lookupUri = getLookupUriByRawContactId(context, Long.parseLong(rawContactId));
        if (lookupUri == null) {
            return null;
        }

        final String[] contactProjection = new String[] {
                Contacts.DISPLAY_NAME, Contacts.PHOTO_ID,
                Contacts.PHOTO_URI
        };

        final Cursor contactCursor = context.getContentResolver().query(lookupUri,
                contactProjection, null,
                null, null);
        if (contactCursor == null) {
            Log.e(TAG, "No cursor returned in loadContactEntity");
            return null;
        }

        try {
            if (contactCursor.moveToFirst()) {
                if (contactCursor.getCount() == 1) {

                    String name = contactCursor.getString(0);
                    return name;
                }
            }
        } finally {
            contactCursor.close();
        }

        Log.e(TAG, "contactCursor.getCount() != 1");
        return null;

    }



    /**
     * Takes epoch seconds as a string; for example "60" becomes 60000 ms before formatting. Empty
     * or null input gives "", and non-numeric input throws.
     */
    public static CharSequence getCreateTime(String weiboCreateTime) {
        CharSequence str = "";
        if (!TextUtils.isEmpty(weiboCreateTime)) {
            Long createTime = Long.parseLong(weiboCreateTime);
            str = DateUtils.getRelativeTimeSpanString(createTime * 1000, System
                    .currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE);
        }

        return str;
    }

    /**
     * Appends the raw contact id to the RawContacts URI; the provider yields null when no contact
     * matches.
     */
    public static Uri getLookupUriByRawContactId(Context context, long rawContactId) {
        Uri contactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
        return RawContacts.getContactLookupUri(context.getContentResolver(), contactUri);
    }

    /**
     * Sorts by locale collation of the sort key; a null key counts as "" and so comes first.
     */
    public static class ContactNameComparator implements Comparator<WeiboContactsInfo> {
        private final Collator mCollator = Collator.getInstance();

        private String getContactSortKey(WeiboContactsInfo info) {
            String result = info.getSortkey();
            return result != null ? result : "";
        }

        @Override
         public int compare(WeiboContactsInfo object1, WeiboContactsInfo object2) {
            return mCollator.compare(getContactSortKey(object1), getContactSortKey(object2));
        }
    }

    /**
     * Normalizes the number and derives its caller-ID min-match key. It then selects data rows
     * whose id appears in phone_lookup under that key and returns the raw contact id of the first
     * row whose number comparePhoneNumber matches, or null when none does.
     */
    public static String getRawContactIdByNumber(Context context, String number) {
        final String[] projection = new String[] {
                Data.RAW_CONTACT_ID, Phone.NUMBER
        };
        String CALLER_ID_SELECTION = " Data._ID IN "
                + " (SELECT DISTINCT lookup.data_id "
                + " FROM "
                + " (SELECT data_id, normalized_number, length(normalized_number) as len "
                + " FROM phone_lookup "
                + " WHERE min_match = ?) AS lookup )";

        number = PhoneNumberUtils.normalizeNumber(number);
        String minMatch = PhoneNumberUtils.toCallerIDMinMatch(number);
        String[] selectionValue = new String[] {
                minMatch
        };

        Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                projection, CALLER_ID_SELECTION,
                selectionValue, null);
        if (c == null) {
            Log.e(TAG, "No cursor returned in loadContactEntity");
            return null;
        }

        try {
            while (c.moveToNext()) {
                if (comparePhoneNumber(number, c.getString(1))) {
                    return c.getString(0);
                }
            }
        } finally {
            c.close();
        }

        return null;

    }

    /**
     * For example, "+12 345-678-9012" becomes "+123456789012", which has 13 characters, so it is
     * cut to "23456789012". Empty or null input always gives false.
     */
    private static boolean comparePhoneNumber(String number1, String number2) {
        if (TextUtils.isEmpty(number1) || TextUtils.isEmpty(number2)) {
            return false;
        }

        number1 = number1.replace(" ", "").replace("-", "");
        if (number1.length() > 11) {
            number1 = number1.substring(number1.length() - 11, number1.length());
        }
        number2 = number2.replace(" ", "").replace("-", "");
        if (number2.length() > 11) {
            number2 = number2.substring(number2.length() - 11, number2.length());
        }

        return number1.equals(number2);

    }

    /**
     * Truncates to the last 11 characters only when PhoneNumberUtils accepts the number as global.
     * Null or empty input is returned unchanged.
     */
    public static String trimAllSpaceAndHyphen(String number) {

        if (!TextUtils.isEmpty(number)) {
            number = number.replace(" ", "");
            number = number.replace("-", "");
            if (PhoneNumberUtils.isGlobalPhoneNumber(number) && number.length() > 11) {
                number = number.substring(number.length() - 11, number.length());
            }
        }

        return number;
    }
}
