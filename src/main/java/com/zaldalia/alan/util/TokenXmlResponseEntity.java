/*
 * Serializable bean for one response: version, packageType, mobileType, tokenSN, tokenSeed,
 * responseCode, tokenServiceCode, DCServerTime, packageMac and keyDisperseFactor, plus the outcome
 * of the connection. connection_is_success and connection_fail_value record whether the exchange
 * succeeded and, if it did not, the value returned on failure. removeAllValue clears the ten
 * response strings, so one instance can be filled again for a later response.
 */
package com.zaldalia.alan.util;

import java.io.Serializable;

public class TokenXmlResponseEntity implements Serializable {
	private static final long serialVersionUID = -9082645050680574554L;
	private String version;
	private String packageType;
	private String mobileType;
	private String tokenSN;
	private String tokenSeed;
	private String responseCode;
	private String tokenServiceCode;
	/**
	 * This field name starts with an uppercase letter, so the setter parameter becomes
	 * dCServerTime while the getter is getDCServerTime.
	 */
	private String DCServerTime;	
	private String packageMac;
	private String keyDisperseFactor;  		//离散因子
	/**
	 * This is a primitive boolean, so it reads false until it is set, even if no exchange has
	 * happened yet.
	 */
	private boolean connection_is_success;  //连接状态
	private String connection_fail_value;	//返回失败的值
	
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
	public String getTokenSN() {
		return tokenSN;
	}
	public void setTokenSN(String tokenSN) {
		this.tokenSN = tokenSN;
	}
	public String getTokenSeed() {
		return tokenSeed;
	}
	public void setTokenSeed(String tokenSeed) {
		this.tokenSeed = tokenSeed;
	}
	public String getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}
	public String getTokenServiceCode() {
		return tokenServiceCode;
	}
	public void setTokenServiceCode(String tokenServiceCode) {
		this.tokenServiceCode = tokenServiceCode;
	}
	public String getDCServerTime() {
		return DCServerTime;
	}
	public void setDCServerTime(String dCServerTime) {
		DCServerTime = dCServerTime;
	}

	public String getPackageMac() {
		return packageMac;
	}
	public void setPackageMac(String packageMac) {
		this.packageMac = packageMac;
	}
	public String getKeyDisperseFactor() {
		return keyDisperseFactor;
	}
	public void setKeyDisperseFactor(String keyDisperseFactor) {
		this.keyDisperseFactor = keyDisperseFactor;
	}
	public boolean isConnection_is_success() {
		return connection_is_success;
	}
	public void setConnection_is_success(boolean connectionIsSuccess) {
		connection_is_success = connectionIsSuccess;
	}
	public String getConnection_fail_value() {
		return connection_fail_value;
	}
	public void setConnection_fail_value(String connectionFailValue) {
		connection_fail_value = connectionFailValue;
	}
	/**
	 * Sets the ten response strings back to null. Each check skips a field that is already null,
	 * so the result is the same as assigning null outright. connection_is_success and
	 * connection_fail_value are left untouched, so after a failed exchange a reused instance still
	 * reports that failure until both are set again.
	 */
	public void removeAllValue(){
		if (this.DCServerTime!=null) {
			setDCServerTime(null);
		}
		if (this.mobileType!=null) {
			setMobileType(null);
		}
		if (this.packageMac!=null) {
			setPackageMac(null);
		}
		if (this.packageType!=null) {
			setPackageType(null);
		}
		if (this.responseCode!=null) {
			setResponseCode(null);
		}
		if (this.tokenSeed!=null) {
			setTokenSeed(null);
		}
		if (this.tokenServiceCode!=null) {
			setTokenServiceCode(null);
		}
		if (this.tokenSN!=null) {
			setTokenSN(null);
		}
		if (this.version!=null) {
			setVersion(null);
		}
		if (this.keyDisperseFactor!=null) {
			setKeyDisperseFactor(null);
		}
	}
}
