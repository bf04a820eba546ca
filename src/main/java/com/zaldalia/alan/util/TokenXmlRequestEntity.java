/*
 * Serializable bean holding the fields of one request: version, packageType, mobileType,
 * keyDisperseFactor, softVersion, tokensn, tokenServiceCode and packageMac. All of them are
 * Strings passed through plain accessors with no checks or formatting.
 */
package com.zaldalia.alan.util;

import java.io.Serializable;

public class TokenXmlRequestEntity implements Serializable {
	/**
	 * TokenXmlResponseEntity declares this same value. Serialization matches the identifier
	 * together with the class name, so the two classes are still told apart.
	 */
	private static final long serialVersionUID = -9082645050680574554L;
	private String version;
	private String packageType;

	private String mobileType;
	private String keyDisperseFactor;
	private String softVersion;
	/**
	 * The name is spelled tokensn here but tokenSN in TokenXmlResponseEntity, so code that copies
	 * values between the two must map the names by hand.
	 */
	private String tokensn;
	private String tokenServiceCode;
	private String packageMac;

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
	public String getMobileType() {
		return mobileType;
	}
	public void setMobileType(String mobileType) {
		this.mobileType = mobileType;
	}
	public String getKeyDisperseFactor() {
		return keyDisperseFactor;
	}
	public void setKeyDisperseFactor(String keyDisperseFactor) {
		this.keyDisperseFactor = keyDisperseFactor;
	}
	public String getSoftVersion() {
		return softVersion;
	}
	public void setSoftVersion(String softVersion) {
		this.softVersion = softVersion;
	}
	public String getTokensn() {
		return tokensn;
	}
	public void setTokensn(String tokensn) {
		this.tokensn = tokensn;
	}
	public String getTokenServiceCode() {
		return tokenServiceCode;
	}
	public void setTokenServiceCode(String tokenServiceCode) {
		this.tokenServiceCode = tokenServiceCode;
	}
	public String getPackageMac() {
		return packageMac;
	}
	public void setPackageMac(String packageMac) {
		this.packageMac = packageMac;
	}
}
