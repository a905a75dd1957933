/*
 * Integration tests that start one QM server for the whole class. The server reads a generated
 * properties file, uses an in-memory H2 database in MySQL mode, and is driven over TCP with
 * DataPacket requests built by ask. startServer copies the shipped templates into a temporary
 * directory, loads the schema, picks a free port and calls Socket_server.main. Every test then
 * shares that server, its connection pool and the static qm and PropertiesFile settings, so tests
 * that change static settings restore them in finally blocks.
 */
package com.welsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * QM 服务器测试：经 Socket_server.main 按测试配置启动一个服务器(H2，MySQL 模式)，
 * 用 DataPacket 通过 socket 发请求。服务器的状态是静态的，整个类共用这一个服务器。
 */
public class QmServerTest
{
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so m_db and the
	 * server's pool see the same data. MODE=MySQL lets the MySQL schema script run.
	 */
	static final String DB_URL = "jdbc:h2:mem:qmtest;MODE=MySQL;DB_CLOSE_DELAY=-1";
	static final String DB_PASSWORD = "qm_test_pw";
	static File m_dir;
	static File m_config;
	static int m_port;
	static Connection m_db;

	@BeforeClass
	public static void startServer() throws Exception
	{
		m_dir = Files.createTempDirectory("qmtest").toFile();
		File templates = new File(m_dir, "templates");
		templates.mkdir();
		// The path is relative to the working directory, so the tests expect to run from the
		// module directory.
		File[] shipped = new File("sql/templates").listFiles();
		for (int i = 0; i < shipped.length; i++)
			Files.copy(shipped[i].toPath(), new File(templates, shipped[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Written as its own file so job10 can overwrite it later and show that the cached copy is
		// still served.
		write(new File(templates, "qm_cache_probe.sql"), "-- SELECT NAME FROM qm_demo WHERE ID = 1;\n");

		// 建库：与 MariaDB 用的是同一个表结构文件
		m_db = DriverManager.getConnection(DB_URL, "qm", DB_PASSWORD);
		// RUNSCRIPT runs the MySQL schema file inside H2; the tests expect the rows it loads, such
		// as the Beijing and Shanghai names in qm_demo.
		m_db.createStatement().execute("RUNSCRIPT FROM 'sql/schema-mysql.sql' CHARSET 'UTF-8'");

		// Binding port 0 lets the system choose an unused port; the socket is closed so the server
		// can bind that port.
		ServerSocket free = new ServerSocket(0);
		m_port = free.getLocalPort();
		free.close();
		m_config = new File(m_dir, "qm-test.properties");
		// Several tests rely on these values: QM_THREADS=3 gives the pool size checked in job01,
		// QM_MAXROWS=10 gives the page size in job03, and the ThreeDes-masked DB_USER and
		// DB_PASSWORD are checked in job11.
		write(m_config,
			"QM_TCP_PORT=" + m_port + "\n"
			+ "QM_THREADS=3\n"
			+ "QM_SQLPATH=" + templates.getAbsolutePath() + "\n"
			+ "SqlTemplateCache=YES\n"
			+ "QM_MAXROWS=10\n"
			+ "QM_UPDATEALLOW=1\n"
			+ "QM_DATABASETYPE=mysql\n"
			+ "DB_DRIVER=org.h2.Driver\n"
			+ "DB_URL=" + DB_URL + "\n"
			+ "IS_ENCRYPT=true\n"
			+ "DB_USER=" + ThreeDes.encrypt("qm") + "\n"
			+ "DB_PASSWORD=" + ThreeDes.encrypt(DB_PASSWORD) + "\n"
			+ "QM_DB_USERNAME=QM_USER\n"
			+ "QM_CERT_TEMPLATE=qm_user_check\n"
			+ "QM_DB_FIELDNAME=USER_STATUS\n"
			+ "QM_DB_FIELDVALUE=1\n"
			+ "log4j.rootCategory=WARN, stdout\n"
			+ "log4j.appender.stdout=org.apache.log4j.ConsoleAppender\n"
			+ "log4j.appender.stdout.layout=org.apache.log4j.PatternLayout\n"
			+ "log4j.appender.stdout.layout.ConversionPattern=%-5p %c{1} - %m%n\n");
		// main returns after starting the server, so setup ends and every test connects to m_port.
		Socket_server.main(new String[] {"-f", m_config.getAbsolutePath()});
	}

	static void write(File file, String text) throws IOException
	{
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
	}

	/** 在已连接的 socket 上发一个由 名称,值,... 组成的包，读回结果包；没有给出 QM_USER 时以 alice 的身份发 */
	static DataPacket ask(Socket s, String... nv) throws IOException
	{
		DataPacket dp = new DataPacket();
		boolean user = false;
		// nv holds name, value pairs, so an odd count makes nv[i + 1] out of bounds.
		for (int i = 0; i < nv.length; i += 2)
		{
			dp.add(nv[i], nv[i + 1]);
			// Any explicit QM_USER, even an empty one, stops alice from being added; job08 relies
			// on this to send a request with no user name.
			user |= nv[i].equals("QM_USER");
		}
		if (!user)
			dp.add("QM_USER", "alice");
		// The request and the reply use the same socket, and getInstance blocks until the server
		// writes its reply.
		dp.serialize(s.getOutputStream());
		return DataPacket.getInstance(s.getInputStream());
	}

	/** 新连一个 socket 发一个包 */
	static DataPacket ask(String... nv) throws IOException
	{
		Socket s = new Socket("localhost", m_port);
		try
		{
			return ask(s, nv);
		}
		finally
		{
			s.close();
		}
	}

	/** 结果包中某名称的所有值，逗号连接 */
	static String values(DataPacket dp, String name)
	{
		// Example: a four-row result for NAME gives "carol,grace,ivan,nina"; the bytes are decoded
		// with the platform charset.
		NVRepository nvr = dp.getNVRepository().find(name);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < nvr.size(); i++)
			sb.append(i == 0 ? "" : ",").append(new String(nvr.elementAt(i).getValue()));
		return sb.toString();
	}

	static void assertError(int status, DataPacket dp)
	{
		// dp.toString() is the failure message, so a wrong status prints the whole reply packet.
		assertEquals(dp.toString(), status, dp.getStatus());
		assertTrue(dp.toString(), dp.getValue("QM_RETURN_ERROR_INFO") != null);
	}

	// ---------------- 作业 1-13 ----------------

	@Test
	public void job01_startsFromConfigWithPoolAndPort() throws Exception
	{
		// Both values come from the test config: the port chosen in setup and one pooled
		// connection for each of the QM_THREADS=3 workers.
		assertEquals(m_port, qm.getTcpPort());
		assertEquals(3, DatabaseConnectionPool.getConnectionCount());
		new Socket("localhost", m_port).close();
	}

	@Test
	public void job02_templateItemsAndRowValues() throws Exception
	{
		// ## 必选项替换；$$NAME$$ 没有值，那一行去掉；/* MIN_AGE */ 行保留，::MIN_AGE:: 绑定
		DataPacket dp = ask("SQL_TEMPLATE_FILENAME", "qm_demo_select", "CITY", "Beijing", "MIN_AGE", "40");
		// Four matches fit within QM_MAXROWS=10, so the total, the returned count and the next
		// index are all 4.
		assertEquals(0, dp.getStatus());
		assertEquals("carol,grace,ivan,nina", values(dp, "NAME"));
		assertEquals("42,53,47,40", values(dp, "AGE"));
		assertEquals("4", dp.getValue("ROW_COUNT"));
		assertEquals("4", dp.getValue("SQL_RECORDS_COUNT"));
		assertEquals("4", dp.getValue("SQL_RECORDS_INDEX"));
		String sql = dp.getValue("SQL_SCRIPT_RUNTIME");
		// The ## value appears literally in the SQL text, while the MIN_AGE condition appears only
		// as a placeholder.
		assertTrue(sql, sql.contains("CITY = 'Beijing'") && sql.contains("AGE >= ?") && !sql.contains("NAME ="));

		// $$NAME$$ 有值时成为绑定变量；没有 MIN_AGE 时那一行去掉
		dp = ask("SQL_TEMPLATE_FILENAME", "qm_demo_select", "CITY", "Beijing", "NAME", "bob");
		assertEquals("bob", values(dp, "NAME"));
		assertFalse(dp.getValue("SQL_SCRIPT_RUNTIME").contains("AGE >="));

		// ## 的值中的单引号只是字符串的内容
		assertEquals(0, ask("SQL_TEMPLATE_FILENAME", "qm_demo_insert", "NAME", "quote", "CITY", "Xi'an", "AGE", "9").getStatus());
		// The Xi'an row inserted just above is found by its city, which shows the quote was stored
		// as data.
		dp = ask("SQL_TEMPLATE_FILENAME", "qm_demo_select", "CITY", "Xi'an");
		assertEquals(dp.toString(), "quote", values(dp, "NAME"));
		// The injection-style value is matched as a plain string, so no row is returned.
		assertEquals("0", ask("SQL_TEMPLATE_FILENAME", "qm_demo_select", "CITY", "x' OR '1'='1").getValue("ROW_COUNT"));
		ask("SQL_TEMPLATE_FILENAME", "qm_demo_delete", "NAME", "quote");
	}

	@Test
	public void job03_nextPage() throws Exception
	{
		DataPacket first = ask("SQL_TEMPLATE_FILENAME", "qm_demo_select", "CITY", "Beijing");
		// Beijing has 12 matching rows; the first page returns 10 (QM_MAXROWS), and index 10 marks
		// where the next page starts.
		assertEquals("10", first.getValue("SQL_RECORDS_COUNT"));	// QM_MAXROWS
		assertEquals("12", first.getValue("ROW_COUNT"));
		assertEquals("10", first.getValue("SQL_RECORDS_INDEX"));

		// The next page is requested by sending back the previous SQL text and index; it returns
		// rows 11 and 12 and moves the index to 12.
		DataPacket next = ask("SQL_TEMPLATE_FILENAME", "qm_demo_select",
			"SQL_SCRIPT_RUNTIME", first.getValue("SQL_SCRIPT_RUNTIME"),
			"SQL_RECORDS_INDEX", first.getValue("SQL_RECORDS_INDEX"));
		assertEquals("mike,nina", values(next, "NAME"));
		assertEquals("12", next.getValue("SQL_RECORDS_INDEX"));

		// Continuing from index 4 and asking for 3 rows returns rows 5 to 7, so the new index is 4
		// + 3 = 7.
		DataPacket cont = ask("SQL_TEMPLATE_FILENAME", "qm_demo_select", "CITY", "Beijing",
			"SQL_CONTINUE", "YES", "SQL_RECORDS_INDEX", "4", "SQL_WANTTOGET_RECORDS", "3");
		assertEquals("erin,frank,grace", values(cont, "NAME"));
		assertEquals("7", cont.getValue("SQL_RECORDS_INDEX"));
	}

	@Test
	public void job04_insertUpdateDelete() throws Exception
	{
		DataPacket dp = ask("SQL_TEMPLATE_FILENAME", "qm_demo_insert", "NAME", "wu", "CITY", "Wuhan", "AGE", "20");
		assertEquals(dp.toString(), 0, dp.getStatus());
		assertEquals("1", dp.getValue("SQL_RECORDS_COUNT"));
		dp = ask("SQL_TEMPLATE_FILENAME", "qm_demo_update", "NAME", "wu", "AGE", "21");
		assertEquals("1", dp.getValue("SQL_RECORDS_COUNT"));
		assertEquals("21", values(ask("SQL_TEMPLATE_FILENAME", "qm_demo_select", "CITY", "Wuhan"), "AGE"));
		dp = ask("SQL_TEMPLATE_FILENAME", "qm_demo_delete", "NAME", "wu");
		assertEquals("1", dp.getValue("SQL_RECORDS_COUNT"));
		assertEquals("0", ask("SQL_TEMPLATE_FILENAME", "qm_demo_select", "CITY", "Wuhan").getValue("ROW_COUNT"));
	}

	@Test
	public void job05_userOperationTemplateInPacket() throws Exception
	{
		// 没有名为 my_query 的模板文件：用的是包中的 SQL_TEMPLATE_CONTENT
		DataPacket dp = ask("OPERATION", "DO_USER_OPERATION", "SQL_TEMPLATE_FILENAME", "my_query",
			"SQL_TEMPLATE_CONTENT", "-- SELECT NAME FROM qm_demo WHERE CITY = '##CITY##' ORDER BY AGE DESC;",
			"CITY", "Shanghai");
		assertEquals(dp.toString(), 0, dp.getStatus());
		assertEquals("peggy,oscar", values(dp, "NAME"));
	}

	@Test
	public void job06_transactionsOnOneConnection() throws Exception
	{
		Socket s = new Socket("localhost", m_port);
		try
		{
			String[] insert = {"SQL_TEMPLATE_FILENAME", "qm_demo_insert", "NAME", "tx", "CITY", "Tianjin", "AGE", "30"};
			String[] count = {"SQL_TEMPLATE_FILENAME", "qm_demo_select", "CITY", "Tianjin"};
			assertEquals(0, SqlTemplateFile.beginTrans(s));
			assertEquals(0, ask(s, insert).getStatus());
			assertEquals("1", ask(s, count).getValue("ROW_COUNT"));
			assertEquals(0, SqlTemplateFile.rollBack(s));
			// The inserted row was visible on the same connection before the rollback and is gone
			// after it.
			assertEquals("0", ask(s, count).getValue("ROW_COUNT"));

			assertEquals(0, SqlTemplateFile.beginTrans(s));
			ask(s, insert);
			assertEquals(0, SqlTemplateFile.commit(s));
			assertEquals(0, SqlTemplateFile.beginTrans(s));
			ask(s, insert);
			assertEquals(0, SqlTemplateFile.endTrans(s));
		}
		finally
		{
			s.close();
		}
		// Counting on a new connection gives 2: the committed insert and the one closed by
		// endTrans both persisted, and the rolled-back one did not.
		assertEquals("2", ask("SQL_TEMPLATE_FILENAME", "qm_demo_select", "CITY", "Tianjin").getValue("ROW_COUNT"));
	}

	@Test
	public void job07_currentTime() throws Exception
	{
		long before = System.currentTimeMillis();
		DataPacket dp = ask("OPERATION", "QM_CURRENT_TIME");
		assertEquals(0, dp.getStatus());
		// The GMT value is epoch milliseconds and must fall between the time before the request
		// and the time after it.
		long gmt = Long.parseLong(dp.getValue("QM_GMT_CURRENT_TIME"));
		assertTrue(gmt >= before && gmt <= System.currentTimeMillis());
		String now = dp.getValue("QM_CURRENT_TIME");
		String next = dp.getValue("QM_NEXTYEAR_TIME");
		// The local time is 14 characters long, and the next-year value's first four digits are
		// one greater.
		assertEquals(14, now.length());
		assertEquals(Integer.parseInt(now.substring(0, 4)) + 1, Integer.parseInt(next.substring(0, 4)));
	}

	@Test
	public void job08_accessCheck() throws Exception
	{
		// The last slot is the QM_USER value; it is replaced for each case, so ask never adds
		// alice.
		String[] query = {"SQL_TEMPLATE_FILENAME", "qm_demo_select", "CITY", "Shanghai", "QM_USER", null};
		query[5] = "mallory";	// USER_STATUS=0
		assertError(qm.SYS_ACCESSDENIED, ask(query));
		query[5] = "nobody";	// qm_user 中没有
		DataPacket dp = ask(query);
		assertError(qm.PACKET_NOVALUE, dp);
		assertTrue(dp.getValue("QM_RETURN_ERROR_INFO").contains("没有设置该用户身份检查记录"));
		query[5] = "alice";
		assertEquals("oscar,peggy", values(ask(query), "NAME"));
		query[5] = "";	// 包中没有用户名
		assertError(qm.PACKET_NOVALUE, ask(query));
	}

	@Test
	public void job09_ifdefKeepsDatabaseTypeLines() throws Exception
	{
		DataPacket dp = ask("SQL_TEMPLATE_FILENAME", "qm_demo_ifdef", "CITY", "Beijing");
		assertEquals(dp.toString(), 0, dp.getStatus());
		assertEquals("alice,bob,carol", values(dp, "NAME"));
		String sql = dp.getValue("SQL_SCRIPT_RUNTIME");
		// Only the mysql branch survives (LIMIT 3); the other branch and every directive line are
		// removed from the SQL that runs.
		assertTrue(sql, sql.contains("LIMIT 3") && !sql.contains("ROWNUM") && !sql.contains("#"));
	}

	@Test
	public void job10_templateCache() throws Exception
	{
		assertEquals("alice", values(ask("SQL_TEMPLATE_FILENAME", "qm_cache_probe"), "NAME"));
		write(new File(m_dir, "templates/qm_cache_probe.sql"), "-- SELECT NAME FROM qm_demo WHERE ID = 2;\n");
		// With SqlTemplateCache=YES, the rewritten file (ID = 2) is ignored and the cached ID = 1
		// query still returns alice.
		assertEquals("alice", values(ask("SQL_TEMPLATE_FILENAME", "qm_cache_probe"), "NAME"));
	}

	@Test
	public void job11_maskedCredentials() throws Exception
	{
		// PropertiesFile returns the raw masked text, while qm holds the values ThreeDes
		// decrypted.
		String masked = PropertiesFile.getProperties("DB_USER");
		assertFalse(masked.equals("qm"));
		assertEquals("qm", qm.getUser());
		assertEquals(DB_PASSWORD, qm.getPassword());
	}

	@Test
	public void job13_bigValuesOverTheWire() throws Exception
	{
		// 4 字节值长度：模板和返回的 SQL_SCRIPT_RUNTIME 都超过 65535 字节
		char[] pad = new char[70000];
		java.util.Arrays.fill(pad, ' ');
		// This static switch selects the 4-byte length format; it is reset in finally so later
		// tests use the short format again.
		NameValuePair._BIGDATA_ = true;
		try
		{
			// The 70000 spaces between WHERE and CITY keep the SQL valid while making the template
			// longer than 65535 bytes.
			DataPacket dp = ask("OPERATION", "DO_USER_OPERATION", "SQL_TEMPLATE_FILENAME", "big",
				"SQL_TEMPLATE_CONTENT", "-- SELECT NAME FROM qm_demo WHERE" + new String(pad) + "CITY = 'Shanghai' ORDER BY ID;");
			assertEquals(0, dp.getStatus());
			assertEquals("oscar,peggy", values(dp, "NAME"));
			assertTrue(dp.getValue("SQL_SCRIPT_RUNTIME").length() > 70000);
		}
		finally
		{
			NameValuePair._BIGDATA_ = false;
		}
	}

	// ---------------- 出错的路径 ----------------

	@Test
	public void errorMissingNecessaryItem() throws Exception
	{
		// qm_demo_select needs CITY, so a request without it is refused as a missing value.
		assertError(qm.PACKET_NOVALUE, ask("SQL_TEMPLATE_FILENAME", "qm_demo_select"));
	}

	@Test
	public void errorUnknownOrMissingTemplate() throws Exception
	{
		// No template file has this name and the packet has no template content, so the file is
		// reported as not found.
		assertError(qm.TEMP_FILENOTFOUND, ask("SQL_TEMPLATE_FILENAME", "no_such_template"));
		// execute 抛出的 IllegalArgumentException 也以错误状态返回
		assertError(qm.SYS_SYNTAXERROR, ask("CITY", "Beijing"));
	}

	@Test
	public void errorUpdateRefused() throws Exception
	{
		String[] insert = {"SQL_TEMPLATE_FILENAME", "qm_demo_insert", "NAME", "no", "CITY", "Harbin", "AGE", "1"};
		// 与配置 QM_UPDATEALLOW=0 相同：qm.Settings 把它读进这个静态变量
		qm.m_qmUpdateAllow = 0;
		// While update is disallowed, the insert template is refused; the flag is restored before
		// the next request.
		try
		{
			assertError(qm.SYS_ACCESSDENIED, ask(insert));
		}
		finally
		{
			qm.m_qmUpdateAllow = 1;
		}
		// The same insert is repeated with SQL_READ_ONLY=YES added at the end.
		String[] readOnly = new String[insert.length + 2];
		System.arraycopy(insert, 0, readOnly, 0, insert.length);
		readOnly[insert.length] = "SQL_READ_ONLY";
		readOnly[insert.length + 1] = "YES";
		assertError(qm.SYS_IOERROR, ask(readOnly));
		// Neither refused insert left a Harbin row.
		assertEquals("0", ask("SQL_TEMPLATE_FILENAME", "qm_demo_select", "CITY", "Harbin").getValue("ROW_COUNT"));
	}

	@Test
	public void errorSql() throws Exception
	{
		DataPacket dp = ask("OPERATION", "DO_USER_OPERATION", "SQL_TEMPLATE_FILENAME", "bad",
			"SQL_TEMPLATE_CONTENT", "-- SELECT NO_SUCH_COLUMN FROM qm_demo;");
		// The unknown column is reported by the database and returned as SQL_EXCEPTION with error
		// text.
		assertError(qm.SQL_EXCEPTION, dp);
	}

	@Test
	public void errorKeptPerTemplateInstance() throws Exception
	{
		// 两个请求各自的 SqlTemplateFile：一个的出错信息不被另一个覆盖
		SqlTemplateFile a = new SqlTemplateFile(m_config.getPath());
		SqlTemplateFile b = new SqlTemplateFile(m_config.getPath());
		a.error(qm.TEMP_FILENOTFOUND, "a");
		b.error(qm.SQL_EXCEPTION, "b");
		assertEquals(qm.TEMP_FILENOTFOUND, a.getLastError());
		assertEquals("a", a.getLastErrorInfo());
	}

	@Test
	public void failedUpdateClosesStatement() throws Exception
	{
		// 记下连接上准备的语句；NAME 不能为空，执行出错
		final Vector statements = new Vector();
		// The proxy forwards every Connection call to m_db and records each PreparedStatement it
		// returns, so the statement can be checked after executeUpdate fails.
		Connection conn = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Connection.class},
			(proxy, m, args) -> {
				Object r = m.invoke(m_db, args);
				if (r instanceof PreparedStatement)
					statements.add(r);
				return r;
			});
		Vector bind = new Vector();
		bind.add("NAME");
		try
		{
			// With three empty packets the NAME bind variable has no value, so executeUpdate must
			// throw SQLException; reaching fail() means it did not.
			DatabaseConnectionPool.executeUpdate(conn, "INSERT INTO qm_demo (NAME, CITY) VALUES (?, 'x')", 1, bind,
				new DataPacket(), new DataPacket(), new DataPacket());
			fail();
		}
		catch (SQLException e)
		{
			// The first prepared statement must be closed even though the update threw.
			assertTrue(((PreparedStatement) statements.get(0)).isClosed());
		}
	}

