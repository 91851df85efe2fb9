/*
 * Loads bitmaps off the calling thread, from local files or over HTTP, and returns them through
 * Listener callbacks, checking the ImageCache first. The static entry points trim the url and may
 * rewrite it into a signed resize request. On a cache miss they create a one-shot ImageLoader
 * whose Callable runs on a shared thread pool. When its FutureTask completes, done() posts a
 * message to a static Handler, which calls finish or onCancelled on that handler's thread. Those
 * look up the listeners registered under the url in a shared static map and deliver the bitmap;
 * execute only runs on a PENDING instance and moves it to RUNNING, then FINISHED.
 */
package com.garrobex.mobile.core.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * An asynchronous image loader.
 */
public class ImageLoader {

	/**
	 * Lifecycle of one loader: PENDING until execute, RUNNING once submitted, and FINISHED after
	 * the result is delivered or after the pool rejects the task.
	 */
	public static enum Status { PENDING, RUNNING, FINISHED }

	private static final String TAG = "PLAY:ImageLoader";

	/**
	 * Only thrown exceptions cause a retry; a request that completes but decodes to null still
	 * ends the loop on the first pass.
	 */
	private static final int IMAGE_DOWNLOAD_ATTEMPTS = 3;

	/**
	 * Volatile so that getStatus called from another thread sees the value last written by execute
	 * or finish.
	 */
	private volatile Status mStatus = Status.PENDING;

	// DIMS config
	private static String DIMS_URL = "http://images.example/dims-global/dims4/GLOB/";	
	private static String SECRET_KEY = "YOUR_SECRET_KEY";
	/**
	 * Screen density used to turn dips into pixels; it stays 1 until init reads the display
	 * metrics, so earlier sized loads are not scaled.
	 */
	private static float mScale = 1;

	// Image Caching
	public static void init(Context context){
		// The cache is set up before the density lookup, so the cache is initialized even when no
		// WindowManager is available.
		ImageCache.init(context);

		if(Integer.parseInt(Build.VERSION.SDK)  >= 4) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			if(wm != null) {
				DisplayMetrics dm = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(dm);
				mScale = dm.density;
			}
		}

	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Public Methods
	//////////////////////////////////////////////////////////////////////////////////////////////

	public static ImageLoader loadFromCache(String url, Listener listener) {
		if(StringUtil.isNullOrEmpty(url) || listener == null){
			return null;
		}

		String key = url.trim();

		// check cache
		Bitmap image = ImageCache.get(key);
		// The listener is always called synchronously, with null on a miss and the url as passed,
		// and no loader is ever returned.
		listener.onResult(url, image);		
		return null;
	}

	/**
	 * A width and height of 0 mean no resize, so the url is fetched as is and cached under its
	 * trimmed form.
	 */
	public static ImageLoader load(String url, Listener listener) {
		return load(url, true, 0, 0, listener);
	}

	public static ImageLoader load(String url, boolean cacheIt, Listener listener) {
		return load(url, cacheIt, 0, 0, listener);
	}

	/*
	 * widthDips and heightDips params are measured in device independent pixels and are automatically scaled to the device 
	 */
	public static ImageLoader load(String url, int widthDips, int heightDips, Listener listener) {
		return load(url, true, widthDips, heightDips, listener);
	}

	/*
	 * widthDips and heightDips params are measured in device independent pixels and are automatically scaled to the device 
	 */
	public static ImageLoader load(String url, boolean cacheIt, int widthDips, int heightDips, Listener listener) {
		return loadImageWithSizeHelper(url, cacheIt, widthDips, heightDips, listener, false);
	}

	/**
	 * The sizes are sent on unscaled, so 200x100 here asks for exactly 200 by 100 pixels whatever
	 * the density.
	 */
	public static ImageLoader loadImageWithPixelSize(String url, boolean cacheIt, int widthPixels, int heightPixels, Listener listener){
		return loadImageWithSizeHelper(url, cacheIt, widthPixels, heightPixels, listener, true);
	}

