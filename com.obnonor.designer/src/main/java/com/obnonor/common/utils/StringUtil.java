package com.obnonor.common.utils;

import java.nio.charset.StandardCharsets;

/**
 * String helpers for labels and file contents.
 */
public class StringUtil {

	public static byte[] changeToUTF8Bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static String capitalizeFirstChar(String s) {
		return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	public static String lowercaseFirstChar(String s) {
		return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}

	/** Capitalizes the first character of every space-separated word. */
	public static String capitalizeAllFirstChar(String s) {
		StringBuilder sb = new StringBuilder(s);
		for (int i = 0; i < sb.length(); i++)
			if (i == 0 || sb.charAt(i - 1) == ' ')
				sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
		return sb.toString();
	}

	/** "XmlDataSource" gives "Xml Data Source". */
	public static String spaceWordsByUpperCase(String s) {
		// A break goes only after a lower-case letter or digit: "xmlData" gives "xml Data",
		// "XMLData" stays unchanged.
		return s.replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ");
	}

	/** "first_name" gives "first name". */
	public static String spaceWordsByUnderline(String s) {
		// trim drops the spaces left by edge underscores: "_id_" gives "id".
		return s.replace('_', ' ').trim();
	}
}
