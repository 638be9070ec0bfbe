/*
 * Wraps one javax.crypto Cipher set up once in the constructor. Each encrypt call is a complete
 * doFinal over its input, which also resets the cipher for the next call with the same key and IV.
 * encrypt64 returns that output as single-line Base64.
 */
package com.lanviza.utils;

import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a fixed key and IV (32 bytes give AES-256). The server receives both,
 * RSA-wrapped, in meta event 28.
 */
public class AesEncipher implements Encipher {
	private final Cipher cipher;

	/**
	 * @param decryptMode false encrypts; true makes {@link #encrypt} decrypt instead
	 */
	public AesEncipher(byte[] key, byte[] iv, boolean decryptMode) throws GeneralSecurityException {
		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Invalid key or IV lengths make init throw, so a bad key fails at construction rather
		// than on first use.
		cipher.init(decryptMode ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
	}

	/**
	 * A Cipher keeps state between calls, so access to it is synchronized.
	 */
	@Override
	public synchronized byte[] encrypt(byte[] plain) throws GeneralSecurityException {
		return cipher.doFinal(plain);
	}

	@Override
	public String encrypt64(byte[] plain) throws GeneralSecurityException {
		return Base64.encodeToString(encrypt(plain), Base64.NO_WRAP);
	}
}
