/*
 * Mutable holder, filled through setters, for the server settings, login and text of one outgoing
 * mail. getProperties turns its server part into JavaMail session properties.
 */
package com.zaldalia.alan.util;

import java.util.Properties;

/**
 * 发送邮件需要的信息。
 */
public class MailSenderInfo {
	private String mailServerHost;
	/**
	 * SMTP port used unless changed; this class has no setter for it.
	 */
	private String mailServerPort = "25";
	private String fromMailAddress;
	private String toMailAddress;
	private String userName;
	private String userPwd;
	/**
	 * When true, getProperties enables mail.smtp.auth, and the session then asks its Authenticator
	 * for credentials.
	 */
	private boolean validate = false;
	private String title;
	private String content;

	// 邮件会话属性
	public Properties getProperties() {
		Properties p = new Properties();
		// Properties rejects null values with NullPointerException, so setMailServerHost must be
		// called before this.
		p.put("mail.smtp.host", mailServerHost);
		p.put("mail.smtp.port", mailServerPort);
		// The flag is stored as the string "true" or "false".
		p.put("mail.smtp.auth", validate ? "true" : "false");
		return p;
	}

	public void setMailServerHost(String mailServerHost) {
		this.mailServerHost = mailServerHost;
	}
	public String getFromMailAddress() {
		return fromMailAddress;
	}
	public void setFromMailAddress(String fromMailAddress) {
		this.fromMailAddress = fromMailAddress;
	}
	public String getToMailAddress() {
		return toMailAddress;
	}
	public void setToMailAddress(String toMailAddress) {
		this.toMailAddress = toMailAddress;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUserPwd() {
		return userPwd;
	}
	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}
	public boolean isValidate() {
		return validate;
	}
	public void setValidate(boolean validate) {
		this.validate = validate;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
}
