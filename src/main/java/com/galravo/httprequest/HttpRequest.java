/*
 * Every endpoint method builds a body and ends in post, which opens one HttpURLConnection, writes
 * the body at a fixed length and reads the reply as UTF-8 text. Most endpoints go through postJson
 * with a path under HTTPREQUEST_URL; login sends a form body and the image uploads send a
 * multipart one. Every failure is caught and turned into an empty string, so callers cannot tell a
 * network error from a status other than 200. Calls block and share the static session id, which
 * the Set-Cookie of a successful reply updates.
 */
package com.galravo.httprequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import android.graphics.Bitmap;

/**
 * Requests to the tutoring server. Every method returns the reply body, or "" when the request
 * fails (no connection, timeout, any status other than 200).
 */
public class HttpRequest {

	/**
	 * Milliseconds: 10 s to connect and 20 s of silence while reading before the call gives up and
	 * returns an empty string.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;

	// Session cookie from the last login, sent with every later request to any host.
	private static String mSessionId;

	// 学生登录
	public static String stuLogin(String username, String password, String key) {
		try {
			// Each value is URL-encoded so that an & or = in a password cannot split the form into
			// extra fields. A null argument throws, and the method returns "".
			String body = "username=" + URLEncoder.encode(username, "UTF-8")
					+ "&password=" + URLEncoder.encode(password, "UTF-8")
					+ "&key=" + URLEncoder.encode(key, "UTF-8");
			return post(FixedVariable.HTTPREQUEST_URL + "/student/login",
					"application/x-www-form-urlencoded; charset=UTF-8",
					body.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	// 获取验证码
	public static String code(String json) {
		return postJson("/student/code", json);
	}

	// 用户名是否存在
	public static String usernameifexist(String json) {
		return postJson("/student/usernameifexist", json);
	}

	// 注册
	public static String Reg(String json) {
		return postJson("/student/reg", json);
	}

	// 忘记密码
	public static String forgetpassword(String json) {
		return postJson("/student/forgetpassword", json);
	}

	// 修改密码
	public static String updatePsw(String json) {
		return postJson("/student/updatePsw", json);
	}

	// 修改个人信息
	public static String updateInformation(String json) {
		return postJson("/student/updateInformation", json);
	}

	// 退出登录
	public static String teaLogout() {
		// A zero-length body is still posted, with the session cookie if one is held.
		return postJson("/student/logout", "");
	}

	// 上传头像
	public static String UploadHead(String studentId, Bitmap bitmap) {
		return postMultipart(FixedVariable.HTTPREQUEST_URL + "/student/uploadHead", studentId, bitmap);
	}

	// 问题列表
	public static String getQuestionList(String json) {
		return postJson("/question/list", json);
	}

	// 本地缓存与服务器是否有差异
	public static String difference(String json) {
		return postJson("/question/difference", json);
	}

	// 修改问题状态
	public static String updatestatus(String json) {
		return postJson("/question/updatestatus", json);
	}

	// 问题数量
	public static String getQuestionNumber(String json) {
		return postJson("/question/number", json);
	}

	// 扣费
	public static String bucklefee(String json) {
		return postJson("/question/bucklefee", json);
	}

	// 上传题目图片
	public static String UploadAnswer(String url, String studentId, Bitmap bitmap) {
		// Unlike the other methods this takes a full URL, so the caller picks the host, and the
		// session cookie is sent there too.
		return postMultipart(url, studentId, bitmap);
	}

	// 老师列表
	public static String getTeacherList(String json) {
		return postJson("/teacher/list", json);
	}

	// 给老师点赞
	public static String pointchan(String json) {
		return postJson("/teacher/pointchan", json);
	}

	// 意见反馈
	public static String uploadFeedback(String json) {
		return postJson("/feedback/save", json);
	}

	// 系统消息
	public static String getsystemInfo(String json) {
		return postJson("/system/list", json);
	}

	// 删除系统消息
	public static String deletesystemInfo(String json) {
		return postJson("/system/delete", json);
	}

	private static String postJson(String path, String json) {
		try {
			return post(FixedVariable.HTTPREQUEST_URL + path,
					"application/json; charset=UTF-8", json.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static String postMultipart(String url, String studentId, Bitmap bitmap) {
		try {
			// The current time makes the boundary differ from one request to the next; it must not
			// occur inside the JPEG bytes.
			String boundary = "----microtutor" + java.lang.System.currentTimeMillis();
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			// The bitmap is always sent as JPEG at quality 90, whatever its source. A null bitmap
			// throws, and the method returns "".
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Two parts: the studentId field, which is empty when null, and the image as file
			// image.jpg. Each header block ends with a blank line, and the closing boundary ends
			// with --.
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"studentId\"\r\n\r\n"
					+ (studentId == null ? "" : studentId) + "\r\n").getBytes("UTF-8"));
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"image.jpg\"\r\n"
					+ "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			out.write(jpeg.toByteArray());
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			return post(url, "multipart/form-data; boundary=" + boundary, out.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static String post(String address, String contentType, byte[] body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(address).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", contentType);
			conn.setRequestProperty("Accept-Charset", "UTF-8");
			if (mSessionId != null) {
				conn.setRequestProperty("Cookie", "JSESSIONID=" + mSessionId);
			}
			// The whole body is known in advance, so it goes out with a Content-Length instead of
			// being buffered or chunked.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.flush();
			os.close();
			// Any status but 200, even another 2xx, counts as failure, and the reply body is not
			// read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			// Cookies are taken only from replies that passed the status check.
			keepSession(conn);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			// The reply is always decoded as UTF-8, whatever charset the server names.
			return new String(bos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null) {
				// Runs on every path, including the early returns, so the connection is always
				// released.
				conn.disconnect();
			}
		}
	}

	// Keeps the JSESSIONID the server sets (at login).
	private static void keepSession(HttpURLConnection conn) {
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
				continue;
			}
			for (String cookie : header.getValue()) {
				// Only the name=value pair before the first ';' is kept, and attributes such as
				// Path are dropped. A later JSESSIONID in the same reply overwrites an earlier
				// one.
				String pair = cookie.split(";")[0].trim();
				if (pair.startsWith("JSESSIONID=")) {
					mSessionId = pair.substring("JSESSIONID=".length());
				}
			}
		}
	}
}
