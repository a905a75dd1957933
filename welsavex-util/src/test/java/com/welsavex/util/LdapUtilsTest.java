package com.welsavex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.naming.NamingException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.welsavex.TestPki;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * LdapUtils：从测试内启动的LDAP服务读条目属性，匿名（作业18）与user:pass@。
 */
public class LdapUtilsTest {

	private static InMemoryDirectoryServer server;

	private static String hostPort;

	@BeforeClass
	public static void startServer() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Bind credentials that the user:pass@ URLs use.
		config.addAdditionalBindCredentials("cn=admin", "secret");
		// Port 0 lets the system pick a free port, which is read back once listening starts.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		server = new InMemoryDirectoryServer(config);
		server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		server.add("dn: uid=u1,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: u1", "cn: 用户一", "sn: u",
				"mail: u1@example.com");
		server.startListening();
		hostPort = "127.0.0.1:" + server.getListenPort();
	}

	@AfterClass
	public static void stopServer() {
		// true also closes open client connections.
		server.shutDown(true);
	}

	/** 作业18 */
	@Test
	public void readsAttributeAnonymously() throws Exception {
		assertEquals("u1@example.com", LdapUtils.getEntryStringAttr("ldap://" + hostPort + "/uid=u1,dc=example,dc=com", "mail"));
	}

	@Test
	public void bindsWithUserPassFromUrl() throws Exception {
		assertEquals("用户一", LdapUtils.getEntryStringAttr("ldap://cn=admin:secret@" + hostPort + "/uid=u1,dc=example,dc=com", "cn"));
		try {
			// A wrong password must fail the bind with NamingException.
			LdapUtils.getEntryStringAttr("ldap://cn=admin:wrong@" + hostPort + "/uid=u1,dc=example,dc=com", "cn");
			fail("错误的密码也读到了属性");
		} catch (NamingException expected) {
		}
	}

	/** 没有的属性得 null；没有的条目抛出 NamingException，连接已关闭 */
	@Test
	public void missingAttributeOrEntry() throws Exception {
		assertNull(LdapUtils.getEntryStringAttr("ldap://" + hostPort + "/uid=u1,dc=example,dc=com", "description"));
		int before = TestPki.openFiles();
		try {
			LdapUtils.getEntryStringAttr("ldap://" + hostPort + "/uid=nobody,dc=example,dc=com", "cn");
			fail("没有的条目读到了属性");
		} catch (NamingException expected) {
		}
		// 服务一端在收到断开后才关闭它的套接字
		for (int i = 0; i < 50 && TestPki.openFiles() > before; i++) {
			// Polls up to 50 times, 100 ms apart, about five seconds in all.
			Thread.sleep(100);
		}
		// Server and client sockets are both in this process, so both count toward the total.
		assertTrue(TestPki.openFiles() <= before);
	}
}
