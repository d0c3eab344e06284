/*
 * Stand-in for part of the xUtils image loader (not served by any registry here): screen size
 * helper used to cap decoded bitmaps.
 */
package com.lidroid.xutils.bitmap;

import android.content.Context;
import android.util.DisplayMetrics;

public class BitmapCommonUtils {

	private BitmapCommonUtils() {
	}

	/**
	 * Width and height in pixels, e.g. a bitmap size limit.
	 */
	public static class Size {
		private final int width;
		private final int height;

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		/**
		 * Each side divided by the factor: 1080x1920 scaled down by 3 is 360x640.
		 */
		public Size scaleDown(int factor) {
			return new Size(width / factor, height / factor);
		}
	}

	public static Size getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Size(metrics.widthPixels, metrics.heightPixels);
	}
}
