/*
 * Supplies the rows of a list app widget from the weibo provider. The service hands each bound
 * intent its own ListRemoteViewsFactory. On every data-set change the factory queries associated
 * weibo rows newest first, keeps only those whose phone number maps to a raw contact, and fills
 * mWidgetItems with the contact's name and a small photo. getViewAt and getCount then read only
 * that cached list, so a query result shows up only after onDataSetChanged has run. mCursor is
 * shared between the loader and onDestroy and is closed after each load.
 */
package com.obtatec.weibowidget;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.obtatec.database.WeiboDbProvider;
import com.obtatec.list.AsyncImageLoader;
import com.obtatec.list.WeiboContactsInfo;
import com.obtatec.list.WeiboContactsUtils;

import java.util.ArrayList;
import java.util.List;

public class WeiboInfoRemoteViewService extends RemoteViewsService {
    private static final String TAG = "WeiboInfoRemoteViewService";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The application context is passed rather than the service itself, so the factory does
        // not hold the service instance.
        return new ListRemoteViewsFactory(this.getApplicationContext(), intent);
    }

    /**
     * Holds the rows for one widget. Rows are rebuilt only in onDataSetChanged; the other methods
     * never query the provider.
     */
    class ListRemoteViewsFactory implements RemoteViewsFactory {
        /**
         * Final so the list object stays the same across reloads; getDataToWidgetItems clears and
         * refills it in place.
         */
        private final List<WeiboContactsInfo> mWidgetItems = new ArrayList<WeiboContactsInfo>();
        private Context mContext;
        private int mAppWidgetId;
        private int widgetEntryLayoutId;
        private Cursor mCursor;

        public ListRemoteViewsFactory(Context context, Intent intent) {
            Log.d(TAG, "WeiboInfoRemoteViewService  ListRemoteViewsFactory");
            mContext = context;
            // Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id.
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            widgetEntryLayoutId = R.layout.gn_widget_list_item;
        }

        @Override
        public void onCreate() {
            Log.d(TAG, "WeiboInfoRemoteViewService  onCreate");
        }

        @Override
        public void onDestroy() {
            Log.d(TAG, "WeiboInfoRemoteViewService  onDestroy");
            // Clears the cached rows, which also releases the contact bitmaps they reference.
            mWidgetItems.clear();
            if (mCursor != null) {
                mCursor.close();
            }
        }

        @Override
        public int getCount() {
            return mWidgetItems.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            Log.d(TAG, "WeiboInfoRemoteViewService  getViewAt position = " + position);
            Log.d(TAG, "WeiboInfoRemoteViewService  getViewAt getCount() = " + getCount());
            RemoteViews rv = null;
            // A position outside 0..count-1 yields null instead of throwing. With three rows,
            // position 3 fails the check (3 <= 2 is false), and the method returns null.
            if (0 <= position && position <= (getCount() - 1)) {
                rv = new RemoteViews(mContext.getPackageName(), widgetEntryLayoutId);
                final WeiboContactsInfo weiboInfo = mWidgetItems.get(position);
                rv.setViewVisibility(R.id.gn_multi_contact_name, View.VISIBLE);
                rv.setTextViewText(R.id.gn_multi_contact_name, getDisplayName(weiboInfo));
                rv.setViewVisibility(R.id.gn_multi_weibo_update_time, View.VISIBLE);
                rv.setTextViewText(R.id.gn_multi_weibo_update_time, WeiboContactsUtils.getCreateTime(weiboInfo.getStatusCreatedAt()));
                rv.setViewVisibility(R.id.gn_multi_weibo_info, View.VISIBLE);
                rv.setTextViewText(R.id.gn_multi_weibo_info, getWeiboText(weiboInfo));
                // The whole row carries a fill-in intent with extra "weibo_id". When tapped, it is
                // merged into the collection's pending-intent template.
                final Bundle extras = new Bundle();
                extras.putString("weibo_id", weiboInfo.getWeiboId());
                final Intent fillInIntent = new Intent();
                fillInIntent.putExtras(extras);
                rv.setOnClickFillInIntent(R.id.gn_widget_listview_item, fillInIntent);
                rv.setViewVisibility(R.id.gn_weibo_multi_photo, View.VISIBLE);
                final Bitmap photo = weiboInfo.getPhotoBitmap();
                // With no contact photo loaded, the row shows the default contact drawable.
                if (photo == null) {
                    rv.setImageViewResource(R.id.gn_weibo_multi_photo, R.drawable.gn_weibo_widget_contact_photo);
                } else {
                    rv.setImageViewBitmap(R.id.gn_weibo_multi_photo, photo);
                }
                // The photo gets its own fill-in intent whose data is the contact lookup URI. A
                // tap on the photo therefore carries a contact reference, not the weibo id.
                Long contactId = weiboInfo.getRawContactId();
                Uri contactUri = WeiboContactsUtils.getLookupUriByRawContactId(mContext, contactId);
                final Bundle photoExtras = new Bundle();
                final Intent photoInIntent = new Intent();
                photoInIntent.setData(contactUri);
                photoInIntent.putExtras(photoExtras);
                rv.setOnClickFillInIntent(R.id.gn_weibo_multi_photo, photoInIntent);
            }
            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            Log.d(TAG, "WeiboInfoRemoteViewService  getLoadingView");
            // Returning null lets the platform show its default loading view while rows are built.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Every row uses widgetEntryLayoutId, so one view type suffices.
            return 1;
        }

        /**
         * Ids are row positions, so an id names whichever item sits in that slot after the latest
         * reload.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public void onDataSetChanged() {
            // Any cursor from an earlier load is closed before it is replaced.
            if (mCursor != null) {
                mCursor.close();
            }
            ContentResolver contentResolver = mContext.getContentResolver();
            Uri uri = WeiboDbProvider.WEIBOINFO_URI;
            String[] projection = new String[] { "phone_number", "weibo_id", "status_text",
                    "status_created_at", "weibo_name", "profile_image_url" };
            // Only rows with associated=1 are shown, and sortOrder puts the newest status first.
            String sel = "associated=1";
            String sortOrder = "status_created_at DESC";
            mCursor = contentResolver.query(uri, projection, sel, null, sortOrder);
            if (mCursor != null) {
                Log.d(TAG, "WeiboInfoRemoteViewService  onDataSetChanged  mCursor.getCount = " + mCursor.getCount());
                getDataToWidgetItems();
                // The cursor is closed right after copying, since later calls read only
                // mWidgetItems.
                mCursor.close();
            }
        }

        private void getDataToWidgetItems() {
            // The list is emptied first so a reload replaces the rows instead of adding to them.
            if (mWidgetItems.size() > 0) {
                mWidgetItems.clear();
            }
            try {
                mCursor.moveToFirst();
                while (!mCursor.isAfterLast()) {
                    // Column indexes follow the projection order. Index 5 is not read here; the
                    // profile image URL is later set from the contact's photo URI.
                    String phoneNumber = mCursor.getString(0);
                    String weibo_id = mCursor.getString(1);
                    String status_text = mCursor.getString(2);
                    String status_create_at = mCursor.getString(3);
                    String weibo_name = mCursor.getString(4);
                    WeiboContactsInfo weiboInfo = new WeiboContactsInfo();
                    weiboInfo.setPhoneNumber(phoneNumber);
                    weiboInfo.setWeiboId(weibo_id);
                    weiboInfo.setStatusText(status_text);
                    weiboInfo.setStatusCreatedAt(status_create_at);
                    weiboInfo.setWeiboName(weibo_name);
                    String raw_contact_id = WeiboContactsUtils.getRawContactIdByNumber(mContext, phoneNumber);
                    // A row whose number matches no raw contact is skipped, so getCount can be
                    // lower than the cursor count.
                    if (!TextUtils.isEmpty(raw_contact_id)) {
                        WeiboContactsInfo contactInfo = WeiboContactsUtils.getContactInfoRawContactId(mContext, raw_contact_id);
                        String contactName = "", photoUri = "";
                        Bitmap bitmap = null;
                        // If contact info is missing, the item keeps an empty name and photo URI
                        // and a null bitmap. getDisplayName then shows the phone number, and
                        // getViewAt shows the default photo.
                        if (contactInfo != null) {
                            contactName = contactInfo.getContactName();
                            photoUri = contactInfo.getContactPhotoUri();
                            bitmap = AsyncImageLoader.loadImageFromUri(mContext, photoUri, 48, 48);
                        }
                        weiboInfo.setPhotoBitmap(bitmap);
                        // A raw contact id that is not numeric throws here. The catch below then
                        // ends the loop and keeps the items added so far.
                        weiboInfo.setRawContactId(Long.parseLong(raw_contact_id));
                        weiboInfo.setContactName(contactName);
                        weiboInfo.setProfileImageUrl(photoUri);
                        mWidgetItems.add(weiboInfo);
                    }
                    mCursor.moveToNext();
                }
            } catch (Exception e) {
                Log.d(TAG, "WeiboInfoRemoteViewService  onDataSetChanged Exception = " + e.getMessage());
                mCursor.close();
            }
            Log.d(TAG, "WeiboInfoRemoteViewService  onDataSetChanged  mWidgetItems.size = " + mWidgetItems.size());
        }

        /**
         * Returns the contact name, or the phone number when the name is null or empty. Returns
         * null only for a null item.
         */
        private String getDisplayName(WeiboContactsInfo weiboInfo) {
            String contactName = null;
            if (weiboInfo != null) {
                contactName = weiboInfo.getContactName();
                if (TextUtils.isEmpty(contactName)) {
                    contactName = weiboInfo.getPhoneNumber();
                }
            }
            return contactName;
        }

        /**
         * An empty or null status text is replaced by the gn_weibo_text_is_null string, so the row
         * never shows a blank body.
         */
        private String getWeiboText(WeiboContactsInfo weiboInfo) {
            String weiboText = weiboInfo.getStatusText();
            if (TextUtils.isEmpty(weiboText)) {
                weiboText = mContext.getResources().getString(R.string.gn_weibo_text_is_null);
            }
            return weiboText;
        }
    }
}
