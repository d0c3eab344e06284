/*
 * Runs a camera screen where the user photographs or imports a picture, crops it, and uploads the
 * crop to a server as a question. The surface callback opens the camera once the preview surface
 * exists and releases it when the surface goes away. initCamera picks a preview size through
 * getOptimalPreviewSize and starts autofocus. A shot or a gallery pick swaps the capture controls
 * for the crop view and its confirm and cancel buttons, while cancel swaps them back and reopens
 * the camera. Confirm checks the network, then SendDataAsy uploads off the UI thread and either
 * finishes with result 2, shows a toast, or opens a re-login dialog that clears stored data and
 * returns to login.
 */
package com.galravo.microtutor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.ImageFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.galravo.cropper.CropImageView;
import com.galravo.entity.AjaxResponse;
import com.galravo.entity.JsonMapper;
import com.galravo.entity.Question;
import com.galravo.httprequest.HttpRequest;
import com.galravo.utils.DBHelper;
import com.galravo.utils.Utils;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.Executors;

public class TakePictureActivity extends Activity {
	/**
	 * Passed as both sides to setAspectRatio, so the crop ratio is 10:10, that is 1:1.
	 */
	private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private CropImageView mCropImageView;
	Camera camera;
	/**
	 * Public and static, so reachable without a reference; init overwrites it with the most
	 * recently created instance.
	 */
	public static TakePictureActivity instance;
	private Animation mAnimation;
	private ProgressDialog mProgressDialog;
	private int mScreenWidth;
	private int mScreenHeight;
	private ImageView mAutoFacusImageView; // 聚焦图标
	private AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
	private ImageView mTakePictureImageView; // 拍照图标
	private ImageView mImportImageView; // 导入图片图标
	public static TextView textview; // 显示说明文字
	private RelativeLayout mBottomRelativeLayout;
	private ImageView mSureImageView; // 裁剪图片确定图标
	private ImageView mCancleImageView; // 取消图标
	private ImageView mBackImageView;
	private RelativeLayout mRelativeLayout;
	private ImageView imageview3;
	private LinearLayout mWarnLinearLayout;
	private boolean bIfPreview = false;

	Camera.Parameters parameters;

