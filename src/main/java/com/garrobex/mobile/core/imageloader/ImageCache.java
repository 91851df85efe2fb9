package com.garrobex.mobile.core.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * General use class to cache image data, in memory and on the filesystem.
 */
class ImageCache {

    // The quality at which we store the cached image
    private static final int CACHED_IMAGE_QUALITY = 75;

    private static final String TAG = "PLAY:ImageCache";

    private static File mBaseDir;
    /**
     * 1000 * 60 * 60 * 24 * 5 = 432,000,000 ms, which still fits in an int.
     */
    private static final int CACHE_EXPIRATION_MS = 1000 * 60 * 60 * 24 * 5; // 5 days

    /**
     * Soft references let the GC reclaim bitmaps under memory pressure. Cleared entries stay in
     * the map, and get falls back to the file.
     */
    private static HashMap<String, SoftReference<Bitmap>> mMemoryCache = new HashMap<String, SoftReference<Bitmap>>();
    private static final Bitmap.CompressFormat COMPRESSED_IMAGE_FORMAT = Bitmap.CompressFormat.JPEG;
    /**
     * Set when a clear is requested before init has set mBaseDir. init then performs the full
     * clear.
     */
    private static boolean mClearCacheOnInit = false;

    private ImageCache() {
    }

    /**
     * Initialize file caches
     */
    public static void init(final Context context) {
        // Must run before put, get or remove. Until then mBaseDir is null and createCacheDirectory
        // would throw.
        ImageCache.mBaseDir = new File(context.getCacheDir(), "imagecache");
        // Pruning runs on every init, whether or not the directory already existed.
        createCacheDirectory();
        if (mClearCacheOnInit) {
            removeAllCacheFiles(0);
            mClearCacheOnInit = false;
        } else {
            removeAllCacheFiles(CACHE_EXPIRATION_MS);
        }
    }

    /**
     * clear cache in memory and optionally on filesystem
     */
    public static void clear(final boolean clearFiles) {
        mMemoryCache.clear();
        if (clearFiles) {
            // File deletion runs on a background thread, so files may still exist when this
            // returns.
            removeAllCacheFiles(0);
        }
    }

    /**
     * Save the bitmap to the file and memory caches
     * 
     * @param imageUrl string URL used as the cache key
     * @param image The bitmap to store
     * @return Bitmap, the image passed in
     */
    public static Bitmap put(final String imageUrl, final Bitmap image) {
        // A null or empty URL or a null image stores nothing, and the image is returned unchanged.
        if (!StringUtil.isNullOrEmpty(imageUrl) && image != null) {
            final File imageFile = getImageFile(imageUrl);
            try {
                createCacheDirectory();
                imageFile.createNewFile();
                final FileOutputStream ostream = new FileOutputStream(imageFile);
                // JPEG at quality 75 is lossy and drops alpha, so a later file read can differ
                // from the bitmap held in memory.
                image.compress(COMPRESSED_IMAGE_FORMAT, CACHED_IMAGE_QUALITY, ostream);
                ostream.close();
            } catch (IOException e) {
                if (Logger.D) {
                    Logger.d(TAG, "Unable to write file to cache: " + e.getMessage());
                    e.printStackTrace();
                }
            }
            // The memory entry is stored even if writing the file failed.
            mMemoryCache.put(imageUrl, new SoftReference<Bitmap>(image));
        }

        return image;
    }

    /**
     * Get an image based on the URL, from memory first, then from the file cache
     * 
     * @param imageUrl string URL that was used to cause bitmap to be cached
     * @return Bitmap if found in memory or file cache, else null
     */
    public static Bitmap get(final String imageUrl) {
        Bitmap image = null;
        if (!StringUtil.isNullOrEmpty(imageUrl)) {
            SoftReference<Bitmap> imageRef = mMemoryCache.get(imageUrl);
            if (imageRef != null) {
                image = imageRef.get();
            }
            if (image == null) {
                final File imageFile = getImageFile(imageUrl);
                // decodeFile yields null when the file is missing or unreadable, so a full miss
                // returns null.
                image = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                if (image != null) {
                    mMemoryCache.put(imageUrl, new SoftReference<Bitmap>(image));
                }
            }
        }

        return image;
    }

    /**
     * Remove an image from the file and memory caches
     * 
     * @param imageUrl string URL that was used to cause bitmap to be cached
     * @return always null
     */
    public static Bitmap remove(final String imageUrl) {
        Bitmap image = null;
        if (!StringUtil.isNullOrEmpty(imageUrl)) {
            final File imageFile = getImageFile(imageUrl);
            if (imageFile.exists()) {
                try {
                    imageFile.delete();
                } catch (Exception e) {
                    if (Logger.D) {
                        Logger.d(TAG, "Unable to remove the local cached file :"+imageFile.getName());
                    }
                }
            }
            mMemoryCache.remove(imageUrl);
        }
        return image;
    }

    /**
     * Get the filename used for storing a given image Based on a url which can
     * have any extension, the file returned will have our cache extension and
     * be formatted as a hex string of the hashcode of the url
     * 
     * @param imageUrl string URL that was used to cause bitmap to be cached
     * @return File
     */
    private static File getImageFile(final String imageUrl) {
        // get the hexidecimal hash code of URL, append proper extension
        final String fileName = Integer.toHexString(imageUrl.hashCode()) + "." + COMPRESSED_IMAGE_FORMAT.name();
        return new File(mBaseDir, fileName);
    }

    /**
     * Create the cache directory on the filesystem, come back quickly if
     * already exists
     * 
     * @return boolean if created, false if error creating, also false if already
     *         existed
     */
    private static boolean createCacheDirectory() {
        // False both when the directory already existed and when mkdirs failed.
        boolean created = false;
        if (!mBaseDir.exists()) {
            if (!mBaseDir.mkdirs()) {
                Logger.d(TAG, "Unable to create imagecache directory");
            } else {
                created = true;
            }
        }
        return created;
    }

    /**
     * 0 deletes every file, a positive value deletes files older than that many ms, and a negative
     * value deletes none. It always returns true, even when the clear is only deferred to init.
     */
    static boolean removeAllCacheFiles(final long cacheExpirationMS) {
        // delete the files on a separate thread
        if (mBaseDir == null) {
            // clearing cache before base directory set, mark as do in init
            mClearCacheOnInit = true;
        } else {
            final Runnable clearCache = new Runnable() {
                @Override
                public void run() {

                    try {
                        final String[] files = mBaseDir.list();
                        if (files != null) {
                            final long nowMS = System.currentTimeMillis();
                            for (int i = 0; i < files.length; i++) {
                                boolean shouldDelete = false;
                                final File f = new File(mBaseDir, files[i]);
                                if (cacheExpirationMS == 0) {
                                    // delete all
                                    shouldDelete = true;
                                } else if (cacheExpirationMS > 0) {
                                    // delete those that are over a certain age
                                    if (f.lastModified() + cacheExpirationMS < nowMS) {
                                        shouldDelete = true;
                                    }
                                }
                                if (shouldDelete) {
                                    // remove file
                                    if (!f.delete()) {
                                        Logger.d(TAG, f.getPath() + " delete failed.");
                                    }
                                }
                            }
                        }
                    } catch (SecurityException se) {
                        // couldn't list files
                    }
                }
            };
            // Each call starts its own unsynchronized thread. Overlapping clears may try to delete
            // the same files, and those deletes fail and are logged.
            new Thread(clearCache).start();
        }

        return true;
    }
}
