/*
 * Shows the contacts that have a weibo account and lets the user pick which ones to associate,
 * loading them in stages. Creation first reads the cached weibo table on a worker thread. If that
 * table is empty, a second thread gathers every distinct phone number from the contacts provider
 * into comma-separated batches, and an AsyncTask sends each batch to WeiboService, parses the JSON
 * reply and writes the result back through WeiboInfoSaveService. Each stage reports to mHandler,
 * which hides the spinner, clears the static loading flags and then either starts the next stage
 * or sorts and shows mListData. Clicks toggle an entry's associated flag and keep mSelectSet in
 * step, and onClickDone saves the choice and waits for onSaveCompleted.
 */
package com.obtatec.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.database.WeiboDbProvider;
import com.obtatec.weibo.WeiboService;
import com.obtatec.weibowidget.R;
import com.obtatec.weibowidget.WeiboWidgetProviderMulti;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is also the list's click listener, so row taps arrive in onItemClick.
 */
public class WeiboContactsListFragment extends Fragment implements AdapterView.OnItemClickListener {
	private static final String TAG = "WeiboContactsListFragment";
	/**
	 * These three flags are static, so every instance of this fragment shares them. onCreate
	 * starts a load only when all are false, onStart shows the spinner while any is true, and
	 * mHandler and onDestroy reset all three.
	 */
	public static boolean isLoadingWeibo = false;
	public static boolean isLoadingPhones = false;
	public static boolean isLoadingFromDb = false;

	private Context mContext;
	private ContentResolver mResolver;
	private ListView mListView;
	private TextView mEmptyTextView;
	private View mEmptyView;
	private WeiboContactsAdapter mAdapter;

	/**
	 * Rows shown in the list. They are filled either from the cache or from parsed network
	 * replies, then sorted by mSortComp before being handed to the adapter.
	 */
	private ArrayList<WeiboContactsInfo> mListData;
	/**
	 * Each element is one batch: up to MAX_SUPPORT_LOAD_PHONENUMBER distinct digit-only numbers
	 * joined by commas, sent as one network request.
	 */
	private ArrayList<String> mPhoneNumbers;
	private WeiboContactsUtils.ContactNameComparator mSortComp;
	/**
	 * Phone numbers whose entry is marked associated. Its size is what MAX_SELECTED_SUPPORT
	 * limits, and configWeiboContactsListItem reads it to keep earlier choices across a network
	 * reload.
	 */
	private Set<String> mSelectSet;

	/**
	 * At most one loader runs at a time; a new request cancels an unfinished one before starting
	 * its own.
	 */
	private AsyncWeiboInfoSingleLoader mLoadTask;

	/**
	 * Message codes posted to mHandler by the loading stages and the loader task.
	 */
	protected static final int WEIBOINFO_DB_IS_NULL = 1000;
	protected static final int WEIBOINFO_DB_IS_LOADED = 1001;
	protected static final int CONTACTS_DB_IS_NULL = 1002;
	protected static final int GET_WEIBOINFO_FROM_NETWORK = 1003;
	public static final int GET_WEIBOINFO_FROM_NETWORK_ERROR = 1004;
	public static final int GET_WEIBOINFO_FROM_NETWORK_OK = 1005;

	/**
	 * Numbers per network request, and the cap on how many entries can be selected at once.
	 */
	private static final int MAX_SUPPORT_LOAD_PHONENUMBER = 200;
	private static final int MAX_SELECTED_SUPPORT = 25;
	
	private ProgressDialog mProgressDialog;
	/**
	 * Written on the loader's background thread just before it reports failure, and read by
	 * mHandler when GET_WEIBOINFO_FROM_NETWORK_ERROR arrives.
	 */
	private String mErrMsg;
	
	private View mLoadingContainer;
	private TextView mLoadingText;
	private ProgressBar mProgress;

