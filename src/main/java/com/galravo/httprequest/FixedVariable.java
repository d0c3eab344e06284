/*
 * Holds the server addresses as constants: a base for API calls, a photo-upload endpoint and a
 * notification endpoint.
 */
package com.galravo.httprequest;

public class FixedVariable {

	public static final String HTTPREQUEST_URL = "http://tutor-api.example:8088/spring-tutor";
	
	// 拍照上传地址
	public static final String STUUPLOAD_URL = "http://192.168.0.240:90/API/upload.ashx";
	
	//支付宝异步通知地址
	public static final String HTTPREQUEST_URL_zhifubao = "http://tutor-api.example:8088/spring-tutor/alipay/notify";
	
}
