/*
 * Parses a server XML reply into a DOM once, then copies the trimmed text of the first element
 * with each tag name into an entity's setters. parse returns null for null, empty or malformed
 * input, and text maps a null document or a missing tag to "". Callers therefore get no exceptions
 * and no null fields from here: a garbled reply yields an entity of empty strings, and callers
 * must check ResponseCode for "" themselves.
 */
package com.zaldalia.alan.util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 服务器返回的XML转成实体。没有的标签或不是XML时取""。
 */
public class FromXmlToEntity {

	// 取标签的文本
	public static String parseXml(String xml, String tag) {
		return text(parse(xml), tag);
	}

	// 激活、校时的返回
	public static TokenXmlResponseEntity onlineFromXmlToTokenXmlResponseEntity(String xml) {
		// One parse serves every lookup below.
		Document doc = parse(xml);
		TokenXmlResponseEntity entity = new TokenXmlResponseEntity();
		entity.setVersion(text(doc, "Version"));
		entity.setPackageType(text(doc, "PackageType"));
		entity.setMobileType(text(doc, "MobileType"));
		entity.setTokenSN(text(doc, "TokenSN"));
		entity.setTokenSeed(text(doc, "TokenSeed"));
		entity.setResponseCode(text(doc, "ResponseCode"));
		entity.setTokenServiceCode(text(doc, "TokenServiceCode"));
		entity.setDCServerTime(text(doc, "DCServerTime"));
		entity.setPackageMac(text(doc, "PackageMac"));
		entity.setKeyDisperseFactor(text(doc, "KeyDisperseFactor"));
		return entity;
	}

	// 版本更新的返回
	public static UpdateResponseEntityXml UpdateFromXmlToEntity(String xml) {
		Document doc = parse(xml);
		UpdateResponseEntityXml entity = new UpdateResponseEntityXml();
		entity.setVersion(text(doc, "Version"));
		entity.setPackageType(text(doc, "PackageType"));
		entity.setPhoneVersion(text(doc, "PhoneVersion"));
		entity.setPhoneVersionUrl(text(doc, "PhoneVersionUrl"));
		entity.setPicVersionUrl(text(doc, "PicVersionUrl"));
		entity.setResponseCode(text(doc, "ResponseCode"));
		return entity;
	}

	private static Document parse(String xml) {
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler());// 不往控制台打印解析错误
			// Trimming drops leading whitespace, which the parser rejects before an XML
			// declaration. A null xml throws here and is caught, so the result is null.
			return db.parse(new InputSource(new StringReader(xml.trim())));
		} catch (Exception e) {
			return null;
		}
	}

	private static String text(Document doc, String tag) {
		if (doc == null) {
			return "";
		}
		// Tags are matched by name anywhere in the tree and only the first match counts; two
		// ResponseCode elements yield the first one.
		Node n = doc.getElementsByTagName(tag).item(0);
		// getTextContent joins the text of all descendants, so a tag with child elements returns
		// their combined text.
		return n == null ? "" : n.getTextContent().trim();
	}
}
