/*
 * Implements Encipher as a pass-through: encrypt hands back the input unchanged, and encrypt64 is
 * plain unwrapped Base64 of it.
 */
package com.lanviza.utils;

import android.util.Base64;

/**
 * Fallback when the public key is invalid: the data stays as it is.
 */
public class NullEncipher implements Encipher {

	@Override
	public byte[] encrypt(byte[] plain) {
		return plain;
	}

	@Override
	public String encrypt64(byte[] plain) {
		return Base64.encodeToString(plain, Base64.NO_WRAP);
	}
}
