package com.drareza.ebdic;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;

/**
 * Text helpers for lookups: accented Latin letters to plain ASCII, and romaji to hiragana.
 */
public class AsciiUtils {

	private static final String KANA_ROWS = "kstnhmrgzdbp";
	private static final String[] KANA = { "かきくけこ", "さしすせそ", "たちつてと", "なにぬねの", "はひふへほ",
			"まみむめも", "らりるれろ", "がぎぐげご", "ざじずぜぞ", "だぢづでど", "ばびぶべぼ", "ぱぴぷぺぽ" };
	private static final Map<String, String> ROMAJI = new HashMap<String, String>();

	static {
		String vowels = "aiueo";
		for (int v = 0; v < 5; v++) {
			ROMAJI.put("" + vowels.charAt(v), "" + "あいうえお".charAt(v));
			for (int r = 0; r < KANA_ROWS.length(); r++)
				ROMAJI.put("" + KANA_ROWS.charAt(r) + vowels.charAt(v), "" + KANA[r].charAt(v));
		}
		// Contracted sounds: kya, kyu, kyo ... from the i-column kana and a small ya/yu/yo.
		for (int r = 0; r < KANA_ROWS.length(); r++) {
			String i = "" + KANA[r].charAt(1);
			ROMAJI.put(KANA_ROWS.charAt(r) + "ya", i + "ゃ");
			ROMAJI.put(KANA_ROWS.charAt(r) + "yu", i + "ゅ");
			ROMAJI.put(KANA_ROWS.charAt(r) + "yo", i + "ょ");
		}
		String[] extra = { "ya", "や", "yu", "ゆ", "yo", "よ", "wa", "わ", "wo", "を", "shi", "し", "chi", "ち",
				"tsu", "つ", "fu", "ふ", "ji", "じ", "sha", "しゃ", "shu", "しゅ", "sho", "しょ", "cha", "ちゃ",
				"chu", "ちゅ", "cho", "ちょ", "ja", "じゃ", "ju", "じゅ", "jo", "じょ", "n'", "ん", "-", "ー" };
		for (int k = 0; k < extra.length; k += 2)
			ROMAJI.put(extra[k], extra[k + 1]);
	}

	/**
	 * Romaji (Hepburn) to hiragana, e.g. "kyouto" gives "きょうと" and "kitte" gives "きって". Text that
	 * is not romaji is kept as it is.
	 */
	public static String convertHiragana(String s) {
		if (s == null)
			return null;
		char[] lower = s.toCharArray();
		for (int k = 0; k < lower.length; k++)
			lower[k] = Character.toLowerCase(lower[k]);
		String in = new String(lower);
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < in.length()) {
			char c = in.charAt(i);
			// A doubled consonant other than n is a small tsu.
			if (i + 1 < in.length() && c == in.charAt(i + 1) && c != 'n' && KANA_ROWS.indexOf(c) >= 0
					|| i + 2 < in.length() && c == 't' && in.charAt(i + 1) == 'c' && in.charAt(i + 2) == 'h') {
				out.append('っ');
				i++;
				continue;
			}
			String kana = null;
			int len = 3;
			while (len > 0) {
				if (i + len <= in.length() && (kana = ROMAJI.get(in.substring(i, i + len))) != null)
					break;
				len--;
			}
			if (kana != null) {
				out.append(kana);
				i += len;
			} else {
				// A lone n before a consonant or at the end is the syllabic n.
				out.append(c == 'n' ? 'ん' : s.charAt(i));
				i++;
			}
		}
		return out.toString();
	}

	/**
	 * Accented Latin letters to their plain ASCII letters, e.g. "café" gives "cafe"; other text is
	 * kept, so Japanese is left untouched.
	 */
	public static String convertNonAscii(String s) {
		if (s == null)
			return null;
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0xC0 || c > 0x24F) {
				out.append(c);
				continue;
			}
			int special = "ßæÆøØœŒłŁđĐ".indexOf(c);
			if (special >= 0) {
				out.append(new String[] { "ss", "ae", "AE", "o", "O", "oe", "OE", "l", "L", "d", "D" }[special]);
				continue;
			}
			char base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0);
			out.append(base < 0x80 ? base : c);
		}
		return out.toString();
	}
}
