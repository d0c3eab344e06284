/*
 * Robolectric tests cover MainActivity's three tabs and asking a question by photo in
 * TakePictureActivity. assertTab checks the current tab in four ways: the TabHost tag, the static
 * MainActivity.mTabFlag, each label's text color, and each label's top drawable, using parallel
 * arrays indexed by tab position. In the photo test, the intent QuestionActivity starts is used to
 * build TakePictureActivity. The shadow camera and surface are then driven by hand, the cropped
 * picture is uploaded, and result 2 is handed back so the answers tab and list show the new
 * question. The import test serves a gallery picture through the nested Gallery provider,
 * registered under the "media" authority.
 */
package com.galravo.microtutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galravo.cropper.CropImageView;
import com.galravo.entity.Question;
import com.galravo.entity.Student;
import com.galravo.httprequest.HttpRequest;
import com.galravo.microtutor.lib.PullToRefreshListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tutorserver.TutorServer;

/** Main tabs and ask by photo. */
@RunWith(RobolectricTestRunner.class)
public class AskTest {

	/**
	 * LABELS, FOCUS, NORMAL and TAGS are parallel arrays: index 0 is the question tab, 1 the
	 * answers tab and 2 the my tab.
	 */
	private static final int[] LABELS = { R.id.activity_main_tab_questionTxt, R.id.activity_main_tab_answerTxt,
			R.id.activity_main_tab_myTxt };
	private static final int[] FOCUS = { R.drawable.main_bottom_tab_home_focus, R.drawable.main_bottom_tab_answer_focus,
			R.drawable.main_bottom_tab_category_focus };
	private static final int[] NORMAL = { R.drawable.main_bottom_tab_home_normal,
			R.drawable.main_bottom_tab_answer_normal, R.drawable.main_bottom_tab_category_normal };
	private static final String[] TAGS = { MainActivity.TAB_QUESTION, MainActivity.TAB_ANSWER, MainActivity.TAB_MY };

	/**
	 * Set by each test that calls assertTab before the first check.
	 */
	private MainActivity main;

	@Test
	public void labelsAndSearchHandlerSwitchTabs() {
		main = Robolectric.setupActivity(MainActivity.class);
		assertTab(0);
		// Visiting 1, 2 and then 0 makes every switch leave a different tab than it lands on.
		for (int i : new int[] { 1, 2, 0 }) {
			main.findViewById(LABELS[i]).performClick();
			assertTab(i);
		}
		// The message is handled on the main looper, so the idle below must run before the tab
		// changes to answers.
		main.searchHandler.sendEmptyMessage(7);
		shadowOf(Looper.getMainLooper()).idle();
		assertTab(1);
	}

