package com.sysato.dosingpump.util;

public class AppUtil {

	/**
	 * Compares dotted versions numerically per segment: 1 when v1 is newer, -1 when older, 0
	 * when equal ("1.1.11" is newer than "1.1.9").
	 */
	public static int compareVersion(String v1, String v2) {
		String[] a = v1.split("\\.");
		String[] b = v2.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? parse(a[i]) : 0;
			int y = i < b.length ? parse(b[i]) : 0;
			if (x != y) {
				return x > y ? 1 : -1;
			}
		}
		return 0;
	}

	private static int parse(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Keeps digits, '.' and '-' only, so a temperature such as "-50.5" survives.
	 */
	public static String stringFilter(String str) {
		return str.replaceAll("[^0-9.\\-]", "");
	}
}
