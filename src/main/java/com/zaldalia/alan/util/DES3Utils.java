/*
 * Encrypts text to uppercase hex and decrypts such hex back. Both directions go through cipher,
 * which keys DESede/ECB/PKCS5Padding with the key string's UTF-8 bytes.
 */
package com.zaldalia.alan.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES（DESede/ECB/PKCS5Padding），密钥取key字符串的字节，截取或补0到24字节。
 */
public class DES3Utils {

	// 加密，返回大写十六进制
	public static String encryptMode(String key, String text) throws Exception {
		return Des.bytesToHexString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	// 解密十六进制密文
	public static String decryptMode(String key, String hex) throws Exception {
		// Two hex digits make each byte. An odd trailing digit is ignored, and non-hex input
		// throws NumberFormatException.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(b), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		// A 10-character ASCII key becomes its 10 bytes followed by 14 zero bytes, and a key
		// longer than 24 bytes is cut.
		c.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 24), "DESede"));
		return c;
	}
}
