/*
 * Builds the app's dialogs without showing them: a network warning, a one-button acknowledgement
 * whose listener the caller supplies, and an indeterminate progress dialog. Callers show and
 * dismiss them.
 */
package com.galravo.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

public class DialogTool {

	/**
	 * Tells that the network cannot be used; the button only closes it.
	 */
	public static Dialog createNetWorkWarningDialog(Context context, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("网络提示");
		builder.setMessage(msg);
		builder.setPositiveButton("确定", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	/**
	 * A warning the user must acknowledge; the button runs the listener.
	 */
	public static Dialog createUnNomalExitWarningDialog(Context context, String title,
			String msg, OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		// Neither the back key nor a touch outside closes it, so the listener's button is the only
		// way out.
		builder.setCancelable(false);
		builder.setPositiveButton("确定", listener);
		return builder.create();
	}

	/**
	 * Reports a finished upload or download; the button runs the listener.
	 */
	public static Dialog createUploadSuccessDialog(Context context, String title,
			String msg, OnClickListener listener) {
		// This is the same dialog as the warning; only the wording passed in differs.
		return createUnNomalExitWarningDialog(context, title, msg, listener);
	}

	/**
	 * A spinning progress dialog with the message; it cannot be cancelled by the user.
	 */
	public static ProgressDialog createProgressDialog(Context context, String msg) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		// Indeterminate means no percentage is shown. With cancelling turned off, the caller must
		// dismiss it.
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		return dialog;
	}
}
