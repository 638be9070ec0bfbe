/*
 * Hands out fresh cryptographically strong random bytes from one SecureRandom per instance; a
 * count of zero gives an empty array.
 */
package com.lanviza.utils;

import java.security.SecureRandom;

public class RandomUtils {
	private final SecureRandom random = new SecureRandom();

	public byte[] getBytes(int count) {
		byte[] bytes = new byte[count];
		random.nextBytes(bytes);
		return bytes;
	}
}
