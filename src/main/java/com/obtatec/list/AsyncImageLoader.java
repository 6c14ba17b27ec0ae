/*
 * Loads bitmaps off the UI thread and hands them back on the thread that built the loader. Two
 * loadDrawable overloads check a soft-reference cache, keyed by URI string or by photo id, and
 * return a hit at once. On a miss they return null, queue work on a five-thread pool, store the
 * decoded bitmap in the cache and post the callback through the Handler. Decoding from a content
 * URI or an HTTP URL reads the whole stream into memory, measures the image, then decodes with a
 * sample size from calculateInSampleSize so list images stay near 60 by 60. clearData recycles
 * every cached bitmap and empties both caches.
 */
package com.obtatec.list;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.provider.ContactsContract;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

/**
 * Asynchronously Load Picture
 */
public class AsyncImageLoader {
    // SoftReference is for GC to reclaim Bitmap
    private HashMap<String, SoftReference<Bitmap>> mImageCache;
    // SoftReference is for GC to reclaim Bitmap
    private HashMap<Long, SoftReference<Bitmap>> mImageCacheById;

    private Context mContext;
    private ExecutorService executorService;
    /**
     * Bound to the Looper of the thread that ran the constructor, so every imageLoaded callback
     * runs there. The constructor therefore needs a thread with a Looper.
     */
    private final Handler handler;

    // the max size of image show on the list
    private int mReqWidth = 60;
    // the max size of image show on the list
    private int mReqHeight = 60;

    public AsyncImageLoader(Context context) {
        mContext = context;
        mImageCache = new HashMap<String, SoftReference<Bitmap>>();
        mImageCacheById = new HashMap<Long, SoftReference<Bitmap>>();
        // use thread pool to manage the loading threads
        executorService = Executors.newFixedThreadPool(5);
        handler = new Handler();
    }

