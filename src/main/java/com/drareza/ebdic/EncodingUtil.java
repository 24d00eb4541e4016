package com.drareza.ebdic;

import java.net.URLEncoder;

/**
 * Encoding helpers: URL components for web searches, and plain text to and from the HTML that
 * notes are stored in.
 */
public class EncodingUtil {

	/**
	 * Encodes like JavaScript's encodeURIComponent: UTF-8, spaces as %20, and ! ' ( ) ~ kept.
	 */
	public static String encodeURIComponent(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%21", "!").replace("%27", "'")
					.replace("%28", "(").replace("%29", ")").replace("%7E", "~");
		} catch (Exception e) {
			return s;
		}
	}

	/**
	 * Plain text to HTML: the special characters are escaped and line breaks become &lt;br&gt;.
	 */
	public static String textToHtml(String s) {
		if (s == null)
			return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\r\n", "\n").replace("\n", "<br>");
	}

	/**
	 * The reverse of textToHtml: &lt;br&gt; becomes a line break and the escapes are undone.
	 */
	public static String htmlToText(String s) {
		if (s == null)
			return null;
		return s.replaceAll("(?i)<br\\s*/?>", "\n").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
	}
}
