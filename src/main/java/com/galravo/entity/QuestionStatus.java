/*
 * Lists four question states, each mapped to a dotted key string that value() returns.
 */
package com.galravo.entity;

/**
 * 问题状态
 */
public enum QuestionStatus {
	sent("question.sent"),
	answer("question.answer"), 
	finish("question.finish"),
	delete("question.delete");
	
	private final String value;

	private QuestionStatus(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}
