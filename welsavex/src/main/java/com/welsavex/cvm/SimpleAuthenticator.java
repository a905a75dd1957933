/*
 * Answers every authentication request passed to it with the same stored user name and password,
 * whatever host, realm or scheme is asking.
 */
package com.welsavex.cvm;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * 以固定用户名和口令应答 HTTP 认证，供 CVM 访问形如 http://用户:口令@主机/... 的 OCSP 地址。
 */
public class SimpleAuthenticator extends Authenticator {

	private String m_User;

	private String m_Password;

	public SimpleAuthenticator(String user, String password) {
		m_User = user;
		m_Password = password;
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(m_User, m_Password.toCharArray());
	}
}
