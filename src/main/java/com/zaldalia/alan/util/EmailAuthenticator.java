/*
 * JavaMail Authenticator that answers every authentication request with the user name and password
 * given to its constructor.
 */
package com.zaldalia.alan.util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * SMTP 身份认证。
 */
public class EmailAuthenticator extends Authenticator {
	private String userName;
	private String password;

	public EmailAuthenticator(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(userName, password);
	}
}
