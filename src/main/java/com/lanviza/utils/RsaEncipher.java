/*
 * Wraps RSA with PKCS#1 v1.5 padding in ECB mode. A Base64 X.509 public key always builds the
 * encrypting cipher, and an optional Base64 PKCS#8 private key builds a decrypting one. Both
 * ciphers are created once in the constructor and reused, so encrypt and decrypt are synchronized
 * to stop concurrent callers from sharing a Cipher mid-operation. The methods ending in 64 convert
 * between raw bytes and single-line Base64 text.
 */
package com.lanviza.utils;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaEncipher {
	private Cipher encryptCipher;
	private Cipher decryptCipher;


	public RsaEncipher(String publicKeyBase64) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
		this(publicKeyBase64, null);
	}

	/**
	 * Key strings are decoded with Base64.DEFAULT, which tolerates line breaks. A malformed key
	 * throws here in the constructor, not on first use.
	 */
	public RsaEncipher(String publicKeyBase64, String privateKeyBase64) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {

		byte[] publicBytes = Base64.decode(publicKeyBase64.getBytes(), Base64.DEFAULT);
		X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicBytes);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey publicKey = keyFactory.generatePublic(pubKeySpec);
		this.encryptCipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
		this.encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);

		if (privateKeyBase64 != null) {
			byte[] privateBytes = Base64.decode(privateKeyBase64.getBytes(), Base64.DEFAULT);
			PKCS8EncodedKeySpec pvtKeySpec = new PKCS8EncodedKeySpec(privateBytes);
			PrivateKey privateKey = keyFactory.generatePrivate(pvtKeySpec);
			this.decryptCipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
			this.decryptCipher.init(Cipher.DECRYPT_MODE, privateKey);
		}
	}

	/**
	 * Throws NoSuchAlgorithmException when the object was built without a private key.
	 */
	public synchronized byte[] decrypt(byte[] cipherText) throws NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
		if (this.decryptCipher == null) {
			throw new NoSuchAlgorithmException("Decryption not supported.");
		}
		return this.decryptCipher.doFinal(cipherText);
	}

	public byte[] decrypt64(String cipherText64) throws NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
		return decrypt(Base64.decode(cipherText64, Base64.NO_WRAP));
	}

	/**
	 * Each call encrypts a single RSA block, so the input is limited to the key size in bytes
	 * minus 11, for example 245 bytes for a 2048-bit key; longer input fails.
	 */
	public synchronized byte[] encrypt(byte[] plain) throws BadPaddingException, IllegalBlockSizeException {
		return this.encryptCipher.doFinal(plain);
	}

	public String encrypt64(byte[] plain) throws BadPaddingException, IllegalBlockSizeException {
		return Base64.encodeToString(encrypt(plain), Base64.NO_WRAP);
	}
}
