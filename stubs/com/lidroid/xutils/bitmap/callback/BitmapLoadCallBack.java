/*
 * Stand-in for part of the xUtils image loader (not served by any registry here): the steps of one
 * display call, all delivered on the main thread.
 */
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

public abstract class BitmapLoadCallBack<T extends ImageView> {

	/** The download starts (not called for a bitmap already in memory). */
	public void onLoadStarted(T container, String uri, BitmapDisplayConfig config) {
	}

	/** Bytes read so far; total is -1 when the server gives no length. */
	public void onLoading(T container, String uri, BitmapDisplayConfig config, long total, long current) {
	}

	public abstract void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
			BitmapLoadFrom from);

	/** failedDrawable is the configured failure image, or null when none is set. */
	public abstract void onLoadFailed(T container, String uri, Drawable failedDrawable);
}
