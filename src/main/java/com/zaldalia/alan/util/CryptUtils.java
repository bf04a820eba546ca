/*
 * Hashes the UTF-8 bytes of a string with SHA-1 or MD5 and returns the digest as uppercase hex
 * through Des.bytesToHexString: 40 characters for SHA-1, 32 for MD5.
 */
package com.zaldalia.alan.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要：UTF-8 字节的 SHA-1 / MD5，大写十六进制。
 */
public class CryptUtils {

	public static String encryptToSHA(String info) {
		return digest("SHA-1", info);
	}

	public static String encryptToMD5(String info) {
		return digest("MD5", info);
	}

	private static String digest(String algorithm, String info) {
		try {
			return Des.bytesToHexString(MessageDigest.getInstance(algorithm).digest(info.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// Java platforms are required to provide both algorithms; the checked exception is
			// rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
