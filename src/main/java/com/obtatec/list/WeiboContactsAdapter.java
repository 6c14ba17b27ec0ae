/*
 * Backs a list of weibo contact entries, one inflated row per entry showing the contact photo,
 * underlined weibo name, contact name and a checkbox. Photos come from an AsyncImageLoader keyed
 * by contact photo id: a cached bitmap shows at once, otherwise a themed placeholder appears. The
 * callback later finds the row's ImageView by its weibo id tag inside mListView. Tapping the photo
 * opens the contact's quick contact card, and tapping the name opens the weibo profile after
 * checking that the app is installed and the user is logged in. setListItemData replaces the list
 * and refreshes, updateAdapterItem swaps one entry, and clearData releases the loader's bitmaps.
 */
package com.obtatec.list;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.weibo.WeiboService;
import com.obtatec.weibo.WeiboWidgetApp;
import com.obtatec.weibowidget.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom Adapter for the List View
 */
public class WeiboContactsAdapter extends BaseAdapter {
    
    /**
     * Starts empty and is replaced as a whole by setListItemData. updateAdapterItem writes into
     * whichever list is current.
     */
    private List<WeiboContactsInfo> mListItems = new ArrayList<WeiboContactsInfo>();
    private Context mContext;
    /**
     * Searched by tag in the image callback, so it must be the view that contains the rows.
     */
    protected View mListView;
    private AsyncImageLoader asyncImageLoader;

    public WeiboContactsAdapter(Context context, View view) {
        mContext = context;
        mListView = view;
        asyncImageLoader = new AsyncImageLoader(mContext);
    }

    @Override
    public int getCount() {
        return mListItems != null ? mListItems.size() : 0;
    }