	@Test
	public void photoIsCroppedUploadedAndOpensAnswers() {
		Student me = Screens.login();
		main = Robolectric.setupActivity(MainActivity.class);
		// The tab's own activity is built from its TabSpec intent and parented to main.
		QuestionActivity question = tab(MainActivity.TAB_QUESTION, QuestionActivity.class);
		question.findViewById(R.id.question_buyballRelativeLayout).performClick();
		Intent buy = Screens.nextStarted();
		// The buy area opens BuyBallActivity and tags the start with the screen it came from.
		assertEquals(BuyBallActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals("questionactivity", buy.getStringExtra("fromactivity"));
		assertEquals(View.GONE, question.findViewById(R.id.question_roundImageView).getVisibility());

		question.findViewById(R.id.question_takepicktureImageView).performClick();
		Intent ask = Screens.nextStarted();
		// TakePictureActivity is built from the intent QuestionActivity started, so the request
		// can be answered later with the same intent.
		TakePictureActivity take = Robolectric.buildActivity(TakePictureActivity.class, ask).setup().get();
		SurfaceView preview = take.findViewById(R.id.takepicture_surfaceView);
		// Robolectric never creates the surface, so the holder's callbacks are called by hand to
		// start the camera preview.
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(preview.getHolder());
		}
		assertTrue(shadowOf(take.camera).isPreviewing());
		// A successful autofocus swaps the focus marker to its commit image.
		shadowOf(take.camera).invokeAutoFocusCallback(true, take.camera);
		ImageView focus = take.findViewById(R.id.takepicture_autofacusImageView);
		assertEquals(R.drawable.autofacus_commit, shadowOf(focus.getDrawable()).getCreatedFromResId());
		shoot(take);
		// Cancel brings the preview back and hides the crop view, so a second shot is taken before
		// confirming.
		take.findViewById(R.id.takepicture_cancleImageView).performClick();
		assertEquals(View.VISIBLE, preview.getVisibility());
		assertEquals(View.GONE, take.findViewById(R.id.takepicture_cropimageview).getVisibility());
		shoot(take);

		take.findViewById(R.id.takepicture_sureImageView).performClick();
		Screens.until(take::isFinishing);
		// Confirming finishes with result code 2 once the upload is done. The server then holds
		// exactly one question, whose id MyApplication.question also carries.
		assertEquals(2, shadowOf(take).getResultCode());
		List<Question> stored = TutorServer.start().questionsOf(me.getId());
		assertEquals(1, stored.size());
		assertEquals(stored.get(0).getId(), MyApplication.question.getId());
		assertTrue(MyApplication.isTakePhoto);

		// QuestionActivity receives result 2 for its request and switches the host to the answers
		// tab.
		shadowOf(question).receiveResult(ask, 2, shadowOf(take).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertTab(1);
		AnswerActivity answers = Robolectric.buildActivity(AnswerActivity.class).setup().get();
		ListView list = ((PullToRefreshListView) answers.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
		// The test waits for the loading dialog to close and for rows to exist. The list and the
		// cache then hold the one uploaded question.
		Screens.until(() -> !ShadowDialog.getLatestDialog().isShowing() && list.getChildCount() > 0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(stored.get(0).getId(), MyApplication.totalquestionLists.get(0).getId());
		assertEquals(1, Screens.cached(null));
	}

	@Test
	public void importedPictureRefusedOfflineUnknownOrLoggedOut() throws Exception {
		Student me = Screens.login();
		TakePictureActivity take = Robolectric.setupActivity(TakePictureActivity.class);
		// A real 400x300 JPEG in the cache directory, served by the Gallery provider below.
		File jpeg = new File(take.getCacheDir(), "page.jpg");
		ImageIO.write(new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg",
				jpeg);
		// With a path set, the provider's cursor returns the file path in the DATA column.
		Gallery.path = jpeg.getPath();
		// The provider is registered under the authority that
		// MediaStore.Images.Media.EXTERNAL_CONTENT_URI uses, so queries on the picked row reach
		// it.
		Robolectric.setupContentProvider(Gallery.class, "media");
		take.findViewById(R.id.takepicture_importimageImageView).performClick();
		Intent pick = shadowOf(take).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// The pick result points at row 1 under the media URI, and the picture opens in the crop
		// view.
		shadowOf(take).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(pick.getData(), "1")));
		assertEquals(View.VISIBLE, take.findViewById(R.id.takepicture_cropimageview).getVisibility());
		// a picture kept online has no file path: it is read through its uri, and is what is sent below
		Gallery.path = null;
		Gallery.file = jpeg;
		shadowOf(take).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(pick.getData(), "1")));
		CropImageView crop = take.findViewById(R.id.takepicture_cropimageview);
		// The 400 px wide file shows in the crop view 200 px wide.
		assertEquals(200, ((BitmapDrawable) crop.mImageView.getDrawable()).getBitmap().getWidth());
		View sure = take.findViewById(R.id.takepicture_sureImageView);

		ConnectivityManager cm = (ConnectivityManager) take.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// Offline, confirming only shows the no-network toast. The previous network is then put
		// back for the cases below.
		shadowOf(cm).setActiveNetworkInfo(null);
		sure.performClick();
		assertEquals("网络不给力！", ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(online);

		MyApplication.mStudent = new Student();
		// An id the server does not know gets the server's user-not-found reply as a toast.
		MyApplication.mStudent.setId("nobody");
		sure.performClick();
		Screens.until(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));

