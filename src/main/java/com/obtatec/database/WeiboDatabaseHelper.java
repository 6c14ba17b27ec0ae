/*
 * Creates and versions the SQLite database that holds one table of weibo contact info, keyed by an
 * autoincrement id and tied to contacts through phone number and raw contact id columns.
 * getInstance hands out one shared helper built with the fixed file name and optimization turned
 * on. onCreate builds the table, and onUpgrade drops and rebuilds it for any older version. When
 * the table was just created with optimization on, onCreate sets a flag that makes the next
 * getWritableDatabase call close and reopen the connection once before returning it.
 */
package com.obtatec.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Weibo Contact DataBase Helper
 */
public class WeiboDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Passed to the framework as the schema version. onUpgrade rebuilds the table for any older
     * version.
     */
    static final int DATABASE_VERSION = 99;

    private static final String DATABASE_NAME = "weiboContacts.db";
    private static final String TAG = "WeiboDatabaseHelper";

    private final boolean mDatabaseOptimizationEnabled;

    /**
     * Created lazily by getInstance. The constructor is public, so a helper built with another
     * name or setting is separate from this shared one.
     */
    private static WeiboDatabaseHelper sSingleton = null;
    private Context mContext;
    /**
     * Set only inside onCreate, and cleared by getWritableDatabase after its one reopen.
     */
    private boolean mReopenDatabase = false;

    public WeiboDatabaseHelper(Context context, String databaseName, boolean optimizationEnabled) {
        super(context, databaseName, null, DATABASE_VERSION);
        mDatabaseOptimizationEnabled = optimizationEnabled;
        mContext = context;
    }

    /**
     * Synchronized so two first callers cannot build two helpers. The context from the first
     * caller is kept for the life of the process, and later contexts are ignored.
     */
    public static synchronized WeiboDatabaseHelper getInstance(Context context) {
        if (sSingleton == null) {
            sSingleton = new WeiboDatabaseHelper(context, DATABASE_NAME, true);
        }
        return sSingleton;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "Bootstrapping database version: " + DATABASE_VERSION);
        db.execSQL("CREATE TABLE " + Tables.GN_WEIBO_INFO + " ("
                + GnWeiboInfoColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + GnWeiboInfoColumns.PHONE_NUMBER + " TEXT , "
                + GnWeiboInfoColumns.FLAG + " INTEGER, "
                + GnWeiboInfoColumns.WEIBO_ID + " TEXT, "
                + GnWeiboInfoColumns.WEIBO_NAME + " TEXT, "
                + GnWeiboInfoColumns.WEIBO_IMAGE_URL + " TEXT, "
                + GnWeiboInfoColumns.DESCRIPTION + " TEXT, "
                + GnWeiboInfoColumns.STATUS_TEXT + " TEXT, "
                + GnWeiboInfoColumns.STATUS_CREATED_AT + " TEXT, "
                + GnWeiboInfoColumns.RAW_CONTACT_ID + " INTEGER, "
                + GnWeiboInfoColumns.ASSOCIATED + " INTEGER"
                + ");"
                );

        // Only records that a reopen is wanted. getWritableDatabase acts on it once the open that
        // triggered onCreate has returned.
        if (mDatabaseOptimizationEnabled) {
            mReopenDatabase = true;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any database older than DATABASE_VERSION loses all rows: the table is dropped and rebuilt
        // by onCreate, which also sets the reopen flag when optimization is on.
        if (oldVersion < DATABASE_VERSION) {
            Log.i(TAG, "Upgrading from version " + oldVersion + " to " + newVersion
                    + ", data will be lost!");
            db.execSQL("DROP TABLE IF EXISTS " + Tables.GN_WEIBO_INFO + ";");
            onCreate(db);
        }
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        if (mReopenDatabase) {
            // The flag is cleared before close. The second open finds the schema version already
            // set, so onCreate does not run again and this reopen happens only once.
            mReopenDatabase = false;
            close();
            db = super.getWritableDatabase();
        }
        return db;
    }

    /**
     * Table names of the weibo database.
     */
    public interface Tables {
        public static final String GN_WEIBO_INFO = "gn_weibo_info";
    }

    /**
     * Column names of gn_weibo_info. The constant WEIBO_IMAGE_URL maps to the column
     * profile_image_url, so code should reach columns through these constants.
     */
    public interface GnWeiboInfoColumns {
        public static final String _ID = "_id";
        public static final String PHONE_NUMBER = "phone_number";
        public static final String FLAG = "flag";
        public static final String WEIBO_ID = "weibo_id";
        public static final String WEIBO_NAME = "weibo_name";
        public static final String WEIBO_IMAGE_URL = "profile_image_url";
        public static final String DESCRIPTION = "description";
        public static final String STATUS_TEXT = "status_text";
        public static final String STATUS_CREATED_AT = "status_created_at";
        public static final String RAW_CONTACT_ID = "raw_contact_id";
        public static final String ASSOCIATED = "associated";
    }
}
