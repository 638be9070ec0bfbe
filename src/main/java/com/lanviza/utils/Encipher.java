/*
 * Declares the encryption step: bytes go in, and cipher bytes or their unwrapped Base64 text come
 * out, with failures thrown as security exceptions.
 */
package com.lanviza.utils;

import java.security.GeneralSecurityException;

/**
 * Encrypts logs and screenshots once the developer has set a public key.
 */
public interface Encipher {
	byte[] encrypt(byte[] plain) throws GeneralSecurityException;

	/**
	 * Base64 (no line wrap) of {@link #encrypt}.
	 */
	String encrypt64(byte[] plain) throws GeneralSecurityException;
}
