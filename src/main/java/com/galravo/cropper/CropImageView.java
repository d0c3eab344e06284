/*
 * Stacks an ImageView and a CropOverlayView from one layout and keeps the overlay told where the
 * image is drawn. When the bitmap or the aspect ratio changes, and after every layout,
 * getBitmapRect maps the drawable's intrinsic bounds through the ImageView's image matrix into
 * overlay coordinates and hands them to the overlay. Only the first two of those calls force a new
 * centered frame. getCroppedImage scales the overlay's frame from those view coordinates back to
 * bitmap pixels.
 */
package com.galravo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galravo.microtutor.R;

/**
 * Shows a bitmap (fitted into the view) under a crop frame that the user drags around, and cuts
 * the part inside the frame out of the bitmap.
 */
public class CropImageView extends FrameLayout {

	public ImageView mImageView;
	private CropOverlayView mCropOverlayView;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.crop_image_view, this, true);
		mImageView = (ImageView) findViewById(R.id.ImageView_image);
		mCropOverlayView = (CropOverlayView) findViewById(R.id.CropOverlayView);
	}

	// Shows the bitmap and puts a new frame in the middle of it.
	public void setImageBitmap(Bitmap bitmap) {
		mImageView.setImageBitmap(bitmap);
		// Before the first layout getBitmapRect is empty, so this clears the frame. onLayout then
		// supplies the real rectangle, and because it differs from the empty one a frame is
		// placed.
		mCropOverlayView.setBitmapRect(getBitmapRect(), true);
	}

	// Fixes the frame to aspectRatioX : aspectRatioY and puts a new frame in the middle.
	public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
		mCropOverlayView.setAspectRatio(aspectRatioX, aspectRatioY);
		// The overlay reads the ratio only when it places a frame, so this reset is what makes the
		// new ratio take effect.
		mCropOverlayView.setBitmapRect(getBitmapRect(), true);
	}

	/**
	 * The part of bitmap (the one shown, or one of the same proportions) inside the frame. Before
	 * the view has been laid out there is no frame and the bitmap comes back whole.
	 */
	public Bitmap getCroppedImage(Bitmap bitmap) {
		RectF shown = mCropOverlayView.getBitmapRect();
		RectF frame = mCropOverlayView.getFrameRect();
		if (bitmap == null || shown.isEmpty() || frame.isEmpty()) {
			return bitmap;
		}
		// The shown image maps linearly onto the bitmap's pixels.
		float scaleX = bitmap.getWidth() / shown.width();
		float scaleY = bitmap.getHeight() / shown.height();
		// Rounding can push an edge a pixel past the bitmap, so each side is clamped to 0..width
		// or 0..height, because createBitmap rejects an area outside the source.
		int left = Math.max(0, Math.round((frame.left - shown.left) * scaleX));
		int top = Math.max(0, Math.round((frame.top - shown.top) * scaleY));
		int right = Math.min(bitmap.getWidth(), Math.round((frame.right - shown.left) * scaleX));
		int bottom = Math.min(bitmap.getHeight(), Math.round((frame.bottom - shown.top) * scaleY));
		// A frame that shrinks to less than a pixel after scaling leaves nothing to cut, so the
		// whole bitmap is returned instead.
		if (right <= left || bottom <= top) {
			return bitmap;
		}
		return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The ImageView has its image matrix now; the frame stays unless the image moved.
		mCropOverlayView.setBitmapRect(getBitmapRect(), false);
	}

	// Where the ImageView draws its drawable, in the overlay's coordinates (empty if not laid out).
	private RectF getBitmapRect() {
		RectF rect = new RectF();
		Drawable drawable = mImageView.getDrawable();
		// The image matrix only has meaning once the ImageView has a size, so an empty rect tells
		// the overlay there is nothing to frame yet.
		if (drawable == null || mImageView.getWidth() == 0 || mImageView.getHeight() == 0) {
			return rect;
		}
		rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mImageView.getImageMatrix().mapRect(rect);
		// The matrix maps into the ImageView's content area, so its position and padding are added
		// and the overlay's position subtracted to get overlay coordinates.
		rect.offset(mImageView.getLeft() + mImageView.getPaddingLeft() - mCropOverlayView.getLeft(),
				mImageView.getTop() + mImageView.getPaddingTop() - mCropOverlayView.getTop());
		return rect;
	}
}
