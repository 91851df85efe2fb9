// Stand-in for the device's AsyncQueryHandler: the work and its answer come on a later turn of the main
// looper, as on a phone, where Robolectric would answer inside the start call itself.
package stubs;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAsyncQueryHandler;

@Implements(AsyncQueryHandler.class)
public class DeviceQueries extends ShadowAsyncQueryHandler {
	private final Handler mMain = new Handler(Looper.getMainLooper());

	@Implementation
	@Override
	protected void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection, String[] selectionArgs,
			String orderBy) {
		mMain.post(() -> DeviceQueries.super.startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy));
	}

	@Implementation
	@Override
	protected void startInsert(int token, Object cookie, Uri uri, ContentValues values) {
		mMain.post(() -> DeviceQueries.super.startInsert(token, cookie, uri, values));
	}

	@Implementation
	@Override
	protected void startUpdate(int token, Object cookie, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		mMain.post(() -> DeviceQueries.super.startUpdate(token, cookie, uri, values, selection, selectionArgs));
	}

	@Implementation
	@Override
	protected void startDelete(int token, Object cookie, Uri uri, String selection, String[] selectionArgs) {
		mMain.post(() -> DeviceQueries.super.startDelete(token, cookie, uri, selection, selectionArgs));
	}
}