	/*
	 * Width and Height params are scaled by density unless pixels is true
	 */
	private static ImageLoader loadImageWithSizeHelper(String url, boolean cacheIt, int width, int height, Listener listener, boolean pixels){
		if(StringUtil.isNullOrEmpty(url) || listener == null){
			return null;
		}
		// The listener gets back the url string it was given, not the trimmed or resized one.
		final String requestedUrl = url;
		// Stays null on a cache hit, so callers get no loader to cancel when the listener was
		// already answered synchronously.
		ImageLoader worker = null;
		url = url.trim();
		String key = url;
		// One positive dimension is enough to switch to a resize request; the other, if 0, is left
		// out of the built url.
		if (width>0 || height>0) {
			// scale parameters if needed
			if (!pixels) {
				// Adding 0.5 before truncating rounds to the nearest pixel, e.g. 33 dips at
				// density 1.5 gives 49.5 + 0.5 = 50.
				width = (int)(width*mScale+0.5);
				height = (int)(height*mScale+0.5);
			}
			// The cache key holds the size and the original url but not the expiration time, so
			// the same request made later hits the same cache entry although its signed url
			// differs.
			key = "resize/" + width + 'x' + height + "/" + url;
			// Expiry is one hour ahead: 1000*60*60 = 3,600,000 ms added to the current time.
			long expirationTime = System.currentTimeMillis() + 1000*60*60;
			String expirationTimeStr = String.valueOf(expirationTime);
			StringBuilder hashContent = new StringBuilder(expirationTimeStr);
			hashContent.append(SECRET_KEY);
			hashContent.append("resize/").append(width).append('x').append(height).append("/").append(url);
			// The signature is the first seven hex digits of the MD5 of expiration time, secret
			// and resize path, and it is placed before the expiration time in the built url.
			String hash = md5Hex(hashContent.toString()).substring(0, 7);

			StringBuilder constructedUrl = new StringBuilder(DIMS_URL);
			constructedUrl.append(hash).append('/').append(expirationTimeStr).append('/').append("resize").append('/');
			if (width>0)
				constructedUrl.append(width);
			constructedUrl.append('x');
			if (height>0)
				constructedUrl.append(height);
			constructedUrl.append('/').append(url);

			url = constructedUrl.toString();
		}

		final String cacheKey = key;
		// check cache
		Bitmap image = ImageCache.get(cacheKey);
		if(image != null) {
			listener.onResult(requestedUrl, image);
			return worker;
		} else {
			worker = new ImageLoader();
			// The worker caches under its own url only when that url is also the cache key, i.e.
			// for unresized loads. Resized bitmaps are instead stored by the wrapping listener
			// below under the shorter resize key.
			worker.execute(url, cacheIt && cacheKey.equals(url), new Listener() {
				public void onResult(String loadedUrl, Bitmap loaded) {
					// loadedUrl is the worker's url, so for a resized load it differs from
					// cacheKey and the bitmap is stored under the key checked above.
					if(loaded != null && cacheIt && !cacheKey.equals(loadedUrl)) {
						ImageCache.put(cacheKey, loaded);
					}
					listener.onResult(requestedUrl, loaded);
				}
			});
		}

		return worker;
	}

	/**
	 * The url is passed as the key without trimming or the resize prefix, so it matches only
	 * entries stored under that exact string.
	 */
	public static Bitmap clear(String imageUrl) {
		return ImageCache.remove(imageUrl);
	}

