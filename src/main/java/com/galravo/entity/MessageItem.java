/*
 * Bean that holds one message text in body.
 */
package com.galravo.entity;

public class MessageItem {

	private String body;

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
