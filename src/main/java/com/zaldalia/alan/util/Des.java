/*
 * DES/ECB without padding, keyed by hex. encrypt zero-fills the UTF-8 text to a multiple of 8
 * bytes and returns uppercase hex. decrypt strips trailing zero bytes and cuts the text to a
 * length. hexToBytes parses keys and ciphertext and rejects odd length or non-hex characters.
 * encrypt wraps failures in IllegalArgumentException, while decrypt returns "" on any exception.
 */
package com.zaldalia.alan.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES/ECB 加解密（密钥为16位十六进制离散因子，明文补0到8字节的整数倍）和 Base64 转换。
 */
public class Des {

	// 加密，返回大写十六进制
	public static String encrypt(String key, String text) {
		try {
			byte[] b = text.getBytes(StandardCharsets.UTF_8);
			// This rounds up to a multiple of 8: 5 bytes become 8, 9 become 16 and 0 stay 0. New
			// arrays are zero-filled, so the tail is zero padding.
			byte[] in = new byte[(b.length + 7) / 8 * 8];
			System.arraycopy(b, 0, in, 0, b.length);
			return bytesToHexString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(in));
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	// 解密，返回明文的前len位；出错返回""
	public static String decrypt(String key, String hex, int len) {
		try {
			byte[] b = cipher(Cipher.DECRYPT_MODE, key).doFinal(hexToBytes(hex));
			int n = b.length;
			// Trailing zero bytes are removed whether they came from padding or from the text
			// itself.
			while (n > 0 && b[n - 1] == 0) {
				n--;
			}
			String s = new String(b, 0, n, StandardCharsets.UTF_8);
			// len counts characters of the decoded string; 16 characters with len 12 keep the
			// first 12, and shorter strings are returned whole.
			return s.length() > len ? s.substring(0, len) : s;
		} catch (Exception e) {
			return "";
		}
	}

	// 解密12位激活码
	public static String decryptAC(String key, String hex) {
		return decrypt(key, hex, 12);
	}

	public static String bytesToHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			// & 0xff maps negative bytes to 0–255, so (byte) -1 prints as FF rather than a
			// sign-extended value.
			sb.append(String.format("%02X", b[i] & 0xff));
		}
		return sb.toString();
	}

	// 十六进制串的字节做Base64
	public static String BASE64encode(String hex) throws IOException {
		// The input is hex, not text: "48656C6C6F" encodes the bytes of "Hello" as "SGVsbG8=".
		return Base64.getEncoder().encodeToString(hexToBytes(hex));
	}

	public static byte[] BASE64decode(String s) throws IOException {
		try {
			return Base64.getDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new CEFormatException("bad base64: " + s);
		}
	}

	private static Cipher cipher(int mode, String key) throws GeneralSecurityException, CEFormatException {
		Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
		// The key string is parsed as hex, so 16 hex digits supply the 8 key bytes DES uses.
		c.init(mode, new SecretKeySpec(hexToBytes(key), "DES"));
		return c;
	}

	private static byte[] hexToBytes(String hex) throws CEFormatException {
		if (hex.length() % 2 != 0) {
			throw new CEFormatException("bad hex: " + hex);
		}
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			// Character.digit returns -1 for a non-hex character, which the next check rejects.
			int h = Character.digit(hex.charAt(2 * i), 16), l = Character.digit(hex.charAt(2 * i + 1), 16);
			if (h < 0 || l < 0) {
				throw new CEFormatException("bad hex: " + hex);
			}
			// For example, 'A' and '3' give 10<<4 | 3 = 0xA3.
			b[i] = (byte) (h << 4 | l);
		}
		return b;
	}
}
