/*
 * Stand-in for the Alipay payment client (the billing service cannot be had here). pay() answers
 * unpaid (resultStatus 6001, as when the user leaves the payment); only a test's own call to
 * setPaidForTest(true) makes it answer paid (9000). It sends nothing anywhere: balls reach a student
 * only through the server operator's own call.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static volatile boolean paidForTest = false;

	public PayTask(Activity activity) {
	}

	/** For tests only: whether later pay() calls answer paid. */
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	public String pay(String orderInfo) {
		String status = paidForTest ? "9000" : "6001";
		return "resultStatus={" + status + "};memo={};result={" + (paidForTest ? orderInfo : "") + "}";
	}
}
