/*
 * Keeps two rectangles in view coordinates: where the image is drawn, which CropImageView
 * supplies, and the crop frame inside it. setBitmapRect places a centered frame at 80% of the
 * largest box of the fixed ratio, or of the whole image. onDraw shades the image outside the
 * frame, and onTouchEvent moves the frame by each finger step, clamped to the image.
 * setAspectRatio must come before setBitmapRect for the ratio to shape the frame.
 */
package com.galravo.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the crop frame over the image of a CropImageView, shades what lies outside it, and moves
 * the frame when the user drags inside it, always within the shown image.
 */
public class CropOverlayView extends View {

	// Share of the image the first frame covers, so that it can be moved at once.
	private static final float INITIAL_FRAME_SCALE = 0.8f;

	/**
	 * Both rectangles are only changed here; the getters hand out copies, so callers cannot move
	 * the frame.
	 */
	private final RectF mBitmapRect = new RectF();
	private final RectF mFrame = new RectF();
	/**
	 * Once setAspectRatio sets this, nothing in this class clears it.
	 */
	private boolean mFixAspectRatio = false;
	private int mAspectRatioX;
	private int mAspectRatioY;
	/**
	 * True from an ACTION_DOWN inside the frame until the matching UP or CANCEL; it gates moves
	 * and the guidelines.
	 */
	private boolean mMoving = false;
	/**
	 * Last finger position, so each move shifts the frame by the step since the previous event,
	 * not since the touch began.
	 */
	private float mLastX;
	private float mLastY;
	private Paint mBorderPaint;
	private Paint mGuidelinePaint;
	private Paint mShadePaint;

	public CropOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(2 * density);
		mBorderPaint.setColor(Color.WHITE);
		mGuidelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mGuidelinePaint.setStyle(Paint.Style.STROKE);
		mGuidelinePaint.setStrokeWidth(density);
		mGuidelinePaint.setColor(0xAAFFFFFF);
		mShadePaint = new Paint();
		mShadePaint.setColor(0x99000000);
	}

	void setAspectRatio(int aspectRatioX, int aspectRatioY) {
		mAspectRatioX = aspectRatioX;
		mAspectRatioY = aspectRatioY;
		mFixAspectRatio = true;
	}

	// Sets where the image is shown; a new frame is placed when reset is asked or the place changed.
	void setBitmapRect(RectF bitmapRect, boolean reset) {
		// Without reset, an unchanged rectangle keeps the user's frame, because onLayout calls
		// this on every layout pass.
		if (!reset && bitmapRect.equals(mBitmapRect)) {
			return;
		}
		mBitmapRect.set(bitmapRect);
		// Emptied first so that an empty image rect leaves no frame, which onDraw and
		// getCroppedImage treat as nothing to draw or cut.
		mFrame.setEmpty();
		if (!mBitmapRect.isEmpty()) {
			float width = mBitmapRect.width();
			float height = mBitmapRect.height();
			if (mFixAspectRatio) {
				// Example: 4:3 on an image 800x400 gives 2 > 1.33, so width becomes 400 * 1.33 ≈
				// 533, and at 80% the frame is about 427x320.
				float ratio = (float) mAspectRatioX / mAspectRatioY;
				if (width / height > ratio) {
					width = height * ratio;
				} else {
					height = width / ratio;
				}
			}
			width *= INITIAL_FRAME_SCALE;
			height *= INITIAL_FRAME_SCALE;
			float cx = mBitmapRect.centerX();
			float cy = mBitmapRect.centerY();
			mFrame.set(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2);
		}
		invalidate();
	}

	RectF getBitmapRect() {
		return new RectF(mBitmapRect);
	}

	RectF getFrameRect() {
		return new RectF(mFrame);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mFrame.isEmpty()) {
			return;
		}
		RectF b = mBitmapRect;
		RectF f = mFrame;
		// Full-width bands above and below the frame, then the pieces left and right of it, so no
		// area is shaded twice.
		canvas.drawRect(b.left, b.top, b.right, f.top, mShadePaint);
		canvas.drawRect(b.left, f.bottom, b.right, b.bottom, mShadePaint);
		canvas.drawRect(b.left, f.top, f.left, f.bottom, mShadePaint);
		canvas.drawRect(f.right, f.top, b.right, f.bottom, mShadePaint);
		// Guidelines in thirds while the frame is being moved.
		if (mMoving) {
			float thirdWidth = f.width() / 3;
			float thirdHeight = f.height() / 3;
			for (int i = 1; i <= 2; i++) {
				canvas.drawLine(f.left + thirdWidth * i, f.top, f.left + thirdWidth * i, f.bottom, mGuidelinePaint);
				canvas.drawLine(f.left, f.top + thirdHeight * i, f.right, f.top + thirdHeight * i, mGuidelinePaint);
			}
		}
		canvas.drawRect(f, mBorderPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Returning false on ACTION_DOWN lets the touch go to other views, and this view then
			// gets no more events of that gesture.
			if (!mFrame.contains(x, y)) {
				return false;
			}
			mMoving = true;
			mLastX = x;
			mLastY = y;
			if (getParent() != null) {
				// Keeps a scrolling parent from taking over the gesture while the frame is
				// dragged.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mMoving) {
				return false;
			}
			// The frame follows the finger but never leaves the image.
			float dx = Math.max(mBitmapRect.left - mFrame.left, Math.min(x - mLastX, mBitmapRect.right - mFrame.right));
			float dy = Math.max(mBitmapRect.top - mFrame.top, Math.min(y - mLastY, mBitmapRect.bottom - mFrame.bottom));
			mFrame.offset(dx, dy);
			mLastX = x;
			mLastY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mMoving) {
				return false;
			}
			mMoving = false;
			invalidate();
			return true;
		}
		return false;
	}
}