    public synchronized Bitmap loadDrawable(final String imageUri, final ImageCallback imageCallback) {
        // if cache contains the image, return it
        if (mImageCache.containsKey(imageUri)) {
            // A key can still be present after the collector has cleared its bitmap. That case
            // falls through, and the image is loaded again.
            SoftReference<Bitmap> softReference = mImageCache.get(imageUri);
            Bitmap bitmap = softReference.get();
            if (bitmap != null) {
                return bitmap;
            }
        }
        // if not cache, load image, cache it
        executorService.submit(new Runnable() {
            public void run() {
                try {
                    // Runs on a pool thread. A null result is cached as well, and because its
                    // reference yields null, the next call for the same URI loads again.
                    final Bitmap bitmap = loadImageFromUri(mContext, imageUri, mReqWidth,
                            mReqHeight);
                    synchronized (AsyncImageLoader.this) {
                        mImageCache.put(imageUri, new SoftReference<Bitmap>(bitmap));
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            // call back
                            imageCallback.imageLoaded(bitmap);
                        }
                    });
                } catch (Exception e) {
                    // Because the task is started with submit, this exception is captured in the
                    // returned Future, which is not kept, so the callback never runs for this
                    // image.
                    throw new RuntimeException(e);
                }
            }
        });
        // Null tells the caller the image is on its way: it shows a placeholder and waits for
        // imageLoaded.
        return null;
    }

    /**
     * Get Bitmap From Uri
     * @param context The Context
     * @param imageUri The Uri of Picture
     * @param reqWidth the process width requierd
     * @param reqHeight the process height required
     * @return the bitmap
     */
    public static Bitmap loadImageFromUri(Context context, String imageUri, int reqWidth,
            int reqHeight) {
        Bitmap bitmap = null;
        // A null URI string skips all work and returns null.
        if (imageUri != null) {
            Uri uri = Uri.parse(imageUri);
            try {
                // The content resolver opens the stream for the parsed URI. A missing target
                // throws FileNotFoundException, which is caught below as an IOException.
                InputStream is = context.getContentResolver().openInputStream(uri);
                if (is != null) {
                    byte[] photo = null;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024 * 16];
                    try {
                        // Copies the stream in 16 KB chunks. A read error stops the copy, and
                        // whatever was read so far is still decoded.
                        while (true) {
                            int size = is.read(buffer);
                            if (size == -1) {
                                break;
                            }
                            baos.write(buffer, 0, size);
                        }
                    } catch (IOException e) {
                    }
                    photo = baos.toByteArray();
                    // An empty stream returns null before any decode is tried.
                    if (photo == null || photo.length == 0) {
                        is.close();
                        return null;
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass fills only outWidth and outHeight and allocates no pixels, so
                    // the sample size can be chosen before the real decode.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
                    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                    options.inJustDecodeBounds = false;
                    // The second pass decodes pixels at the reduced size chosen above, or returns
                    // null if the bytes are not an image.
                    bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Get Bitmap from Url
     * @param imageUrl the url of picture
     * @return the bitmap
     */
    public Bitmap loadImageFromUrl(String imageUrl) {
        final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
        final HttpGet getRequest = new HttpGet(imageUrl);

        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200 ends the call with null, before the body is read.
            if (statusCode != HttpStatus.SC_OK) {
                return null;
            }

            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream is = entity.getContent();
                byte[] photo = null;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024 * 16];
                try {
                    while (true) {
                        int size = is.read(buffer);
                        if (size == -1) {
                            break;
                        }
                        baos.write(buffer, 0, size);
                    }
                } catch (IOException e) {
                }
                photo = baos.toByteArray();
                if (photo == null || photo.length == 0) {
                    is.close();
                    return null;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
                // Uses this loader's 60 by 60 target, where the static URI method takes the target
                // as arguments.
                options.inSampleSize = calculateInSampleSize(options, mReqWidth, mReqHeight);
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return bitmap;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            client.close();
        }
        // Reached when the entity is null or when a protocol or I/O error was caught.
        return null;
    }

    /**
     * Calculate the InSampleSize parameter to load image
     * @param options options of the image
     * @param reqWidth the process width requierd
     * @param reqHeight the process height required
     * @return inSampleSize parameter
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image within the target on both sides keeps sample size 1 and is decoded at full
        // size.
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and
            // width
            if (width > height) {
                // For a landscape image the ratio uses the shorter side, height. For example,
                // 400x240 with a 60x60 target gives round(240/60)=4, which decodes to 100x60.
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                // Portrait or square images use width: 120x200 gives round(120/60)=2, which
                // decodes to 60x100. A side under half the target rounds to 0, as with 20x70
                // giving round(20/60)=0, and BitmapFactory treats values below 1 as 1.
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Called on the Handler's thread with the decoded bitmap, which is null when loading failed.
     */
    public interface ImageCallback {
        public void imageLoaded(Bitmap bitmap);
    }

    /**
     * Each live cached bitmap is recycled before the maps are cleared, so a view still showing one
     * must not draw it again.
     */
    public synchronized void clearData() {
        // clear cache
        if (!mImageCache.isEmpty()) {
            Set<Map.Entry<String, SoftReference<Bitmap>>> set = mImageCache.entrySet();
            Iterator<Map.Entry<String, SoftReference<Bitmap>>> itor = set.iterator();
            while (itor.hasNext()) {
                Map.Entry<String, SoftReference<Bitmap>> entry = itor.next();
                SoftReference<Bitmap> softReference = entry.getValue();
                Bitmap bitmap = softReference.get();
                if (bitmap != null) {
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
            mImageCache.clear();
        }
        if (!mImageCacheById.isEmpty()) {
            Set<Map.Entry<Long, SoftReference<Bitmap>>> set = mImageCacheById.entrySet();
            Iterator<Map.Entry<Long, SoftReference<Bitmap>>> itor = set.iterator();
            while (itor.hasNext()) {
                Map.Entry<Long, SoftReference<Bitmap>> entry = itor.next();
                SoftReference<Bitmap> softReference = entry.getValue();
                Bitmap bitmap = softReference.get();
                if (bitmap != null) {
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
            mImageCacheById.clear();
        }
        // Asks the VM to collect now that the caches have dropped their references; this is only a
        // hint.
        System.gc();
    }

    /**
     * Follows the same flow as the URI overload, but uses the id-keyed cache and decodes the
     * stored blob at full size with no sampling.
     */
    public synchronized Bitmap loadDrawable(final Long photoId, final ImageCallback imageCallback) {
        // if cache contains the image, return it
        if (mImageCacheById.containsKey(photoId)) {
            SoftReference<Bitmap> softReference = mImageCacheById.get(photoId);
            Bitmap bitmap = softReference.get();
            if (bitmap != null) {
                return bitmap;
            }
        }
        // if not cache, load image, cache it
        executorService.submit(new Runnable() {
            public void run() {
                try {
                    final Bitmap bitmap = loadImageFromPhotoId(mContext, photoId);
                    synchronized (AsyncImageLoader.this) {
                        mImageCacheById.put(photoId, new SoftReference<Bitmap>(bitmap));
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            // call back
                            imageCallback.imageLoaded(bitmap);
                        }
                    });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return null;
    }

    /**
     * Queries the contacts Data table for the row whose _ID equals photoId and decodes that row's
     * photo blob.
     */
    private Bitmap loadImageFromPhotoId(Context context, Long photoId) {
        Cursor cursor = null;
        String[] COLUMNS = { 
                ContactsContract.Data._ID, 
                ContactsContract.CommonDataKinds.Photo.PHOTO
                };
        StringBuilder selection = new StringBuilder();
        selection.append(ContactsContract.Data._ID);
        // The id is quoted as a text literal, as in _id='42'. SQLite converts it to a number
        // because the column has integer affinity, so it still matches.
        selection.append("=\'");
        selection.append(photoId);
        selection.append("\'");

        Bitmap bitmap = null;
        try {
            cursor = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI, COLUMNS,
                    selection.toString(), null, null);
            // No cursor, no row, or more than one row all return null. moveToNext places the
            // cursor on the first row so the read below has a row.
            if (cursor == null || !cursor.moveToNext()
                    || cursor.getCount() != 1) {
                return bitmap;
            }
            // Index 1 follows the COLUMNS order, so the projection and this index must change
            // together.
            byte[] photoBytes = cursor.getBlob(1);
            bitmap = photoBytes == null ? null : BitmapFactory.decodeByteArray(photoBytes, 0,
                    photoBytes.length);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bitmap;
    }
}
