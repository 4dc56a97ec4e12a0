// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.util;

import java.util.ArrayList;

public final class StringUtils {
	private StringUtils() {
	}

	public static int countOccurrences(final String pString, final char pCharacter) {
		int count = 0;
		for (int i = 0; i < pString.length(); i++) {
			if (pString.charAt(i) == pCharacter) {
				count++;
			}
		}
		return count;
	}

	/** Splits at every occurrence of pCharacter; empty parts are kept. */
	public static String[] split(final String pString, final char pCharacter) {
		final ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < pString.length(); i++) {
			if (pString.charAt(i) == pCharacter) {
				parts.add(pString.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(pString.substring(start));
		return parts.toArray(new String[parts.size()]);
	}
}