	/**
	 * Bound to the thread that builds the fragment, so worker threads and the AsyncTask post here
	 * to touch views on that thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "handleMessage msg==== " + msg.what);
			// Every message ends a stage, so the spinner is hidden and all flags are cleared
			// before dispatch. A follow-on stage sets its own flag again.
			mLoadingContainer.setVisibility(View.GONE);
			mLoadingText.setVisibility(View.GONE);
			mProgress.setVisibility(View.GONE);
			isLoadingWeibo = false;
			isLoadingPhones = false;
			isLoadingFromDb = false;
			switch (msg.what) {
			case WEIBOINFO_DB_IS_NULL:
				// The cache had nothing, so loading moves on to scanning the contacts.
				getAllPhoneAndWeiboInfo();
				break;
			case WEIBOINFO_DB_IS_LOADED:
				if (mListData.size() == 0) {
					mEmptyTextView.setText(R.string.gn_no_phone_number);
					mEmptyView.setVisibility(View.VISIBLE);
					mListView.setEmptyView(mEmptyView);
				} else {
					Log.d(TAG, "WEIBOINFO_DB_IS_LOADED setListItemData");
					// Sorted before the adapter receives the list, so rows always appear in
					// contact-name order.
					Collections.sort(mListData, mSortComp);
					mListView.setVisibility(View.GONE);
					mAdapter.setListItemData(mListData);
					mListView.setVisibility(View.VISIBLE);
				}
				break;
			case CONTACTS_DB_IS_NULL:
				mEmptyTextView.setText(R.string.gn_no_phone_number);
				mEmptyView.setVisibility(View.VISIBLE);
				mListView.setEmptyView(mEmptyView);
				break;
			case GET_WEIBOINFO_FROM_NETWORK:
				// The contacts scan produced batches, so the network lookup starts.
				getWeiboInfoByPhones();
				break;
			case GET_WEIBOINFO_FROM_NETWORK_OK:
				if (mListData.size() == 0) {
					mEmptyTextView.setText(R.string.gn_no_phone_number);
					mEmptyView.setVisibility(View.VISIBLE);
					mListView.setEmptyView(mEmptyView);
				} else {
					Log.d(TAG, "GET_WEIBOINFO_FROM_NETWORK_OK setListItemData");
					Collections.sort(mListData, mSortComp);
					mListView.setVisibility(View.GONE);
					mAdapter.setListItemData(mListData);
					mListView.setVisibility(View.VISIBLE);
				}
				break;
			case GET_WEIBOINFO_FROM_NETWORK_ERROR:
				Log.v(TAG, "GET_WEIBOINFO_FROM_NETWORK_ERROR " + mErrMsg);
				// Shows the message stored by the failing stage in place of the list.
				mEmptyTextView.setText(mErrMsg);
				mEmptyView.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
			
			// The loading flags just changed, so the options menu is rebuilt.
			if(getActivity() != null){
	            getActivity().invalidateOptionsMenu();
	        }
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The hosting activity serves as the context for resolver queries, resources and toasts.
		mContext = getActivity();
		mResolver = mContext.getContentResolver();
		mListData = new ArrayList<WeiboContactsInfo>();
		mPhoneNumbers = new ArrayList<String>();
		mSortComp = new WeiboContactsUtils.ContactNameComparator();
		mSelectSet = new HashSet<String>();

		// Skips a second cache load while another instance's load is still running.
		if (!isLoadingFromDb && !isLoadingPhones && !isLoadingWeibo) {
			getDataFromDb();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflateAndSetupView(inflater, container, savedInstanceState, R.layout.gn_weibo_contacts_fragment);
	}

	protected View inflateAndSetupView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState,
			int layoutResourceId) {
		// Views are looked up once here and kept in fields, because the handler and the loading
		// stages update them later.
		View listLayout = inflater.inflate(layoutResourceId, container, false);

		mEmptyView = listLayout.findViewById(R.id.empty);
		mEmptyTextView = (TextView) listLayout.findViewById(R.id.weibo_contacts_list_list_empty);
		mListView = (ListView) listLayout.findViewById(R.id.weibo_contacts_list);
		// The adapter and click listener are wired only when the layout contains the list view.
		if (mListView != null) {
			mAdapter = new WeiboContactsAdapter(mContext, mListView);
			mListView.setItemsCanFocus(true);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
		}
		
		mLoadingContainer = listLayout.findViewById(R.id.loading_container);
		mLoadingText = (TextView)listLayout.findViewById(R.id.loading);
        mLoadingText.setVisibility(View.GONE);
        mProgress = (ProgressBar)listLayout.findViewById(R.id.progress_loading);
        mProgress.setVisibility(View.GONE);
        
		return listLayout;
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    
	    // A load started earlier is still running, so its spinner is shown again.
	    if (isLoadingFromDb || isLoadingPhones || isLoadingWeibo) {
	        mLoadingContainer.setVisibility(View.VISIBLE);
            mLoadingText.setText(R.string.gn_weibo_widget_loading);
            mLoadingText.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.VISIBLE);
        }
	}

	private void getDataFromDb() {
	    
		// The adapter is emptied too, so stale rows are not shown while the cache reloads.
		if (mListData == null) {
			mListData = new ArrayList<WeiboContactsInfo>();
		} else if (mListData.size() > 0) {
			mListData.clear();
            if (mAdapter != null) {
                Log.d(TAG, "getDataFromDb setListItemData");
                mAdapter.setListItemData(mListData);
            }
		}
		
		if (mEmptyView != null) {
            mEmptyView.setVisibility(View.INVISIBLE);
        }
		
		// Set before the thread starts, so onStart and isInRefresh see the load as running at
		// once.
		isLoadingFromDb = true;
		if(getActivity() != null){
            getActivity().invalidateOptionsMenu();
        }
		new Thread() {
			@Override
			public void run() {
				
				try {
				    // Waits half a second before querying; an interrupt only shortens the wait.
				    sleep(500);
				} catch (InterruptedException e) {
				}

				Uri uri = WeiboDbProvider.WEIBOINFO_URI;
				String[] projection = { "phone_number", "weibo_id", "weibo_name",
						"profile_image_url", "associated", "status_created_at",
						"status_text" };

				Cursor weiboDbCursor = mResolver.query(uri, projection, null, null, null);

				if (weiboDbCursor == null) {
					Log.e(TAG, "No cursor returned in weiboDbCursor");

					// A null cursor is handled like an empty cache, which leads to the contacts
					// scan.
					mHandler.obtainMessage(WEIBOINFO_DB_IS_NULL).sendToTarget();
					return;
				}

				try {

					if (!weiboDbCursor.moveToFirst() || (weiboDbCursor.getCount() == 0)) {
						Log.e(TAG, "The WeiboInfo DB is Empty");
						weiboDbCursor.close();
						mHandler.obtainMessage(WEIBOINFO_DB_IS_NULL).sendToTarget();
						return;
					}

					while (!weiboDbCursor.isAfterLast()) {

						// Column indices follow the projection order; index 6 is status_text and
						// index 5 is status_created_at.
						String phoneNumber = weiboDbCursor.getString(0);
						String weiboId = weiboDbCursor.getString(1);
						String weiboName = weiboDbCursor.getString(2);
						String weiboPhotoUrl = weiboDbCursor.getString(3);
						int associated = weiboDbCursor.getInt(4);
						String weiboStat = weiboDbCursor.getString(6);
						String weiboStatCreate = weiboDbCursor.getString(5);

						WeiboContactsInfo weiboContactsInfo = new WeiboContactsInfo();
						weiboContactsInfo.setPhoneNumber(phoneNumber);
						weiboContactsInfo.setWeiboId(weiboId);
						weiboContactsInfo.setWeiboName(weiboName);
						weiboContactsInfo.setProfileImageUrl(weiboPhotoUrl);
						weiboContactsInfo.setAssociated(associated);
						weiboContactsInfo.setStatusCreatedAt(weiboStatCreate);
						weiboContactsInfo.setStatusText(weiboStat);

						// Only numbers still found in contacts are listed, enriched with the
						// contact's name, sort key and photo. Missing fields default to empty
						// strings and photo id 0.
						String rawContactId = WeiboContactsUtils.getRawContactIdByNumber(mContext, phoneNumber);
						if (!TextUtils.isEmpty(rawContactId)) {
							WeiboContactsInfo contactInfo = WeiboContactsUtils.getContactInfoRawContactId(mContext, rawContactId);
							String contactName = "";
							String sortKey = "";
							String contactPhoto = "";
							Long photoId = 0L;
							if (contactInfo != null) {
								contactName = contactInfo.getContactName();
								sortKey = contactInfo.getSortkey();
								contactPhoto = contactInfo.getContactPhotoUri();
								photoId = contactInfo.getContactPhotoId();
							}
							// This assumes the raw contact id is numeric, since Long.parseLong
							// throws otherwise.
							weiboContactsInfo.setRawContactId(Long.parseLong(rawContactId));
							weiboContactsInfo.setContactName(contactName);
							weiboContactsInfo.setSortkey(sortKey);
							weiboContactsInfo.setContactPhotoUri(contactPhoto);
							weiboContactsInfo.setContactPhotoId(photoId);
							// Restores the saved association into mSelectSet, so the selection
							// limit counts cached choices.
							configSelectSet(associated, phoneNumber);

							if (mListData != null) {
								mListData.add(weiboContactsInfo);
							}
						} else if (phoneNumber != null) {
							// The contact no longer exists, so drop its cached weibo entry
							String delWhere = "phone_number=?";
							mResolver.delete(WeiboDbProvider.WEIBOINFO_URI, delWhere, new String[] { phoneNumber });
						}

						weiboDbCursor.moveToNext();
					}

					weiboDbCursor.close();

					// Posted only after the whole table is read, so the handler sorts and shows
					// the complete list.
					mHandler.obtainMessage(WEIBOINFO_DB_IS_LOADED).sendToTarget();
				} finally {
				    weiboDbCursor.close();
				}

			}
		}.start();
		
	}

	private void getAllPhoneAndWeiboInfo() {

		if (mListData == null) {
			mListData = new ArrayList<WeiboContactsInfo>();
		} else if (mListData.size() > 0) {
			mListData.clear();
            if (mAdapter != null) {
                Log.d(TAG, "getAllPhoneAndWeiboInfo setListItemData");
                mAdapter.setListItemData(mListData);
            }
		}

		if (mPhoneNumbers == null) {
			mPhoneNumbers = new ArrayList<String>();
		} else if (mPhoneNumbers.size() > 0) {
			mPhoneNumbers.clear();
		}
		
		isLoadingPhones = true;
		if(getActivity() != null){
            getActivity().invalidateOptionsMenu();
        }
		// This touches views directly, so callers must be on the thread that owns them: the
		// handler, the start dialog or refreshWeiboContacts.
		mLoadingContainer.setVisibility(View.VISIBLE);
        mLoadingText.setText(R.string.gn_weibo_widget_loading);
        mLoadingText.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.VISIBLE);

		new Thread() {
			@Override
			public void run() {

				String[] projection = { ContactsContract.CommonDataKinds.Phone.NUMBER };
				// Selects only phone-number data rows from the contacts provider.
				Cursor phonesCursor = mResolver.query(ContactsContract.Data.CONTENT_URI, projection,
						"mimetype='vnd.android.cursor.item/phone_v2'", null, null);

				if (phonesCursor == null) {
					Log.e(TAG, "No cursor returned in phonesCursor");
					mHandler.obtainMessage(CONTACTS_DB_IS_NULL).sendToTarget();
					return;
				}
				try {

					// An empty contacts table ends loading with the no-number message.
					if (!phonesCursor.moveToFirst()) {
						Log.e(TAG, "The Contacts DB is Empty");
						phonesCursor.close();
						mHandler.obtainMessage(CONTACTS_DB_IS_NULL).sendToTarget();
						return;
					}

					Set<String> phoneNumbersSet = new HashSet<String>();
					int phoneCounts = 0;
					StringBuilder phones = new StringBuilder();

					// Collect unique numbers into comma-separated batches of MAX_SUPPORT_LOAD_PHONENUMBER
					while (!phonesCursor.isAfterLast()) {

						String number = phonesCursor.getString(0);
						// Spaces and hyphens are stripped and anything not purely digits is
						// skipped. As a result, "0123-456" and "0123 456" collapse into the single
						// set entry "0123456".
						String tmpNumber = WeiboContactsUtils.trimAllSpaceAndHyphen(number);
						if (!TextUtils.isEmpty(tmpNumber) && TextUtils.isDigitsOnly(tmpNumber)) {

							if (!phoneNumbersSet.contains(tmpNumber)) {

								// Commas go only between numbers, never before the first number of
								// a batch.
								if (!TextUtils.isEmpty(phones.toString())) {
									phones.append(",");
								}
								phoneNumbersSet.add(tmpNumber);
								phones.append(tmpNumber);
								phoneCounts++;
							}
						}

						// Flushes a batch. For 450 distinct numbers this adds batches of 200, 200
						// and 50, and the last one is emitted when the cursor reaches its final
						// row.
						if ((phoneCounts == MAX_SUPPORT_LOAD_PHONENUMBER) || phonesCursor.isLast()) {
							mPhoneNumbers.add(phones.toString());
							Log.i(TAG, phones.toString());
							phoneCounts = 0;
							phones.delete(0, phones.length());
						}
						phonesCursor.moveToNext();
					}

					phonesCursor.close();

					// The handler then runs getWeiboInfoByPhones on its own thread, where the
					// loader task can be started.
					mHandler.obtainMessage(GET_WEIBOINFO_FROM_NETWORK).sendToTarget();

				} finally {
				    phonesCursor.close();
				}

			}
		}.start();
	}

	/**
	 * The full list goes into the intent together with the activity class and the name
	 * "saveCompleted". onClickDone calls this after showing its progress dialog.
	 */
	public void saveWeiboInfoInsertToDb() {
		if (getActivity() != null) {
			Intent saveIntent = WeiboInfoSaveService.createInsertWeiboInfoIntent(mContext, mListData, getActivity().getClass(),
					"saveCompleted");
			getActivity().startService(saveIntent);
		}
	}

