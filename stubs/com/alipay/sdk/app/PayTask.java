/*
 * Stand-in for the Alipay payment client (the billing service cannot be had here). pay() answers
 * unpaid (resultStatus 6001, as when the user leaves the payment) unless a test's own call to
 * setPaidForTest(true) says the payment goes through. A paid order sends the payment notice that the
 * billing service would send: a form POST to the order's notify_url with the order's fields and
 * trade_status=TRADE_SUCCESS, so the app's server can credit the purchase.
 * Order info has the form key="value"&key="value"... . Call pay() off the main thread.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class PayTask {

	private static final String TAG = "PayTask";
	private static volatile boolean paidForTest = false;

	public PayTask(Activity activity) {
	}

	/** For tests only: whether later pay() calls go through. */
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	/**
	 * Returns resultStatus={9000} when paid (and the notice was accepted), resultStatus={6001} when
	 * not paid, resultStatus={4000} when the order carries no notify_url or the notice failed.
	 */
	public String pay(String orderInfo) {
		if (!paidForTest) {
			return result("6001", "payment not completed", "");
		}
		Map<String, String> order = parse(orderInfo);
		String notifyUrl = order.remove("notify_url");
		if (notifyUrl == null || notifyUrl.length() == 0) {
			return result("4000", "order has no notify_url", "");
		}
		order.put("trade_status", "TRADE_SUCCESS");
		try {
			notifyPaid(notifyUrl, order);
		} catch (IOException e) {
			Log.w(TAG, "payment notice failed", e);
			return result("4000", "payment notice failed", "");
		}
		return result("9000", "", orderInfo + "&success=\"true\"");
	}

	private static String result(String status, String memo, String result) {
		return "resultStatus={" + status + "};memo={" + memo + "};result={" + result + "}";
	}

	private static Map<String, String> parse(String orderInfo) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : orderInfo.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			String value = pair.substring(eq + 1);
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			fields.put(pair.substring(0, eq), value);
		}
		return fields;
	}

	private static void notifyPaid(String notifyUrl, Map<String, String> fields) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(notifyUrl).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
		} finally {
			conn.disconnect();
		}
	}
}
