package com.lanviza.utils;

import android.text.TextUtils;
import android.util.Patterns;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class StringUtils {

	public static String implode(Collection<String> list) {
		return implode(list, Character.valueOf(','));
	}

	public static String implode(String[] list) {
		return implode(Arrays.asList(list));
	}

	public static String implode(String[] list, Character separator) {
		return implode(Arrays.asList(list), separator);
	}

	/**
	 * Null elements are added as "null". A null separator joins the parts with nothing between
	 * them.
	 */
	public static String implode(Collection<String> list, Character separator) {
		boolean first = true;

		StringBuilder sb = new StringBuilder();
		for (String string : list) {
			if (!first && separator != null) {
				sb.append(separator);
			}
			sb.append(string);
			first = false;
		}
		return sb.toString();
	}

	public static String toString(List list) {
		boolean first = true;

		final StringBuilder result = new StringBuilder();
		for (Object object : list) {
			if (!first) {
				result.append(',');
			}
			first = false;
			result.append(object);
		}
		return result.toString();
	}


	/**
	 * Convert byte array to hex string
	 *
	 * @param bytes of the string to convert
	 * @return string of hex formatted bytes
	 */
	public static String toHexString(byte[] bytes) {
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Adding 0x100 forces three hex digits, and dropping the first one keeps the leading
			// zero: 0x0A becomes "10a", which gives "0a".
			hexString.append(Integer.toString((bytes[i] & 0xFF) + 0x100, 16).substring(1));
		}
		return hexString.toString();
	}

	public static String toColonSeparatedHexString(byte[] bytes) {
		String hex = toHexString(bytes);
		// Room for two hex digits plus a colon per byte. The final colon is cut off below; an
		// empty array gives an empty string.
		char[] hexArray = new char[hex.length() + (hex.length() / 2)];
		int hexArrayIndex = 0;
		for (int i=0; i<hex.length(); i+=2) {
			hexArray[hexArrayIndex++] = hex.charAt(i);
			hexArray[hexArrayIndex++] = hex.charAt(i+1);
			hexArray[hexArrayIndex++] = ':';
		}
		return new String(hexArray, 0, Math.max(0, hexArray.length - 1));
	}

	/**
	 * Decode URL
	 *
	 * Converts "\xNN" escapes to percent-encoding first, then URL-decodes the result as UTF-8.
	 * On failure the input is returned unchanged.
	 *
	 * @param url to decode
	 * @return decoded URL part
	 */
	public static String decodeUrl(String url) {
		try {
			// Turns escapes such as "\x2F" into "%2F" so that URLDecoder will decode them.
			url = url.replaceAll("\\\\x([0-9a-fA-F][0-9a-fA-F])", "%$1");
			url = URLDecoder.decode(url, "UTF-8");
		} catch (Exception e) {}
		return url;
	}

	/**
	 * Returns null if encoding fails, for example on null input.
	 */
	public static String urlEncode(String s) {
		String ss = null;
		try {
			ss = URLEncoder.encode(s, "UTF-8");
		} catch (Throwable t) {
		}
		return ss;
	}

	public static boolean isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}
}