	public static void clearCache() {
		ImageCache.clear(true);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Internal behavior
	//////////////////////////////////////////////////////////////////////////////////////////////

	private static final int CORE_POOL_SIZE = 5;
	private static final int MAXIMUM_POOL_SIZE = 128;
	private static final int KEEP_ALIVE_TIME = 10;
	private static final int MAXIMUM_QUEUE_SIZE = 128;
	
	/**
	 * Bounded to 128 tasks; the pool adds threads beyond the core five only when this queue is
	 * full, and rejects work once both the queue and 128 threads are taken.
	 */
	private static final BlockingQueue<Runnable> sWorkQueue =
		new LinkedBlockingQueue<Runnable>(MAXIMUM_QUEUE_SIZE);

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ImagePool Thread #" + mCount.getAndIncrement());
			if (Logger.D) Logger.d(TAG, thread.getName() + "  created");
			return thread;
		}
	};
	/**
	 * Extra threads above the core size stop after 10 idle seconds.
	 */
	private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME,
	        TimeUnit.SECONDS, sWorkQueue, sThreadFactory);

	/**
	 * The no-argument Handler binds to the looper of the thread that first initializes this class,
	 * and results are delivered on that thread.
	 */
	private static final InternalHandler sHandler = new InternalHandler();

	/**
	 * Maps a worker url to every listener waiting on it. Loaders for the same url share one list,
	 * so the first to finish notifies them all and removes the entry. A later loader for that url
	 * then finds nothing to notify.
	 */
	private static HashMap<String, ArrayList<Listener>> mImagesLoading = new HashMap<String, ArrayList<Listener>>();

	private static final int MESSAGE_POST_RESULT = 0x1;
	private static final int MESSAGE_POST_CANCEL = 0x2;

	private static class InternalHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if(msg != null){
				ImageLoaderResult result = (ImageLoaderResult)msg.obj;
				// A result is handled only if it carries its loader and worker, since the url used
				// to find the listeners comes from the worker.
				if(result != null && result.mImageLoader != null && result.mImageLoader.mWorker != null) {
					switch (msg.what) {
					case MESSAGE_POST_RESULT:
						// There is only one result
						result.mImageLoader.finish(result.mImageLoader.mWorker.mUrl, result.mImage);
						break;
					case MESSAGE_POST_CANCEL:
						result.mImageLoader.onCancelled(result.mImageLoader.mWorker.mUrl);
						break;
					}
				}
			}
		}
	}

	/**
	 * Each ImageLoader owns its own worker and future, so one instance performs one download.
	 */
	private final WorkerRunnable mWorker = new WorkerRunnable() {
				public Bitmap call() throws Exception {

					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

					Bitmap image = null;
					if(image == null) {
						// A failed attempt waits 1.5 seconds before the next, including after the
						// last one.
						for(int u = 0; u < IMAGE_DOWNLOAD_ATTEMPTS; u++) {
							InputStream instream = null;
							HttpClient httpclient = null;
							try {	
								if(Logger.D){Logger.d(TAG, "Loading: "+mUrl);}
								// A url not starting with "http" is taken as a local file path and
								// gets a single attempt.
								if(!mUrl.startsWith("http")) {	
									image = BitmapFactory.decodeFile(mUrl);
									if(image != null && mCacheIt){
										ImageCache.put(mUrl, image);
									}
									break;
								} else {

									HttpGet httpRequest = new HttpGet(mUrl);

									httpclient = new DefaultHttpClient();          
									HttpResponse response = httpclient.execute(httpRequest);
									HttpEntity entity = response.getEntity();            
									// Buffering reads the whole response body into memory before
									// decoding, so decodeStream works on a complete copy.
									BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
									instream = bufHttpEntity.getContent();
									image = BitmapFactory.decodeStream(instream);
									if(image != null && mCacheIt){
										ImageCache.put(mUrl, image);
									}
									break;

								}

							} catch (Throwable e){		
								if(Logger.D) {
									Logger.d(ImageLoader.class.getSimpleName(), "download for " + mUrl +" failed (attempt " + u + ") : exception: " + e.getMessage());
									e.printStackTrace();
								}
								try {
									Thread.sleep(1500);
								} catch (InterruptedException e1) {
									// The interrupt flag is restored and retrying stops, so a
									// cancel with interruption ends the loop.
									Thread.currentThread().interrupt();
									break;
								}
							} finally {
								// The stream is closed and the client shut down after every
								// attempt, successful or not, so no connection outlives its pass.
								if(instream != null)
									try {
										instream.close();
									} catch (Exception e) {
									}
								if(httpclient != null)
									httpclient.getConnectionManager().shutdown();
							}
						}
					}
					return image;
				}
			};
	/**
	 * done() runs on the pool thread after call returns, throws or is cancelled, and only hands
	 * the outcome to the handler.
	 */
	private final FutureTask<Bitmap> mFuture = new FutureTask<Bitmap>(mWorker) {
				@Override
				protected void done() {
					Message message;
					Bitmap image = null;
					try {
						// An interruption here leaves image null, and a null result is still
						// posted below.
						image = get();
					} catch (InterruptedException e) {
						Logger.d(TAG, e.toString());
					} catch (ExecutionException e) {
						// A failure inside call is rethrown unchecked on the pool thread, so no
						// message is posted for it.
						throw new RuntimeException("An error occured while retrieving the image", e.getCause());
					}
					catch (CancellationException e) {
						message = sHandler.obtainMessage(MESSAGE_POST_CANCEL, new ImageLoaderResult(ImageLoader.this, null));
						message.sendToTarget();
						return;
					} catch (Throwable t) {
						throw new RuntimeException("An error occured while executing doInBackground()", t);
					}

					message = sHandler.obtainMessage(MESSAGE_POST_RESULT, new ImageLoaderResult(ImageLoader.this, image));
					message.sendToTarget();
				}
			};

	//////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////
	// Image loader Worker and listener
	//////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////
	private static abstract class WorkerRunnable implements Callable<Bitmap> {
		String mUrl;
		boolean mCacheIt = true;
	}

	public interface Listener {
		public void onResult(String url, Bitmap image);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Request loader
	//////////////////////////////////////////////////////////////////////////////////////////////
	public final Status getStatus() {
		return mStatus;
	}

	/**
	 * Precondition: the loader must be PENDING; a second call throws IllegalStateException
	 * whatever the first outcome was.
	 */
	public final ImageLoader execute(final String url, boolean cacheIt, Listener listener) {
		if (mStatus != Status.PENDING) {
			switch (mStatus) {
			case RUNNING:
				throw new IllegalStateException("Cannot execute : the task is already running.");
			case FINISHED:
				throw new IllegalStateException("Cannot execute : the task has already been executed "
						+ "(a task can be executed only once)");
                default: 
                        break; // do nothing, not used
			}
		}

		mStatus = Status.RUNNING;

		// The worker reads these fields on the pool thread, so they are set before the task is
		// submitted below.
		mWorker.mUrl = url;
		mWorker.mCacheIt = cacheIt;

		// Listeners are registered before submission so that a fast result cannot reach
		// fireOnResult before its listener is in the map.
		if(listener != null) {

			ArrayList<Listener> listeners = mImagesLoading.get(url);
			if(listeners == null) {
				listeners = new ArrayList<Listener>();
				mImagesLoading.put(url, listeners);
			}
			listeners.add(listener);
				
		}

		if(mFuture != null) {
			try{
				sExecutor.execute(mFuture);
			} catch (Exception ex) {
				// On rejection by the pool this listener is taken back out, and the url entry is
				// dropped if no other loader is waiting on it.
				if (Logger.D) {Logger.d(TAG, ex.toString());}
				ArrayList<Listener> listeners = mImagesLoading.get(url);
				if(listeners != null && listener != null) {
					listeners.remove(listener);
					if(listeners.isEmpty()) {
						mImagesLoading.remove(url);
					}
				}
				mStatus = Status.FINISHED;
			}
		}

		return this;
	}

	public final boolean isCancelled() {
		return mFuture.isCancelled();
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		return mFuture.cancel(mayInterruptIfRunning);
	}

	private void finish(String url, Bitmap image) {

		// A loader cancelled after its download completed delivers null, which fireOnResult does
		// not pass on to listeners.
		fireOnResult(url, isCancelled()?null:image);

		mStatus = Status.FINISHED;

	}

	private void onCancelled(String url) {
		fireOnResult(url, null);
	}

	private void fireOnResult(String url, Bitmap image) {

		if(Logger.D) {Logger.d(TAG, "fireOnResult: url="+url);}		
		// Lookup is by the worker url, so for resized loads the built url is the key, not the
		// requested one.
		ArrayList<Listener> listeners = mImagesLoading.get(url);
		if(listeners != null) {
			if(Logger.D) {Logger.d(TAG, "fireOnResult: listeners.size()="+listeners.size());}
			while(listeners.size() > 0) {
				Listener listener = listeners.get(0);
				// Listeners are only called with a non-null bitmap; on failure or cancellation
				// they are removed without a callback.
				if(listener != null && image != null){					
					listener.onResult(url, image);
				}
				listeners.remove(0);
			}
			mImagesLoading.remove(url);
		}

	}

	/**
	 * Pairs a loader with its bitmap so that one Message object carries both to the handler.
	 */
	private static class ImageLoaderResult {
		final ImageLoader mImageLoader;
		final Bitmap mImage;

		ImageLoaderResult(ImageLoader imageLoader, Bitmap image) {
			mImageLoader = imageLoader;
			mImage = image;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Get image from SD
	//////////////////////////////////////////////////////////////////////////////////////////////
	public static ImageLoader getLocalAlbumImage(final Context context, final String album_id, final Listener listener){

		// album_id serves as both the cache key and the load url, so without "http" it is read as
		// a local file. The listener is not null-checked on a cache hit.
		ImageLoader worker = null;

		// check cache
		Bitmap image = ImageCache.get(album_id);
		// On a miss the listener is registered directly and cacheIt is true, so the worker itself
		// stores the bitmap under album_id.
		if(image == null) {
			worker = new ImageLoader();
			worker.execute(album_id, true, listener);
		} else {
			listener.onResult(album_id, image);
		}

		return worker;

	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Image scaling
	//////////////////////////////////////////////////////////////////////////////////////////////
	public static Bitmap getScaledBitmap(String imageUrl, Bitmap bitmap, int desiredWidth, int desiredHeight) {

		Bitmap scaled = null;

		// With a null or empty url nothing is scaled and null is returned.
		if (!StringUtil.isNullOrEmpty(imageUrl)){

			StringBuilder sb = new StringBuilder(imageUrl);
			sb.append('_').append(desiredWidth).append('x').append(desiredHeight);

			// The key is the url plus size, e.g. "a.png" at 64 by 32 becomes "a.png_64x32".
			scaled = ImageCache.get(sb.toString());

			if(scaled == null) {			
				scaled = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true);
				// At the same size createScaledBitmap hands back the source itself, which callers may
				// recycle, so a copy is made.
				if (scaled == bitmap) {
					scaled = bitmap.copy(bitmap.getConfig(), false);
				}
				if (scaled!=null){
					ImageCache.put(sb.toString(), scaled);
				}
			} 
		}

		return scaled;
	}

	/**
	 * BigInteger with signum 1 reads the digest as positive, and %032x pads with zeros to 32 hex
	 * digits, which BigInteger alone would drop.
	 */
	private static String md5Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
