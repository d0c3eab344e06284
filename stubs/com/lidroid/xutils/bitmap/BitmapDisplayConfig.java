/*
 * Stand-in for part of the xUtils image loader (not served by any registry here): how one image is
 * shown - loading and failure drawables, bitmap config and the size limit for decoding.
 */
package com.lidroid.xutils.bitmap;

import android.graphics.Bitmap;

public class BitmapDisplayConfig {

	/**
	 * xUtils takes Drawables for the loading and failure images, but this stub keeps drawable
	 * resource ids.
	 */
	private int loadingImage;
	private int loadFailedImage;
	private Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
	private BitmapCommonUtils.Size bitmapMaxSize;

	public BitmapDisplayConfig() {
	}

	public BitmapDisplayConfig(BitmapDisplayConfig other) {
		loadingImage = other.loadingImage;
		loadFailedImage = other.loadFailedImage;
		bitmapConfig = other.bitmapConfig;
		bitmapMaxSize = other.bitmapMaxSize;
	}

	/** Drawable resource shown while loading; 0 for none. */
	public int getLoadingImage() {
		return loadingImage;
	}

	public void setLoadingImage(int resId) {
		loadingImage = resId;
	}

	/** Drawable resource shown when loading fails; 0 for none. */
	public int getLoadFailedImage() {
		return loadFailedImage;
	}

	public void setLoadFailedImage(int resId) {
		loadFailedImage = resId;
	}

	public Bitmap.Config getBitmapConfig() {
		return bitmapConfig;
	}

	public void setBitmapConfig(Bitmap.Config config) {
		bitmapConfig = config;
	}

	public BitmapCommonUtils.Size getBitmapMaxSize() {
		return bitmapMaxSize;
	}

	public void setBitmapMaxSize(BitmapCommonUtils.Size size) {
		bitmapMaxSize = size;
	}
}
