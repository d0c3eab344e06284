/*
 * Stand-in for part of the xUtils image loader (not served by any registry here): where a shown
 * bitmap came from.
 */
package com.lidroid.xutils.bitmap.callback;

/**
 * Unlike xUtils, which also reports DISK_CACHE, this stub has only these two sources.
 */
public enum BitmapLoadFrom {
	MEMORY_CACHE,
	URI
}
