/*
 * Encrypts strings to uppercase hex text with AES, and decrypts that hex text back to strings. The
 * text from key() is hashed with SHA-1 and cut to 16 bytes in deriveKey, which gives an AES-128
 * key. encrypt passes the message bytes through aesEncrypt and then toHex, and decrypt reverses
 * this with hexToBytes and aesDecrypt. Each call derives the key again, so calls share no state.
 */
package com.gardenor.aw1;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

	/**
	 * Builds the key text one char at a time from a fixed array; the trailing 0x00 char stays in
	 * the string, so its encoded byte is part of the SHA-1 input.
	 */
	private static String key() {
		StringBuffer sb = new StringBuffer();
		char[] key = { 'K', 'E', 'Y', '-', 'P', 'L', 'A', 'C', 'E', 'H',
				'O', 'L', 'D', 'E', 'R', 0x00 };
		for (char c : key) {
			sb.append(c);
		}

		return sb.toString();
	}

	public static String encrypt(String message) throws InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		if (message == null)
			return "";

		byte[] keyBytes = null;
		byte[] message_encrypted_bytes = null;

		keyBytes = deriveKey(key().getBytes());
		if (keyBytes == null)
			return "";

		// getBytes() here and new String(...) in decrypt both use the platform default charset, so
		// text only comes back unchanged when both sides use the same charset.
		message_encrypted_bytes = aesEncrypt(keyBytes, message.getBytes());
		return toHex(message_encrypted_bytes);
	}

	// Hex 메소드
	public static String toHex(byte buf[]) {
		if (buf == null)
			return "";
		StringBuffer result = new StringBuffer(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			appendHex(result, buf[i]);
		}
		return result.toString();
	}

	private static void appendHex(StringBuffer sb, byte b) {
		final String HEX = "0123456789ABCDEF";
		// Writes the high nibble first; the mask after the shift keeps negative bytes in 0-15, so
		// byte -1 gives (-1>>4)&0x0f = 15 and is written as FF.
		sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
	}

	// AES128
	private static byte[] aesEncrypt(byte[] key, byte[] clear)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

		// A bare "AES" leaves the mode and padding to the provider's default, and aesDecrypt
		// requests the same string so it resolves the same defaults.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(clear);

		return encrypted;
	}

	// 복호화
	public static String decrypt(String hex) throws InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {

		if (hex == null) {
			return "";
		}
		byte[] keyBytes = null;
		byte[] decrypt_origin_bytes = null;

		keyBytes = deriveKey(key().getBytes());
		if (keyBytes == null)
			return "";

		decrypt_origin_bytes = aesDecrypt(
				keyBytes, hexToBytes(hex));

		return new String(decrypt_origin_bytes); 
	}

	
	//키값 가져오는 메소드(수정금지)
	private static byte[] deriveKey(byte[] key) {
		try {
			// SHA-1 gives 20 bytes and copyOf keeps the first 16, the AES-128 key length; on any
			// failure the trace is printed and null returned, which callers turn into "".
			return Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(key), 16);

		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return null;
	}

	// AES128
	private static byte[] aesDecrypt(byte[] key, byte[] encrypted)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] decrypted = cipher.doFinal(encrypted);

		return decrypted;
	}

	public static byte[] hexToBytes(String s) {
		// Takes two hex digits per byte and drops an odd last digit; Integer.valueOf("FF", 16) is
		// 255 and byteValue wraps it to -1; a null string throws.
		int size = s.length() / 2;
		byte[] buf = new byte[size];
		for (int i = 0; i < size; i++)
			buf[i] = Integer.valueOf(s.substring(2 * i, 2 * i + 2), 16)
					.byteValue();
		return buf;
	}
}
