/*
 * Serializable bean holding one update response: version, packageType, phoneVersion,
 * phoneVersionUrl, PicVersionUrl and responseCode. All of them are Strings passed through
 * accessors that do not change them.
 */
package com.zaldalia.alan.util;

import java.io.Serializable;

public class UpdateResponseEntityXml implements Serializable {
	private static final long serialVersionUID = 3817023690779326233L;
	private String version;
	private String packageType;
	private String phoneVersion;
	private String phoneVersionUrl;
	/**
	 * Unlike the other fields, this one starts with an uppercase letter, but its accessors are
	 * still named getPicVersionUrl and setPicVersionUrl.
	 */
	private String PicVersionUrl;
	private String responseCode;
	
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getPackageType() {
		return packageType;
	}
	public void setPackageType(String packageType) {
		this.packageType = packageType;
	}
	public String getPhoneVersion() {
		return phoneVersion;
	}
	public void setPhoneVersion(String phoneVersion) {
		this.phoneVersion = phoneVersion;
	}
	public String getPhoneVersionUrl() {
		return phoneVersionUrl;
	}
	public void setPhoneVersionUrl(String phoneVersionUrl) {
		this.phoneVersionUrl = phoneVersionUrl;
	}
	public String getPicVersionUrl() {
		return PicVersionUrl;
	}
	public void setPicVersionUrl(String picVersionUrl) {
		PicVersionUrl = picVersionUrl;
	}
	public String getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}
	
}
