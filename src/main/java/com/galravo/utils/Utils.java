/*
 * Static helpers with no shared state: a connectivity check, MD5 hashing of passwords, two bitmap
 * masks, a photo shrinker and date parsing. Each mask draws a shape, then keeps the source only
 * where it covers that shape.
 */
package com.galravo.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

	/**
	 * "OK" when a network is connected, otherwise a message saying so.
	 */
	public static String checknetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A network that exists but is only connecting counts as not connected.
		return info != null && info.isConnected() ? "OK" : "网络未连接,请检查网络设置";
	}

	/**
	 * MD5 of the password as 32 lower-case hex digits: the form that is sent and stored.
	 */
	public static String encryption(String plainText) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(plainText.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking to 0..255 gives each byte exactly two hex digits, so the 16 digest bytes
				// make 32.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is printed and an empty string is returned instead of an exception.
			return "";
		}
	}

	/**
	 * The bitmap with its corners rounded.
	 */
	public static Bitmap GetRoundedCornerBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, width, height);
		RectF rectF = new RectF(rect);
		// The corner radius is a sixth of the shorter side: 600x300 gives 50 px.
		float roundPx = Math.min(width, height) / 6f;
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// SRC_IN keeps the source only where the rounded rectangle was drawn; pixels outside stay
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * The largest centred circle of the bitmap, as a square bitmap.
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int size = Math.min(width, height);
		// This centres the square crop: 400x300 gives size 300, left 50, top 0.
		int left = (width - size) / 2;
		int top = (height - size) / 2;
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect src = new Rect(left, top, left + size, top + size);
		Rect dst = new Rect(0, 0, size, size);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

	/**
	 * Shrinks a photo before upload: scaled down by powers of two to fit 800x480 and JPEG-compressed to about
	 * 100 KB. Returns a new bitmap; the one passed in is left as it is.
	 */
	public static Bitmap comp(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The first encoding, at full quality, only serves to decode the image again with
		// subsampling.
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		BitmapFactory.Options options = new BitmapFactory.Options();
		int longSide = Math.max(image.getWidth(), image.getHeight());
		int shortSide = Math.min(image.getWidth(), image.getHeight());
		int scale = 1;
		// The scale halves until both sides fit. For 3264x2448, at 4 the long side is still 816,
		// above 800, so 8 is used and the image decodes near 408x306.
		while (longSide / scale > 800 || shortSide / scale > 480) {
			scale *= 2;
		}
		options.inSampleSize = scale;
		byte[] data = baos.toByteArray();
		Bitmap scaled = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int quality = 100;
		baos.reset();
		scaled.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// Quality drops in steps of 10 from 100. It stops at 10 even if the JPEG is still over 100
		// KB, and integer division lets sizes just under 101 KB pass.
		while (baos.size() / 1024 > 100 && quality > 10) {
			quality -= 10;
			baos.reset();
			scaled.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		// The intermediate bitmap is freed. The returned one is decoded from the final JPEG bytes,
		// so it carries their compression loss.
		scaled.recycle();
		return BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()));
	}

	/**
	 * Parses text with the pattern; null when it does not match.
	 */
	public static Date strToDate(String pattern, String text) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		try {
			// Null comes back only when parsing fails from the start; DateFormat.parse ignores
			// trailing text after a match.
			return format.parse(text);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}
}
