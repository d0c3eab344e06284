/*
 * Enumerates five fixed options, each of which returns its own number as a string from value().
 */
package com.galravo.entity;

public enum PreferentialType {
	x6("6"),
	x12("12"),
	x30("30"),
	x60("60"),
	x108("108");

	private final String value;

	private PreferentialType(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}
