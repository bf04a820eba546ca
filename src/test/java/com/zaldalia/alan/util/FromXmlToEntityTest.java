/*
 * Checks that FromXmlToEntity's three readers tolerate bad input. Each failure marker from
 * HttpClientUtil and UpdateSoftUtil, and the empty string, must read as "" in every field
 * examined. A reply lacking some tags must give "" for those tags and their text for the tags it
 * contains.
 */
package com.zaldalia.alan.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FromXmlToEntityTest {

	/** The failure values the callers pass in read as "" in every field, not null and not an error. */
	@Test
	public void failureValuesReadEmpty() {
		for (String v : new String[] { HttpClientUtil.CONNECT_FAIL_VALUE, HttpClientUtil.CONNECT_NO_INTERNET,
				HttpClientUtil.CONNECTION_CHANGE, UpdateSoftUtil.CONNECT_FAIL_VALUE, UpdateSoftUtil.CONNECT_NO_INTERNET, "" }) {
			assertEquals("", FromXmlToEntity.parseXml(v, "ResponseCode"));
			TokenXmlResponseEntity t = FromXmlToEntity.onlineFromXmlToTokenXmlResponseEntity(v);
			// Joining the getters lets one assertion cover several fields: a null would appear as
			// "null", and any text would break the empty result.
			assertEquals("", t.getResponseCode() + t.getTokenSN() + t.getTokenSeed() + t.getPackageMac() + t.getDCServerTime());
			UpdateResponseEntityXml u = FromXmlToEntity.UpdateFromXmlToEntity(v);
			assertEquals("", u.getResponseCode() + u.getPhoneVersion() + u.getPhoneVersionUrl() + u.getPicVersionUrl());
		}
	}

	/** A reply without a tag gives "" for that tag and the text of the tags it has. */
	@Test
	public void missingTagReadsEmpty() {
		// TokenSeed, PackageMac and KeyDisperseFactor are absent from this reply, so they must
		// read empty.
		String xml = "<?xml version='1.0' encoding='utf-8'?> <TokenProtocol><Version>1.0</Version><PackageType>4</PackageType>"
				+ "<DCServerTime>2024-01-02 03:04:05</DCServerTime><ResponseCode>0</ResponseCode></TokenProtocol>";
		assertEquals("2024-01-02 03:04:05", FromXmlToEntity.parseXml(xml, "DCServerTime"));
		assertEquals("", FromXmlToEntity.parseXml(xml, "TokenSeed"));
		TokenXmlResponseEntity t = FromXmlToEntity.onlineFromXmlToTokenXmlResponseEntity(xml);
		assertEquals("0", t.getResponseCode());
		assertEquals("4", t.getPackageType());
		assertEquals("", t.getTokenSeed() + t.getPackageMac() + t.getKeyDisperseFactor());
		UpdateResponseEntityXml u = FromXmlToEntity.UpdateFromXmlToEntity(xml);
		assertEquals("0", u.getResponseCode());
		assertEquals("", u.getPhoneVersionUrl());
	}
}
