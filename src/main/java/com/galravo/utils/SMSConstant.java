/*
 * Holds the SMS content URI and the columns SMSObserver queries: body is read, and date orders
 * results newest first.
 */
package com.galravo.utils;

import android.net.Uri;

/**
 * The SMS store watched for incoming verification codes.
 */
public class SMSConstant {

	public static final Uri CONTENT_URI = Uri.parse("content://sms");

	// columns read from it
	public static final String BODY = "body";
	public static final String DATE = "date";
}
