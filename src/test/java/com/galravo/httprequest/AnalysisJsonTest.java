/*
 * Feeds literal JSON to the analysisJson helpers and checks the resulting entities, boolean flags
 * and status map. It also checks how bad input becomes null, false or an empty map.
 */
package com.galravo.httprequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galravo.entity.Question;
import com.galravo.entity.QuestionStatus;
import com.galravo.entity.Student;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The JSON helpers, with dates read by UtilDateDeserializer. */
public class AnalysisJsonTest {

	@Test
	public void parsesStudentAndQuestionsWithDates() {
		Student s = analysisJson.toStudent("{\"id\":\"7\",\"name\":\"小明\",\"username\":\"13800000000\"}");
		assertEquals("7", s.getId());
		assertEquals("小明", s.getName());
		// Malformed input yields null rather than an exception.
		assertNull(analysisJson.toStudent("not json"));

		// createTime comes once as epoch milliseconds and once as a formatted string, and both
		// must parse.
		List<Question> qs = analysisJson.toQuestionList("[{\"id\":\"1\",\"status\":\"finish\",\"createTime\":86400000},"
				+ "{\"id\":\"2\",\"status\":\"sent\",\"createTime\":\"1970-01-03 00:00:00\"}]");
		assertEquals(2, qs.size());
		assertEquals(QuestionStatus.finish, qs.get(0).getStatus());
		assertEquals(86400000L, qs.get(0).getCreateTime().getTime());
		// getDate is the day of the month in the default time zone, so the string date is checked
		// as day 3.
		assertEquals(3, qs.get(1).getCreateTime().getDate());
		assertEquals("2", analysisJson.toQuestion("{\"id\":\"2\",\"createTime\":0}").getId());
	}

	@Test
	public void flagsAndStatusMap() {
		assertTrue(analysisJson.getIsRead("true"));
		assertFalse(analysisJson.logout("yes"));
		assertFalse(analysisJson.score(null));
		// Only keys in the list are looked up. A present key is kept even with a null value, and
		// an absent one is left out.
		Map<String, Object> map = analysisJson.toStatusMap("{\"a\":1,\"b\":null}", Arrays.asList("a", "b", "c"));
		assertEquals(1, map.get("a"));
		assertTrue(map.containsKey("b"));
		assertFalse(map.containsKey("c"));
		assertTrue(analysisJson.toStatusMap("{bad", Arrays.asList("a")).isEmpty());
	}
}