		MyApplication.mStudent = me;
		// With the student restored but the session ended, the upload brings up the relogin
		// dialog. Confirming it opens LoginActivity and finishes this screen.
		HttpRequest.teaLogout();
		sure.performClick();
		View[] relogin = new View[1];
		Screens.until(() -> (relogin[0] = ShadowDialog.getLatestDialog().findViewById(R.id.warnrelogin_dialog_sureTxt)) != null);
		relogin[0].performClick();
		assertEquals(LoginActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
		assertTrue(take.isFinishing());
		// Logging out clears stored login data but keeps the guide flag. No question was stored
		// for the student.
		assertEquals("true", MyApplication.mSharedPreferences.getString("guridflag", null));
		assertFalse(MyApplication.mSharedPreferences.contains("isLogin"));
		assertTrue(TutorServer.start().questionsOf(me.getId()).isEmpty());
	}

	@Test
	public void backReturnsResultOne() {
		TakePictureActivity take = Robolectric.setupActivity(TakePictureActivity.class);
		// The back button and the system back key both finish with result code 1.
		take.findViewById(R.id.takepicture_backImageView).performClick();
		assertTrue(take.isFinishing());
		assertEquals(1, shadowOf(take).getResultCode());
		take = Robolectric.setupActivity(TakePictureActivity.class);
		take.onBackPressed();
		assertTrue(take.isFinishing());
		assertEquals(1, shadowOf(take).getResultCode());
	}

	private void assertTab(int sel) {
		// The TabHost tag and the static flag must agree on the selected tab.
		assertEquals(TAGS[sel], main.getTabHost().getCurrentTabTag());
		assertEquals(TAGS[sel], MainActivity.mTabFlag);
		for (int i = 0; i < 3; i++) {
			TextView label = main.findViewById(LABELS[i]);
			// Only the selected label is blue and uses its focus icon. The others are gray with
			// their normal icon, checked on the top compound drawable.
			assertEquals(main.getResources().getColor(i == sel ? R.color.blue : R.color.gray),
					label.getCurrentTextColor());
			assertEquals((i == sel ? FOCUS : NORMAL)[i], shadowOf(label.getCompoundDrawables()[1]).getCreatedFromResId());
		}
	}

	/** The tab's activity built from the tab's own intent, hosted by main (build-notes item 5). */
	private <T extends Activity> T tab(String tag, Class<T> cls) {
		// The tab content is taken as an intent from the shadow TabSpec. Its target class is
		// checked before the activity is built.
		Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T child = Robolectric.buildActivity(cls, intent).setup().get();
		// Setting the parent makes getParent() return main in the child activity, as it would
		// inside the tab host.
		shadowOf(child).setParent(main);
		return child;
	}

	private static void shoot(TakePictureActivity take) {
		// After the shutter, the crop view and confirm button show and the preview is hidden.
		take.findViewById(R.id.takepicture_takephotoImageView).performClick();
		assertEquals(View.VISIBLE, take.findViewById(R.id.takepicture_cropimageview).getVisibility());
		assertEquals(View.VISIBLE, take.findViewById(R.id.takepicture_sureImageView).getVisibility());
		assertEquals(View.GONE, take.findViewById(R.id.takepicture_surfaceView).getVisibility());
	}

	/** The gallery's MediaStore: one picture row whose DATA column names a file (or none), and its bytes. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static, because Robolectric creates the provider instance. Tests set these fields before
		 * querying it.
		 */
		static String path;
		static File file;

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Serves the bytes of file read-only. This is the path taken when the picture row has
			// no file path.
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String sel, String[] args, String order) {
			// Returns one row whatever is asked, with path as its value. A null path is the case
			// of a picture with no file.
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Every uri is reported as a JPEG.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String sel, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String sel, String[] args) {
			return 0;
		}
	}
}
