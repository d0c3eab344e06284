/*
 * Wraps one Jackson ObjectMapper that the private constructor sets up, so instances come only from
 * the factory method. Both conversions catch every error, print its stack trace and return null.
 */
package com.galravo.entity;

import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Jackson mapper for the request and reply bodies.
 */
public class JsonMapper {

	private final ObjectMapper mapper = new ObjectMapper();

	private JsonMapper(Include include) {
		mapper.setSerializationInclusion(include);
		// Unknown fields are skipped instead of failing the whole read, so the server may send
		// more than the beans hold.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/** Leaves out null, empty and default (0, false) values. */
	public static JsonMapper nonDefaultMapper() {
		return new JsonMapper(Include.NON_DEFAULT);
	}

	public String toJson(Object object) {
		try {
			return mapper.writeValueAsString(object);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Null for null, empty or malformed input. */
	public <T> T fromJson(String jsonString, Class<T> clazz) {
		if (jsonString == null || jsonString.isEmpty()) {
			return null;
		}
		try {
			return mapper.readValue(jsonString, clazz);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
