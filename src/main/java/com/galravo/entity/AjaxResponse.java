/*
 * A plain bean that the JSON mapper fills from a reply. success and message report the outcome,
 * error marks a lost session, and data, list and modelMap carry the payload.
 */
package com.galravo.entity;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;
import java.util.Map;

/**
 * The server's answer to every request. data and the items of list carry their class name, so
 * that they come back as Student, Question, Teacher or System.
 */
public class AjaxResponse {

	private boolean success;
	private String message;
	/** "logout" when the session is gone. */
	private String error;
	/**
	 * With Id.CLASS the fully qualified class name travels in the JSON, so the server's class
	 * names must match this app's packages.
	 */
	@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
	private Object data;
	@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
	private List<Object> list;
	private Map<String, Object> modelMap;

	public boolean getSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public List<?> getList() {
		return list;
	}

	/**
	 * The unchecked cast changes only the declared type; the elements are neither checked nor
	 * converted.
	 */
	@SuppressWarnings("unchecked")
	public void setList(List<?> list) {
		this.list = (List<Object>) list;
	}

	public Map<String, Object> getModelMap() {
		return modelMap;
	}

	public void setModelMap(Map<String, Object> modelMap) {
		this.modelMap = modelMap;
	}
}
