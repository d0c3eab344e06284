/*
 * Walks every parser event to the end of the document, keeping the text of any version or url
 * element at any depth. A later element of the same name replaces an earlier one.
 */
package com.galravo.utils;

import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

/**
 * Reads the version file: the text of its version and url elements.
 */
public class ParseXmlService {

	public HashMap<String, String> parseXml(InputStream inStream) throws Exception {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inStream, "UTF-8");
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("version".equals(name) || "url".equals(name)) {
					// nextText reads up to the matching end tag and throws if the element holds
					// child elements.
					hashMap.put(name, parser.nextText().trim());
				}
			}
			eventType = parser.next();
		}
		return hashMap;
	}
}