	@Test
	public void configWithoutThreadsUsesDefault() throws Exception
	{
		// QM_THREADS、QM_UPDATEALLOW 是可选的，没有 QM_UPDATEALLOW 时不允许更新；读完后恢复测试服务器的配置
		File noThreads = new File(m_dir, "no-threads.properties");
		// A copy of the live config with both optional lines removed.
		write(noThreads, new String(Files.readAllBytes(m_config.toPath())).replace("QM_THREADS=3\n", "").replace("QM_UPDATEALLOW=1\n", ""));
		try
		{
			// Settings rereads the static configuration used by the running server; the finally
			// block loads the test config again.
			qm.Settings(noThreads.getPath());
			assertEquals(m_port, qm.getTcpPort());
			// With no QM_UPDATEALLOW line the value is 0, which refuses updates.
			assertEquals(0, qm.m_qmUpdateAllow);
		}
		finally
		{
			qm.Settings(m_config.getAbsolutePath());
		}
	}

	@Test
	public void malformedConfigFileClosed() throws Exception
	{
		// 配置文件内容有错，读的时候出错：文件仍要关闭
		File bad = new File(m_dir, "bad.properties");
		write(bad, "QM_TCP_PORT=\\uZZZZ\n");
		// The config file setting is global; it is pointed back at the test config in finally.
		PropertiesFile.setConfigFile(bad.getPath());
		try
		{
			PropertiesFile.getProperties("QM_TCP_PORT");
			fail("读出了有错的配置");
		}
		catch (IllegalArgumentException expected)
		{
		}
		finally
		{
			PropertiesFile.setConfigFile(m_config.getAbsolutePath());
		}
		// No descriptor of this process may still point to the bad file after the failed read.
		assertEquals(0, openCount(bad));
	}