    @Override
    public WeiboContactsInfo getItem(int position) {
        return mListItems != null ? mListItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final WeiboContactsInfo itemInfo = mListItems.get(position);
        View view = convertView;
        ViewCache viewCache;

        // Only contactPhoto is stored on first inflate; the other views are looked up again on
        // every call below.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.gn_weibo_contacts_list_item, parent, false);
            viewCache = new ViewCache();
            viewCache.contactPhoto = (ImageView) view.findViewById(R.id.gn_contact_item_photo);
            view.setTag(viewCache);
        } else {
            viewCache = (ViewCache) view.getTag();
        }
        Long photoId = itemInfo.getContactPhotoId();
        final String weiboId = itemInfo.getWeiboId();
        // Tagging the ImageView with the weibo id lets the async callback find the row's current
        // view. If the row has been recycled for another entry, its tag has changed and the stale
        // bitmap is not placed there.
        viewCache.contactPhoto.setTag(weiboId);
        Bitmap cachedImage = asyncImageLoader.loadDrawable(photoId, new AsyncImageLoader.ImageCallback() {
            public void imageLoaded(Bitmap imageBitmap) {
                ImageView imageViewByTag = (ImageView) mListView.findViewWithTag(weiboId);
                // A failed load gives a null bitmap, which leaves the placeholder showing.
                if (imageViewByTag != null && imageBitmap != null) {
                    imageViewByTag.setImageBitmap(imageBitmap);
                }
            }
        });
        // Null means a load was queued, so a placeholder matching the theme shows until the
        // callback fires.
        if (cachedImage == null) {
            if (WeiboWidgetApp.sIsGnLightTheme) {
                viewCache.contactPhoto.setImageResource(R.drawable.gn_contact_photo_light);
            } else {
                viewCache.contactPhoto.setImageResource(R.drawable.gn_contact_photo_dark);
            }
        } else {
            viewCache.contactPhoto.setImageBitmap(cachedImage);
        }
        // Contact Photo Click Event
        if (viewCache.contactPhoto != null) {
            viewCache.contactPhoto.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // when click the contact photo, Invoke ContactCard
                    Long contactId = itemInfo.getRawContactId();
                    // A missing or zero raw contact id means no linked contact, so the tap does
                    // nothing.
                    if (contactId == null || contactId.intValue() == 0) {
                        return;
                    }
                    // A null lookup URI means the contact could not be resolved, and the toast
                    // branch below runs instead.
                    Uri lookupUri = WeiboContactsUtils.getLookupUriByRawContactId(
                            mContext, itemInfo.getRawContactId());
                    if (lookupUri != null) {
                        Intent intent = new Intent(
                                ContactsContract.QuickContact.ACTION_QUICK_CONTACT);
                        // NEW_TASK lets the start work even when mContext is not an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        // The data from the contact URI provided
                        intent.setData(lookupUri);
                        intent.putExtra(ContactsContract.QuickContact.EXTRA_MODE,
                                ContactsContract.QuickContact.MODE_SMALL);
                        mContext.startActivity(intent);
                    } else {
                        Toast.makeText(mContext, R.string.gn_contact_not_exist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        viewCache.weiboName = (TextView) view.findViewById(R.id.gn_weibo_item_name);
        if (viewCache.weiboName != null) {
            // The whole name is underlined, from 0 to its length, so it reads as a link.
            SpannableString underlinedName = new SpannableString(itemInfo.getWeiboName());
            underlinedName.setSpan(new UnderlineSpan(), 0, underlinedName.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewCache.weiboName.setText(underlinedName);
            
            // Weibo Name Click Event
            viewCache.weiboName.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // jump to the specific weibo page 
                    if (!WeiboService.getInstance(mContext).isInstallWeibo()) {
                        // diagnosis whether install weibo on the phone
                        Toast.makeText(mContext, R.string.gn_weibo_not_install, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!WeiboService.getInstance(mContext).isUserLogin()) {
                        // diagnosis whether login weibo on the phone
                        Toast.makeText(mContext, R.string.gn_weibo_not_login, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Both checks passed. The profile opens through the weibo app's URI scheme
                    // with the entry's weibo id as uid, as in uid=12345.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // invoke weibo interface to jump to the specific weibo page
                    intent.setData(Uri.parse("sinaweibo://userinfo?uid=" + itemInfo.getWeiboId()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // If no installed activity handles the scheme, a toast is shown instead of
                    // letting the exception escape.
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(mContext, R.string.gn_weibo_not_match, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            });
        }
        // displays the name data associated with the contact item
        viewCache.contactName = (TextView) view.findViewById(R.id.gn_contact_item_name);
        if (viewCache.contactName != null) {
            viewCache.contactName.setText(itemInfo.getContactName());
        }
        // The checkbox mirrors the stored associated flag: 1 is checked and any other value is
        // unchecked.
        viewCache.selectCheckBox = (CheckBox) view.findViewById(R.id.gn_select_chechbox);
        if (viewCache.selectCheckBox != null) {
            // set checkbox state according to whether the item is associated from datebase
            if (itemInfo.getAssociated() == 1) {
                viewCache.selectCheckBox.setChecked(true);
            } else {
                viewCache.selectCheckBox.setChecked(false);
            }
        }
        return view;
    }

    public void setListItemData(List<WeiboContactsInfo> listData) {
        // A null list is ignored and the current items stay.
        if (null != listData) {
            this.mListItems = listData;
            notifyDataSetChanged();
        }
    }
    
    /**
     * Recycles the loader's cached bitmaps, so rows still on screen should get new images before
     * they are drawn again.
     */
    public void clearData() {
        // clear the data
        if (asyncImageLoader != null) {
          asyncImageLoader.clearData();
        }
    }
    
    /**
     * Copies the entry at position from listData into the same slot of the current items, and
     * sends no notifyDataSetChanged, so the caller must refresh. The position must also exist in
     * the current list, because List.set throws otherwise.
     */
    public void updateAdapterItem(ArrayList<WeiboContactsInfo> listData, int position) {
        if (listData != null) {
            int size = listData.size();
            if (position >= 0 && position < size) {
                mListItems.set(position, listData.get(position));
            }
        }
    }
}