	/**
	 * The update variant carries no callback. The loader calls it from its background thread once
	 * every batch has parsed.
	 */
	public void saveWeiboInfoUpdateDb() {
		if (getActivity() != null) {
			Intent saveIntent = WeiboInfoSaveService.createUpdateWeiboInfoIntent(mContext, mListData, null,
					null);
			getActivity().startService(saveIntent);
		}
	}

	/**
	 * Called from mHandler after the contacts scan. An empty batch list means there are no usable
	 * numbers, so loading ends with the no-number message.
	 */
	protected void getWeiboInfoByPhones() {

		if (mPhoneNumbers == null) {
			mPhoneNumbers = new ArrayList<String>();
		}

		if (mPhoneNumbers.size() == 0) {
			mHandler.obtainMessage(CONTACTS_DB_IS_NULL).sendToTarget();
		} else {

			if (mListData == null) {
				mListData = new ArrayList<WeiboContactsInfo>();
			} else if (mListData.size() > 0) {
				mListData.clear();
                if (mAdapter != null) {
                    Log.d(TAG, "getWeiboInfoByPhones setListItemData");
                    mAdapter.setListItemData(mListData);
                }
			}
			
			isLoadingWeibo = true;
			if(getActivity() != null){
            	getActivity().invalidateOptionsMenu();
        	}
			mLoadingContainer.setVisibility(View.VISIBLE);
            mLoadingText.setText(R.string.gn_weibo_widget_loading);
            mLoadingText.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.VISIBLE);

			// A running loader is cancelled so that its results cannot mix into the freshly
			// cleared mListData.
			if (mLoadTask != null && mLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
				mLoadTask.cancel(true);
			}
			mLoadTask = new AsyncWeiboInfoSingleLoader();
			mLoadTask.execute();

		}
	}

	private class AsyncWeiboInfoSingleLoader extends AsyncTask<Void, Void, Void> {

		/**
		 * Read in onPostExecute to choose between the OK and ERROR messages. It stays false if no
		 * iteration sets it.
		 */
		boolean isReturnOk;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			int size = mPhoneNumbers.size();
			for (int i = 0; i < size; i++) {
				// Checked before each batch, so a cancel from onDestroy or from a newer request
				// stops further network calls.
				if (isCancelled()) {
					return null;
				}

				String JSONweiboInfo = WeiboService.getInstance(mContext).getWeiboInfoByPhonesAndCheck(
						mPhoneNumbers.get(i));
				// Each batch gets one retry when the reply is empty or is the service's
				// network-error text.
				if (TextUtils.isEmpty(JSONweiboInfo) || "NetWork Error".equals(JSONweiboInfo)) {
					JSONweiboInfo = WeiboService.getInstance(mContext).getWeiboInfoByPhonesAndCheck(
							mPhoneNumbers.get(i));
				}
				// A reply of exactly two double-quote characters means no user in this batch has a
				// weibo: it counts as success and the next batch follows.
				if ("\"\"".equals(JSONweiboInfo)){
				    isReturnOk = true;
				    continue;
				} else if("NetWork Error".equals(JSONweiboInfo)){
				    isReturnOk = false;
				    mErrMsg = mContext.getResources().getString(R.string.gn_connection_timeout);
				    return null;
				} else if (TextUtils.isEmpty(JSONweiboInfo)) {
					isReturnOk = false;
					mErrMsg = mContext.getResources().getString(R.string.gn_refresh_access_token_inviable);
					return null;
				} else {
				    // Any parse failure stops the remaining batches; the parser has already set
				    // mErrMsg.
				    isReturnOk = parseJSONweiboInfo(JSONweiboInfo);
				    if (!isReturnOk) return null;
				}

			}
			
			// Reached only when every batch parsed or had no users. It persists the merged list
			// and rebuilds mSelectSet from it.
			saveWeiboInfoUpdateDb();
			resetSelectSet();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// A cancelled task posts nothing, so its stale results never reach the UI.
			if (!isCancelled()) {
			    if(!isReturnOk){
	                mHandler.obtainMessage(GET_WEIBOINFO_FROM_NETWORK_ERROR).sendToTarget();
	            } else {
	                mHandler.obtainMessage(GET_WEIBOINFO_FROM_NETWORK_OK).sendToTarget();
	            }
	        }
		}

	}

	/**
	 * Returns true only for a reply without error_code whose data field parses. Items are appended
	 * to mListData, so the replies to several batches accumulate into one list.
	 */
	public boolean parseJSONweiboInfo(String JSONweiboInfo) {
	    boolean result = false;
		try {
			JSONObject mainObject = new JSONObject(JSONweiboInfo);
			
			String errorCode = mainObject.optString("error_code");
			String errorMsg = mainObject.optString("error");
			
			
            // Any non-empty error_code fails the batch. One specific code gets the not-bound-phone
            // message and every other code the generic refresh error.
            if (!TextUtils.isEmpty(errorCode)) {
                if (errorCode.equals("25301")) {
                    mErrMsg = mContext.getResources().getString(R.string.gn_weibo_not_bind_phone);
                } else {
                    mErrMsg = mContext.getResources().getString(R.string.gn_refresh_error);
                }
                Log.d(TAG, "parseJSONweiboInfo  errorCode = " + errorCode);
                Log.d(TAG, "parseJSONweiboInfo  errorMsg = " + errorMsg);
            } else {

                // getString throws when data is absent, and the catch turns that into the generic
                // error. For an array value it returns the array's text, which JSONArray then
                // parses. An empty data string still succeeds with nothing added.
                String jsonDataString = mainObject.getString("data");
                if (!TextUtils.isEmpty(jsonDataString)) {
                    JSONArray jsonDataArray = new JSONArray(jsonDataString);
                    if (jsonDataArray != null) {
                        for (int i = 0; i < jsonDataArray.length(); i++) {
                            JSONObject subObject = jsonDataArray.getJSONObject(i);
                            if (subObject != null) {
                                WeiboContactsInfo item = configWeiboContactsListItem(subObject);
                                if (item != null) {
                                    mListData.add(item);
                                }
                            }
                        }
                    }
                }
                result = true;
            }
		} catch (JSONException e) {
			Log.d(TAG, "loadWeiboInfoByPhoneNumber " + e.getMessage());
			mErrMsg = mContext.getResources().getString(R.string.gn_refresh_error);
			result = false;
		}
        return result;
	}

	/**
	 * Unlike the cache path, every network entry is kept even when no contact matches its number;
	 * contact fields are filled only when one does.
	 */
	private WeiboContactsInfo configWeiboContactsListItem(JSONObject subObject) {

		String infoPhone = subObject.optString("phone");
		String weiboId = subObject.optString("id");
		String weiboName = subObject.optString("name");
		String weiboPhoto = subObject.optString("profile_image_url");
		String weiboDes = subObject.optString("description");
		String weiboText = subObject.optString("status_text");
		String createTime = subObject.optString("status_created_at");

		WeiboContactsInfo weiboContactsInfo = new WeiboContactsInfo();
		weiboContactsInfo.setPhoneNumber(infoPhone);
		weiboContactsInfo.setWeiboId(weiboId);
		weiboContactsInfo.setWeiboName(weiboName);
		weiboContactsInfo.setProfileImageUrl(weiboPhoto);
		weiboContactsInfo.setDescription(weiboDes);
		weiboContactsInfo.setStatusText(weiboText);
		weiboContactsInfo.setStatusCreatedAt(createTime);
		
		// Association comes from mSelectSet, not from the reply, so choices survive a rescan. A
		// number not in the set is recorded as 0.
		if (mSelectSet.contains(infoPhone)) {
            weiboContactsInfo.setAssociated(1);
            configSelectSet(1, infoPhone);
        } else {
            weiboContactsInfo.setAssociated(0);
            configSelectSet(0, infoPhone);
        }

		String rawContactId = WeiboContactsUtils.getRawContactIdByNumber(mContext, infoPhone);
		if (!TextUtils.isEmpty(rawContactId)) {
			WeiboContactsInfo contactInfo = WeiboContactsUtils.getContactInfoRawContactId(mContext, rawContactId);
			String contactName = "";
			String sortKey = "";
			String contactPhoto = "";
			Long photoId = 0L;
			if (contactInfo != null) {
				contactName = contactInfo.getContactName();
				sortKey = contactInfo.getSortkey();
				contactPhoto = contactInfo.getContactPhotoUri();
				photoId = contactInfo.getContactPhotoId();
			}
			weiboContactsInfo.setRawContactId(Long.parseLong(rawContactId));
			weiboContactsInfo.setContactName(contactName);
			weiboContactsInfo.setSortkey(sortKey);
			weiboContactsInfo.setContactPhotoUri(contactPhoto);
			weiboContactsInfo.setContactPhotoId(photoId);
		}

		return weiboContactsInfo;
	}

	WeiboContactsAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Manual rescan that skips the cache and goes straight to the contacts scan. Both the list and
	 * the empty view stay hidden until the handler shows a result.
	 */
	public void refreshWeiboContacts() {
		if (mListData == null) {
			mListData = new ArrayList<WeiboContactsInfo>();
		} else if (mListData.size() > 0) {
			mListData.clear();
            if (mAdapter != null) {
                Log.d(TAG, "refreshWeiboContacts setListItemData");
                mAdapter.setListItemData(mListData);
            }
		}

		if (mAdapter != null) {
			mAdapter.clearData();
		}

		if (mListView != null) {
			mListView.setVisibility(View.INVISIBLE);
		}
		if (mEmptyView != null) {
			mEmptyView.setVisibility(View.INVISIBLE);
		}

		getAllPhoneAndWeiboInfo();
	}

	/**
	 * True while any of the three loading stages is in progress.
	 */
	public boolean isInRefresh() {
		return isLoadingWeibo || isLoadingFromDb || isLoadingPhones;
	}

	/**
	 * Unselecting is always allowed, while selecting is refused with a toast once mSelectSet holds
	 * MAX_SELECTED_SUPPORT numbers. The data item is updated, the adapter is told about that
	 * position, and the row's checkbox is toggled directly through its ViewCache tag.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mListData != null) {
			int size = mListData.size();
			if (position >= 0 && position < size) {
				if (mAdapter != null) {
	                if (mListData.get(position).getAssociated() == 1) {
                        mListData.get(position).setAssociated(0);
                        configSelectSet(0, mListData.get(position).getPhoneNumber());
                    } else {
                        if (mSelectSet.size() >= MAX_SELECTED_SUPPORT) {
                            Toast.makeText(mContext, R.string.gn_max_support_warning, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mListData.get(position).setAssociated(1);
                        configSelectSet(1, mListData.get(position).getPhoneNumber());
                    }
				    Log.d(TAG, "onItemClick setListItemData");
		            mAdapter.updateAdapterItem(mListData, position);
		            
		            ViewCache holder = (ViewCache) view.getTag();
		            holder.selectCheckBox.toggle();
				}
			}
		}
	}

	/**
	 * Dismisses the saving dialog whatever the outcome. Only on success does it show a toast,
	 * refresh the given widget and close the activity, so a failed save leaves the screen open.
	 */
	public void onSaveCompleted(boolean saveSucceeded, int widgetId) {
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        Log.i(TAG, "onSaveCompleted saveSucceeded = " + saveSucceeded);
        Log.i(TAG, "onSaveCompleted widgetId = " + widgetId);
        if (saveSucceeded) {
            Toast.makeText(mContext, R.string.weibo_info_saved, Toast.LENGTH_SHORT).show();
            WeiboWidgetProviderMulti.updateWidgetList(mContext, widgetId);
            if (getActivity() != null) {
                getActivity().finish();
            }
            
        }
    }

	/**
	 * The static flags are reset so that the next instance's onCreate can start a fresh load, and
	 * an unfinished loader is cancelled.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mListData != null && mListData.size() > 0)
			mListData.clear();
		if (mAdapter != null)
			mAdapter.clearData();
		isLoadingFromDb = false;
		isLoadingPhones = false;
		isLoadingWeibo = false;
		if (mLoadTask != null && mLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
			mLoadTask.cancel(true);
		}
	}
	
	/**
	 * The user cannot cancel the dialog; onSaveCompleted dismisses it.
	 */
	public void onClickDone() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(mContext.getResources().getString(R.string.weibo_info_saving));
        mProgressDialog.show();
        saveWeiboInfoInsertToDb();
    }
    
    /**
     * OK starts the contacts scan, while Cancel closes the activity.
     */
    protected void showStartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 6);
        builder.setTitle(R.string.gn_weibo_contacts_title);
        builder.setMessage(R.string.gn_start_scanning);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getAllPhoneAndWeiboInfo();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(getActivity() != null){
                    getActivity().finish();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Empty numbers are ignored. A value of 1 adds the number and 0 removes it, and any other
     * value changes nothing. Adding a number already present or removing an absent one has no
     * effect.
     */
    private void configSelectSet(int associated, String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            if (associated == 1 && !mSelectSet.contains(phoneNumber)) {
                mSelectSet.add(phoneNumber);
            } else if (associated == 0 && mSelectSet.contains(phoneNumber)) {
                mSelectSet.remove(phoneNumber);
            }
        }
    }

    /**
     * Rebuilds the set from scratch, so it holds exactly the associated numbers present in
     * mListData and drops numbers the network did not return.
     */
    private void resetSelectSet() {
        if (mListData != null && mSelectSet != null) {
            mSelectSet.clear();
            int size = mListData.size();
            for (int index = 0; index < size; index++) {
                WeiboContactsInfo info = mListData.get(index);
                if (info.getAssociated() == 1) {
                    mSelectSet.add(info.getPhoneNumber());
                }
            }
        }
    }
}
