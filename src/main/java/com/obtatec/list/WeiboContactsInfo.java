/*
 * One row of the weibo contacts list and of the widget: the weibo account found for a phone
 * number, its latest status, and the phone contact that owns the number. It travels inside
 * WeiboInfoListData in an intent, so it is Serializable; the decoded photo is not sent along.
 */
package com.obtatec.list;

import android.graphics.Bitmap;

import java.io.Serializable;

public class WeiboContactsInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mPhoneNumber;
    private String mWeiboId;
    private String mWeiboName;
    private String mProfileImageUrl;
    private String mDescription;
    private String mStatusText;
    /** Epoch seconds as a string. */
    private String mStatusCreatedAt;
    /** 1 when the contact is shown on the widget, else 0. */
    private int mAssociated;
    private Long mRawContactId;
    private String mContactName;
    private String mSortkey;
    private String mContactPhotoUri;
    private Long mContactPhotoId;
    private transient Bitmap mPhotoBitmap;

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public String getWeiboId() {
        return mWeiboId;
    }

    public void setWeiboId(String weiboId) {
        mWeiboId = weiboId;
    }

    public String getWeiboName() {
        return mWeiboName;
    }

    public void setWeiboName(String weiboName) {
        mWeiboName = weiboName;
    }

    public String getProfileImageUrl() {
        return mProfileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        mProfileImageUrl = profileImageUrl;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getStatusText() {
        return mStatusText;
    }

    public void setStatusText(String statusText) {
        mStatusText = statusText;
    }

    public String getStatusCreatedAt() {
        return mStatusCreatedAt;
    }

    public void setStatusCreatedAt(String statusCreatedAt) {
        mStatusCreatedAt = statusCreatedAt;
    }

    public int getAssociated() {
        return mAssociated;
    }

    public void setAssociated(int associated) {
        mAssociated = associated;
    }

    public Long getRawContactId() {
        return mRawContactId;
    }

    public void setRawContactId(Long rawContactId) {
        mRawContactId = rawContactId;
    }

    public String getContactName() {
        return mContactName;
    }

    public void setContactName(String contactName) {
        mContactName = contactName;
    }

    public String getSortkey() {
        return mSortkey;
    }

    public void setSortkey(String sortkey) {
        mSortkey = sortkey;
    }

    public String getContactPhotoUri() {
        return mContactPhotoUri;
    }

    public void setContactPhotoUri(String contactPhotoUri) {
        mContactPhotoUri = contactPhotoUri;
    }

    public Long getContactPhotoId() {
        return mContactPhotoId;
    }

    public void setContactPhotoId(Long contactPhotoId) {
        mContactPhotoId = contactPhotoId;
    }

    public Bitmap getPhotoBitmap() {
        return mPhotoBitmap;
    }

    public void setPhotoBitmap(Bitmap photoBitmap) {
        mPhotoBitmap = photoBitmap;
    }
}
