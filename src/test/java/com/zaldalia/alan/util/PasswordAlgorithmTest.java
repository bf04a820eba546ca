/*
 * Recomputes one-time passwords with the JDK's HmacSHA1, where msg builds the input and otp
 * truncates the digest, and compares them with GetGreDynamic and GetGreChallenge.
 */
package com.zaldalia.alan.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The password rules: HOTP (RFC 4226) and the challenge variant, against an independent HMAC-SHA1. */
@RunWith(RobolectricTestRunner.class)
public class PasswordAlgorithmTest {

	/** GetGreDynamic meets RFC 4226's vectors and keeps leading zeros; GetGreChallenge hashes the step and the first 64 characters. */
	@Test
	public void dynamicAndChallenge() throws Exception {
		byte[] k = "12345678901234567890".getBytes(UTF_8);
		String[] rfc = { "755224", "287082", "359152", "969429", "338314", "254676", "287922", "162583", "399871", "520489" };
		for (int s = 0; s < rfc.length; s++)
			assertEquals(rfc[s], ZaldaliaUtil.GetGreDynamic(k, s));
		// Finds the first step whose password is below 100000, so the expected text starts with 0
		// and a result that dropped leading zeros would have only five digits.
		long leadingZeroStep = 0;
		while (Integer.parseInt(otp(k, msg(leadingZeroStep, null))) >= 100000)
			leadingZeroStep++;
		assertEquals(otp(k, msg(leadingZeroStep, null)), ZaldaliaUtil.GetGreDynamic(k, leadingZeroStep));
		// The inputs are 8, 64 and 70 characters long; the 70-character ones are cut to 64
		// characters, not bytes, before UTF-8 encoding.
		for (String ch : new String[] { "12345678", "x".repeat(64), "0123456789".repeat(7), "挑战应答码".repeat(14) })
			assertEquals(ch, otp(k, msg(55555555L, ch.length() > 64 ? ch.substring(0, 64) : ch)),
					ZaldaliaUtil.GetGreChallenge(k, ch, 55555555L));
	}

	/**
	 * The step as 8 big-endian bytes followed by the UTF-8 challenge; for example, step 1 gives
	 * seven 00 bytes then 01.
	 */
	public static byte[] msg(long step, String ch) {
		byte[] c = ch == null ? new byte[0] : ch.getBytes(UTF_8), r = new byte[8 + c.length];
		for (int i = 0; i < 8; i++)
			r[i] = (byte) (step >>> (56 - 8 * i));
		System.arraycopy(c, 0, r, 8, c.length);
		return r;
	}

	public static String otp(byte[] key, byte[] msg) throws Exception {
		Mac m = Mac.getInstance("HmacSHA1");
		m.init(new SecretKeySpec(key, "HmacSHA1"));
		byte[] h = m.doFinal(msg);
		// The low 4 bits of the last byte pick the offset o (0 to 15); the 4 bytes from o form a
		// 31-bit number whose last six decimal digits are zero-padded.
		int o = h[19] & 0xf;
		int v = ((h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff)) % 1000000;
		return String.format("%06d", v);
	}
}