	/** 本进程打开着的 f 的个数（Linux 的 /proc/self/fd） */
	static int openCount(File f) throws IOException
	{
		int n = 0;
		// Each entry is a symbolic link from an open descriptor to its target.
		File[] fds = new File("/proc/self/fd").listFiles();
		for (int i = 0; i < fds.length; i++)
		{
			try
			{
				// The comparison works because m_dir, and so f, is an absolute path like the link
				// targets.
				if (Files.readSymbolicLink(fds[i].toPath()).equals(f.toPath()))
					n++;
			}
			catch (IOException e)
			{
				// 列出后已关闭
			}
		}
		return n;
	}

	@Test
	public void clientClosedWhenNoDatabaseConnection() throws Exception
	{
		// 池中的连接都被占用时工作线程取不到连接：客户的连接被关闭，不是一直等着
		Vector taken = new Vector();
		// Takes up to 3 connections (the pool size), retrying up to 50 times with 100 ms sleeps
		// while getConnection returns null.
		for (int i = 0; i < 50 && taken.size() < 3; i++)
		{
			ConnectionWrapper cw = DatabaseConnectionPool.getConnection();
			if (cw != null)
				taken.add(cw);
			else
				Thread.sleep(100);
		}
		Socket s = new Socket("localhost", m_port);
		try
		{
			s.setSoTimeout(5000);
			// read returns -1 once the server closes the socket; the 5 s timeout makes the test
			// fail instead of hanging.
			assertEquals(-1, s.getInputStream().read());
		}
		finally
		{
			s.close();
			// Closes each taken wrapper's JDBC connection.
			for (int i = 0; i < taken.size(); i++)
				((ConnectionWrapper) taken.get(i)).connection.close();
		}
	}

	@Test
	public void errorUsageWithoutConfigFile() throws Exception
	{
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Standard output is captured for the check below, and standard error is discarded.
		System.setOut(new PrintStream(bos, true));
		System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
		try
		{
			Socket_server.main(new String[0]);
			Socket_server.main(new String[] {"-f", new File(m_dir, "missing.properties").getPath()});
		}
		finally
		{
			System.setOut(out);
			System.setErr(err);
		}
		String printed = bos.toString();
		// The usage line must appear twice, once for no arguments and once for a missing file:
		// text with two occurrences mid-output splits into 3 pieces, and 3 - 1 = 2.
		assertEquals(printed, 2, printed.split("Usage  :  Socket_server -f ConfigFileName").length - 1);
	}
}
