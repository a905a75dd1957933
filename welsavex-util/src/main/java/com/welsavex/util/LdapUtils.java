package com.welsavex.util;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * LdapUtils ldap用户信息读取
 * 
 */
public class LdapUtils {
	
	private static Log log = LogFactory.getLog(LdapUtils.class);
	
	/**
	 * Get entry attributes by entry url.
	 * 
	 * @param ldapUrl
	 *            entry url
	 * @param attrNames
	 *            attribute names
	 * @return Attributes
	 * @throws NamingException
	 */
	public static Attributes getEntryAttributes(final String ldapUrl,
			final String[] attrNames) throws NamingException {
		// [1] ----get user dn
		String entryDn = RegexUtils.exceptMatches(ldapUrl, "^ldap://.*/");

		log.debug("Entry DN=[" + entryDn + "]");

		// [2] ----get ldap user/password/ip/port
		String ldapInfo = RegexUtils.exceptMatches(ldapUrl, "^ldap://|/.*");
		String ldapUser = null;
		String ldapPass = null;
		String ldapServerIp = null;
		String ldapPort = "389";

		// An "@" at position 0 counts as no credentials. "@.*" cuts from the first "@", while
		// ".*@" below keeps only what follows the last "@".
		if (ldapInfo.indexOf("@") > 0) {
			String ldapCredentials = RegexUtils.exceptMatches(ldapInfo, "@.*");
			log.debug("Ldap Credentials=[******]");
			// The user is the text before the first colon, and the password is the text after
			// "user:".
			ldapUser = RegexUtils.exceptMatches(ldapCredentials, ":.*");
			log.debug("Ldap User=[" + ldapUser + "]");
			ldapPass = RegexUtils.exceptMatches(ldapCredentials, "^" + ldapUser
					+ ":");
			log.debug("Ldap Password=[******]");

			String ldapServerInfo = RegexUtils.exceptMatches(ldapInfo, ".*@");
			log.debug("Ldap Server Url=[ldap://" + ldapServerInfo + "]");
			// "host:port" is split at the colon. ":.*" keeps the host, and ".*:" keeps what
			// follows the last colon as the port.
			if (ldapServerInfo.indexOf(":") > 0) {
				ldapServerIp = RegexUtils.exceptMatches(ldapServerInfo, ":.*");
				log.debug("Ldap Server IP=[" + ldapServerIp + "]");
				ldapPort = RegexUtils.exceptMatches(ldapServerInfo, ".*:");
				log.debug("Ldap Server Port=[" + ldapPort + "]");
			} else {
				ldapServerIp = ldapServerInfo;
				log.debug("Ldap Server IP=[" + ldapServerIp + "]");
				log.debug("Ldap Server Port=[" + ldapPort + "]");
			}
		} else {
			log.debug("Ldap User=[" + ldapUser + "]");
			log.debug("Ldap Password=[" + ldapPass + "]");
			log.debug("Ldap Server Url=[ldap://" + ldapInfo + "]");
			if (ldapInfo.indexOf(":") > 0) {
				ldapServerIp = RegexUtils.exceptMatches(ldapInfo, ":.*");
				log.debug("Ldap Server IP=[" + ldapServerIp + "]");
				ldapPort = RegexUtils.exceptMatches(ldapInfo, ".*:");
				log.debug("Ldap Server Port=[" + ldapPort + "]");
			} else {
				ldapServerIp = ldapInfo;
				log.debug("Ldap Server IP=[" + ldapServerIp + "]");
				ldapPort = "389";
				log.debug("Ldap Server Port=[" + ldapPort + "]");
			}
		}

		// [3] ----get user attributes
		// create jndi ldap connection env
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		ldapInfo = "ldap://" + ldapServerIp + ":" + ldapPort;
		env.put(Context.PROVIDER_URL, ldapInfo);
		// A URL without "@" gives an anonymous bind. Otherwise a simple bind is made with the
		// parsed user and password.
		if (ldapUser == null) {
			env.put(Context.SECURITY_AUTHENTICATION, "none");
		} else {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, ldapUser);
			env.put(Context.SECURITY_CREDENTIALS, ldapPass);
		}

		// The connection is opened here. The finally block closes it even when the lookup fails,
		// and a close error is ignored so it does not replace the lookup's result or exception.
		LdapContext ctx = new InitialLdapContext(env, null);
		Attributes result = null;
		try {
			result = ctx.getAttributes(entryDn, attrNames);
		} finally {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException ignored) {
				}
			}
		}

		return result;
	}

	/**
	 * Get entry attribute by entry url.
	 * 
	 * @param ldapUrl
	 *            entry url
	 * @param attrName
	 *            attribute name
	 * @return Attribute
	 * @throws NamingException
	 */
	public static Attribute getEntryAttribute(final String ldapUrl,
			final String attrName) throws NamingException {
		String[] attrNames = { attrName };
		Attributes attrs = getEntryAttributes(ldapUrl, attrNames);
		// Returns null when the entry has no such attribute.
		Attribute attr = attrs.get(attrName);
		return attr;
	}

	/**
	 * Get entry string attribute by entry url.
	 * 
	 * @param ldapUrl
	 *            entry url
	 * @param attrName
	 *            attribute name
	 * @return String, null if the entry has no such attribute
	 * @throws NamingException
	 */
	public static String getEntryStringAttr(final String ldapUrl,
			final String attrName) throws NamingException {
		Attribute attr = getEntryAttribute(ldapUrl, attrName);
		// Only the first value is returned. The cast throws ClassCastException if that value is
		// not a String.
		return attr == null ? null : (String) attr.get();
	}

	/**
	 * Get entry binary attribute by entry url.
	 * 
	 * @param ldapUrl
	 *            entry url
	 * @param attrName
	 *            attribute name
	 * @return byte array, null if the entry has no such attribute
	 * @throws NamingException
	 */
	public static byte[] getEntryBinaryAttr(final String ldapUrl,
			final String attrName) throws NamingException {
		Attribute attr = getEntryAttribute(ldapUrl, attrName);
		// Only the first value is returned. The cast throws ClassCastException if that value is
		// not a byte array.
		return attr == null ? null : (byte[]) attr.get();
	}
}