	/**
	 * Kept in a field so the dialog's own confirm handler can dismiss it and then null it.
	 */
	private Dialog mReLoginDialog = null;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.takepicture);
		// Counts creations of this screen in the application's lifetime. initview shows the
		// warning overlay only when the count is 1, so this increment has to come before init.
		MyApplication.instance.takephotocount++;
		init();
		setListener();
		// Registers with the application's activity list; onDestroy removes it again through
		// moveActivity.
		if (MyApplication.instance != null) {
			MyApplication.instance.addActivity(TakePictureActivity.this);
		}
	}

	public void init() {
		instance = this;
		// Shrinks the focus icon from full to half size around its centre over 900 ms. With
		// fillAfter false it snaps back to full size at the end, so the same object can be
		// replayed on every focus.
		mAnimation = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mAnimation.setDuration(900);
		mAnimation.setFillAfter(false);
		// Screen size must be known before the camera opens, since initCamera matches preview
		// sizes against it; showDialog also sizes its window from it.
		getScreenWidthAndHeight();
		initview();
	}

	public void getScreenWidthAndHeight() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		mScreenWidth = metric.widthPixels;
		mScreenHeight = metric.heightPixels;
	}

	public void initview() {
		mBottomRelativeLayout = (RelativeLayout) findViewById(R.id.takepicktrue_dagouanddachalinearlayout);
		textview = (TextView) findViewById(R.id.takepicture_textview);
		// The hint text uses a font bundled in the app's assets folder.
		Typeface typeFace = Typeface.createFromAsset(getAssets(),
				"fonts/xindixiaowanzi.ttf");
		textview.setTypeface(typeFace);
		imageview3 = (ImageView) findViewById(R.id.takepicture_imageview3);
		mRelativeLayout = (RelativeLayout) findViewById(R.id.takepicture_relativelayout3);
		mWarnLinearLayout = (LinearLayout) findViewById(R.id.takepicture_warnLinearLayout);
		mSurfaceView = (SurfaceView) findViewById(R.id.takepicture_surfaceView);
		mCropImageView = (CropImageView) findViewById(R.id.takepicture_cropimageview);
		mAutoFacusImageView = (ImageView) findViewById(R.id.takepicture_autofacusImageView);
		mTakePictureImageView = (ImageView) findViewById(R.id.takepicture_takephotoImageView);
		mImportImageView = (ImageView) findViewById(R.id.takepicture_importimageImageView);
		mSureImageView = (ImageView) findViewById(R.id.takepicture_sureImageView);
		mCancleImageView = (ImageView) findViewById(R.id.takepicture_cancleImageView);
		mBackImageView = (ImageView) findViewById(R.id.takepicture_backImageView);
		mSurfaceHolder = mSurfaceView.getHolder();
		// PUSH_BUFFERS is what early Android versions need for a camera preview surface; later
		// versions set it themselves and ignore this call.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceHolder.setKeepScreenOn(true);
		mSurfaceView.setFocusable(true);
		mSurfaceView.setBackgroundColor(40);
		// The camera is not opened here: callback opens it in surfaceCreated, because
		// setPreviewDisplay needs a surface that already exists.
		mSurfaceHolder.addCallback(callback);
		// The first-use warning appears only on the first visit in this process; a tap on it hides
		// it.
		if (MyApplication.instance.takephotocount == 1) {
			mWarnLinearLayout.setVisibility(View.VISIBLE);
		} else {
			mWarnLinearLayout.setVisibility(View.GONE);
		}
		// Turns the shutter button a quarter turn about its centre over one second and keeps the
		// end pose; the listener blocks clicks on it until the turn is over.
		RotateAnimation rotateAnimation = new RotateAnimation(0, 90,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setDuration(1000);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mTakePictureImageView.setClickable(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mTakePictureImageView.setClickable(true);
			}
		});
		mTakePictureImageView.startAnimation(rotateAnimation);
		// Same quarter turn for the layout around the other controls, without click blocking.
		RotateAnimation rotateAnimation2 = new RotateAnimation(0, 90,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation2.setDuration(1000);
		rotateAnimation2.setFillAfter(true);
		mRelativeLayout.startAnimation(rotateAnimation2);
	}

	public void setListener() {
		mBackImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Result 1 marks leaving without an upload; a successful upload finishes with 2.
				// onBackPressed does the same.
				setResult(1);
				TakePictureActivity.this.finish();
			}
		});

		mWarnLinearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mWarnLinearLayout.setVisibility(View.GONE);
			}
		});

		mCancleImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel throws away the crop and restores the capture controls hidden by
				// onPictureTaken or onActivityResult. The camera is closed first so initCamera at
				// the end opens a fresh one after the preview view is visible again.
				closeCamera();
				textview.setVisibility(View.GONE);
				mCropImageView.setVisibility(View.GONE);
				mSurfaceView.setEnabled(true);
				mTakePictureImageView.setEnabled(true);
				mSurfaceView.setVisibility(View.VISIBLE);
				mTakePictureImageView
						.setImageResource(R.drawable.takepicture_takephotobackgroundtwo);
				mTakePictureImageView.setVisibility(View.VISIBLE);
				mRelativeLayout.setVisibility(View.VISIBLE);
				imageview3.setVisibility(View.VISIBLE);
				mBackImageView.setVisibility(View.VISIBLE);
				mImportImageView.setVisibility(View.VISIBLE);
				mSureImageView.setVisibility(View.GONE);
				mBottomRelativeLayout.setVisibility(View.GONE);
				mCancleImageView.setVisibility(View.GONE);
				// If the surface is not ready yet, surfaceCreated later closes and reopens the
				// camera on it.
				initCamera();
			}
		});

		mImportImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 1 picks any image from external media; onActivityResult acts only
				// on request 1 with RESULT_OK.
				Intent mIntent = new Intent(Intent.ACTION_PICK, null);
				mIntent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(mIntent, 1);
			}
		});

		mSureImageView.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// Only the exact string OK from checknetwork starts an upload; anything else shows
				// a toast and nothing is sent.
				String message = Utils.checknetwork(TakePictureActivity.this);
				if ("OK".equals(message)) {
					SendDataAsy senddata = new SendDataAsy();
					// A new cached pool runs the upload off the UI thread, outside the default
					// serial AsyncTask queue; executeOnExecutor needs API 11, hence the NewApi
					// suppression.
					senddata.executeOnExecutor(Executors.newCachedThreadPool());
				} else {
					Toast toast = Toast.makeText(TakePictureActivity.this,"网络不给力！", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER,0, 0);
					toast.show();
				}
			}
		});

		mTakePictureImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Needs an open camera; none could be opened. Flash is set to auto on every shot.
				if (camera == null) {
					return;
				}
				mAutoFacusImageView.setVisibility(View.INVISIBLE);
				Camera.Parameters parameters = camera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				camera.setParameters(parameters);
				// The preview and shutter are disabled so another tap cannot start a second
				// takePicture while one is running; cancel enables them again.
				mSurfaceView.setEnabled(false);
				mTakePictureImageView.setEnabled(false);
				mTakePictureImageView
						.setImageResource(R.drawable.takepicture_takephotobackgroundtwo);
				mTakePictureImageView.setAnimation(null);
				// Only the JPEG callback is given, with null shutter and raw callbacks. initCamera
				// set the picture format to JPEG, so the bytes decode directly with BitmapFactory.
				camera.takePicture(null, null, new PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera camera) {
						// Decoded at full picture size, unlike an imported image, which is sampled
						// down by 2.
						Bitmap b = BitmapFactory.decodeByteArray(data, 0,data.length);
						mCropImageView.setImageBitmap(b);
						mCropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES,DEFAULT_ASPECT_RATIO_VALUES);
						// Switches to crop mode. takePicture has already stopped the preview, and
						// hiding the surface view destroys its surface, which runs
						// surfaceDestroyed and releases the camera.
						mSurfaceView.setVisibility(View.GONE);
						mBackImageView.setVisibility(View.GONE);
						mTakePictureImageView.setVisibility(View.GONE);
						mRelativeLayout.setVisibility(View.GONE);
						imageview3.setVisibility(View.GONE);
						mImportImageView.setVisibility(View.GONE);
						mCropImageView.setVisibility(View.VISIBLE);
						textview.setVisibility(View.VISIBLE);
						mSureImageView.setVisibility(View.VISIBLE);
						mBottomRelativeLayout.setVisibility(View.VISIBLE);
						mCancleImageView.setVisibility(View.VISIBLE);
					}
				});
			}
		});

		mSurfaceView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the preview starts a new focus pass; it does nothing while no camera is
				// open.
				if (camera == null) {
					return;
				}
				mAutoFacusImageView.setVisibility(View.VISIBLE);
				mAutoFacusImageView
						.setImageResource(R.drawable.autofacus_uncommit);
				// The icon shrinks while focusing, and AutoFocusCallback hides it when focusing
				// reports, whatever the outcome.
				mAutoFacusImageView.startAnimation(mAnimation);
				camera.autoFocus(mAutoFocusCallback);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed gallery pick is handled; every result is still passed on to super at
		// the end.
		if (1 == requestCode && Activity.RESULT_OK == resultCode) {
			if (null != data) {
				Uri selectedImage = data.getData();
				// Turns the picked content URI into a file path by reading the MediaStore DATA
				// column of its first row.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				Options options = new BitmapFactory.Options();
				// inSampleSize 2 halves width and height, a quarter of the pixels: a 4000x3000
				// image decodes as 2000x1500.
				options.inSampleSize = 2;
				Bitmap mBitmap = BitmapFactory.decodeFile(picturePath, options);
				// A picture with no local file (kept online) is read through its URI.
				if (picturePath == null) {
					try {
						mBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage),
								null, options);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				// Same crop-mode switch as onPictureTaken, plus the focus icon is hidden, since a
				// focus animation may still be showing.
				mCropImageView.setImageBitmap(mBitmap);
				mCropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES,DEFAULT_ASPECT_RATIO_VALUES);
				mSurfaceView.setVisibility(View.GONE);
				mSurfaceView.setEnabled(false);
				mTakePictureImageView.setEnabled(false);
				mTakePictureImageView.setImageResource(R.drawable.takepicture_takephotobackgroundtwo);
				mTakePictureImageView.setAnimation(null);
				mTakePictureImageView.setVisibility(View.GONE);
				mRelativeLayout.setVisibility(View.GONE);
				imageview3.setVisibility(View.GONE);
				mBackImageView.setVisibility(View.GONE);
				mImportImageView.setVisibility(View.GONE);
				mCropImageView.setVisibility(View.VISIBLE);
				mAutoFacusImageView.setVisibility(View.GONE);
				textview.setVisibility(View.VISIBLE);
				mSureImageView.setVisibility(View.VISIBLE);
				mBottomRelativeLayout.setVisibility(View.VISIBLE);
				mCancleImageView.setVisibility(View.VISIBLE);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both outcomes hide the focus icon. On success the image is first switched to the committed
	 * one, and the next focus pass resets it to the uncommitted image.
	 */
	public final class AutoFocusCallback implements Camera.AutoFocusCallback {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (success) {
				mAutoFacusImageView
						.setImageResource(R.drawable.autofacus_commit);
				mAutoFacusImageView.setVisibility(View.INVISIBLE);
			} else {
				mAutoFacusImageView.setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * Ties the camera to the preview surface: opened when the surface appears, released when it
	 * goes away.
	 */
	SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			closeCamera();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// initCamera catches its own exceptions and closes the camera, so camera stays null if
			// opening failed.
			if (camera == null) {
				try {
					initCamera();
				} catch (Exception e) {
					camera.release();
					camera = null;
					e.printStackTrace();
				}
			} else {
				// Opened by cancel before this surface existed: opened again on it.
				closeCamera();
				initCamera();
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}
	};

	public void closeCamera() {
		// Does nothing but clear the flag when no camera is held, so it can be called more than
		// once. Called from cancel, surface re-creation and destruction, an initCamera failure and
		// onDestroy.
		if (camera != null) {
			camera.stopPreview();
			// The field is nulled after release, since camera == null is the test used throughout
			// for no open camera.
			camera.release();
			camera = null;
		}
		bIfPreview = false;
	}

	/**
	 * Reuses an open camera and opens one only when none is held. Any exception is printed and
	 * the camera released, so camera stays null when preview could not start.
	 */
	public void initCamera() {
		try {
			if (camera == null) {
				// Camera.open with no argument opens the first back-facing camera and returns null
				// if there is none; that null then throws at setPreviewDisplay and lands in the
				// catch below.
				camera = Camera.open();
			}
			camera.setPreviewDisplay(mSurfaceHolder);
			Camera.Parameters params = camera.getParameters();
			params.setPictureFormat(ImageFormat.JPEG);
			// Read before any size is set, so this is the camera's default preview size.
			Size currentSize = params.getPreviewSize();
			List<Size> mSupportedPreviewSizes = camera.getParameters()
					.getSupportedPreviewSizes();
			Size mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes,
					mScreenWidth, mScreenHeight);
			// The current size is kept only when it is smaller in both dimensions than the chosen
			// one. Picture size is set equal to preview size where the camera has that size, so the
			// captured frame matches what was shown.
			if (currentSize.width < mPreviewSize.width
					&& currentSize.height < mPreviewSize.height) {
				// For example, a default of 640x480 against a chosen 1920x1080 is kept; a default
				// of 1920x1080 against a chosen 1280x720 is replaced.
				params.setPreviewSize(currentSize.width, currentSize.height);
				params.setPictureSize(currentSize.width, currentSize.height);
			} else {
				params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
				params.setPictureSize(mPreviewSize.width, mPreviewSize.height);
			}
			// A picture size the camera lacks would make setParameters fail: it keeps its own.
			if (!params.getSupportedPictureSizes().contains(params.getPictureSize())) {
				Size own = camera.getParameters().getPictureSize();
				params.setPictureSize(own.width, own.height);
			}
			// setParameters throws on a value the camera rejects; the catch below then closes the
			// camera.
			camera.setParameters(params);
			camera.startPreview();
			mAutoFacusImageView.setVisibility(View.VISIBLE);
			mAutoFacusImageView.setImageResource(R.drawable.autofacus_uncommit);
			mAutoFacusImageView.startAnimation(mAnimation);
			// Focusing starts by itself each time the preview starts, with the same icon animation
			// as a tap on the preview.
			camera.autoFocus(mAutoFocusCallback);
		} catch (Exception e) {
			e.printStackTrace();
			e.toString();
			closeCamera();
		}
	}

	/**
	 * Among sizes whose width/height ratio lies within 0.1 of w/h, returns the one whose height is
	 * closest to h; with no such size, the closest height overall. The strict comparison keeps the
	 * earlier size on a tie. A null or empty list gives null.
	 */
	private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
		final double ASPECT_TOLERANCE = 0.1;
		// Example: a 1080x1920 screen gives 0.5625, while sizes 1920x1080 and 1280x720 both have
		// ratio about 1.78, so neither passes; the fallback picks the height nearest 1920, that is
		// 1920x1080.
		double targetRatio = (double) w / h;
		if (sizes == null)
			return null;
		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		int targetHeight = h;
		for (Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}
		/** Cannot find the one match the aspect ratio, ignore the requirement */
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}

	/**
	 * doInBackground returns ok, error, or a server-error string when no response could be parsed.
	 * The fields message, isSuccess and question carry the details to onPostExecute.
	 */
	private class SendDataAsy extends AsyncTask<String, Integer, String> {
		String message = "";
		String isSuccess = "";
		Question question = null;

		@Override
		protected void onPreExecute() {
			// The null check avoids stacking a second dialog if one is already showing;
			// onPostExecute dismisses it and nulls it.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(TakePictureActivity.this);
				mProgressDialog.setMessage("正在上传,请稍候...");
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}
		}

		@SuppressLint("SdCardPath")
		@Override
		protected String doInBackground(String... params) {
			// Crops the bitmap currently shown in the crop view and uploads it with the student
			// id; the reply is read as JSON text.
			String result = HttpRequest
					.UploadAnswer(
							"http://api.example:8088/spring-tutor/question/save",
							MyApplication.mStudent.getId(),
							mCropImageView.getCroppedImage(((BitmapDrawable) mCropImageView.mImageView
									.getDrawable()).getBitmap()));
			JsonMapper mapper = JsonMapper.nonDefaultMapper();
			AjaxResponse ajaxResponse = null;
			// An empty result skips parsing and leaves ajaxResponse null, which leads to the
			// server-error return.
			if (!"".equals(result)) {
				ajaxResponse = mapper.fromJson(result, AjaxResponse.class);
			}
			if (null != ajaxResponse) {
				if (ajaxResponse.getSuccess()) {
					question = (Question) ajaxResponse.getData();
					isSuccess = ajaxResponse.getMessage();
					return "ok";
				} else {
					message = ajaxResponse.getMessage();
					// A logout error code replaces the message with the word logout, which
					// onPostExecute reads as the cue to show the re-login dialog instead of a
					// toast.
					if ("logout".equals(ajaxResponse.getError())) {
						message = ajaxResponse.getError();
					}
					return "error";
				}
			} else {
				return "服务器异常";
			}
		}

		@Override
		protected void onPostExecute(String res) {
			if (null != mProgressDialog) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			// Checked in this order: error first, then the server-error string; any other value is
			// taken as ok.
			if (res.contentEquals("error")) {
				if ("logout".equals(message)) {
					TakePictureActivity.this.showDialog();
				} else {
					Toast.makeText(TakePictureActivity.this, message,Toast.LENGTH_SHORT).show();
				}
			} else if ("服务器异常".equals(res)) {// 服务器异常
				Toast.makeText(TakePictureActivity.this,"服务器异常", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(TakePictureActivity.this, isSuccess,Toast.LENGTH_SHORT).show();
				// Hands the created question and a flag to static application fields, then
				// finishes with result 2.
				MyApplication.isTakePhoto = true;
				MyApplication.question = question;
				Intent mIntent = new Intent();
				setResult(2, mIntent);
				TakePictureActivity.this.finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Leaves the application's activity list and releases any camera still held.
		if (MyApplication.instance != null) {
			MyApplication.instance.moveActivity(TakePictureActivity.this);
		}
		closeCamera();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		setResult(1);
		TakePictureActivity.this.finish();
	}

	private void showDialog() {
		// A dialog that cannot be cancelled; its only exit is the confirm text, which logs the
		// user out.
		mReLoginDialog = new Dialog(TakePictureActivity.this,R.style.dialog);
		LayoutInflater inflater = LayoutInflater.from(TakePictureActivity.this);
		View view = inflater.inflate(R.layout.warnrelogin_dialog, null);
		TextView sure = (TextView) view.findViewById(R.id.warnrelogin_dialog_sureTxt);
		sure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// All preferences are cleared first and guridflag is then written back as true; in
				// the other order clear would wipe the flag.
				MyApplication.mSharedPreferences.edit().clear().commit();
				MyApplication.mSharedPreferences.edit().putString("guridflag","true").commit();
				// Finishes the main screen if it is alive, empties the local question table, stops
				// push delivery, then opens login and closes this screen.
				if(MainActivity.instance != null){
					MainActivity.instance.finish();
				}
				delete();
				JPushInterface.stopPush(TakePictureActivity.this);
				if (mReLoginDialog != null) {
					mReLoginDialog.dismiss();
					mReLoginDialog = null;
				}
				Intent intent = new Intent();
				intent.setClass(TakePictureActivity.this, LoginActivity.class);
				startActivity(intent);
				TakePictureActivity.this.finish();
			}
		});
		mReLoginDialog.setContentView(view);
		mReLoginDialog.setCancelable(false);
		mReLoginDialog.show();
		WindowManager.LayoutParams lp = mReLoginDialog.getWindow()
				.getAttributes();
		// Set after show, with integer division truncating: a 1080x1920 screen gives 594x844.
		lp.width = mScreenWidth * 55 / 100; // 宽度
		lp.height = mScreenHeight * 44 / 100; // 高度
		mReLoginDialog.getWindow().setAttributes(lp);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with onPause so the push library is told when this screen is in the foreground.
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	public void delete() {
		// Opens model.db at version 1 and deletes every row of the question table; an SQL failure
		// is only printed, and the database is closed either way.
		DBHelper dbHelper = new DBHelper(TakePictureActivity.this, "model.db",
				null, 1);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "delete from question";
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
