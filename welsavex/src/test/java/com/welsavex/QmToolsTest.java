/*
 * Tests that run without a server: QmTool's interactive masking, splitSql's table and clause
 * lookups, and the wire format shared by com.welsavex.framework.DataPacket and the QM DataPacket.
 * run swaps in standard input, captures standard output around one main call and restores both in
 * finally. masked then pulls a bracketed value out of the captured text so it can be decrypted
 * with ThreeDes.
 */
package com.welsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * 不经服务器的 QM 作业：QmTool 掩码、splitSql、两套 DataPacket 之间的包格式。
 */
public class QmToolsTest
{
	/** 运行 main，给它标准输入，返回它的标准输出 */
	static String run(Runnable main, String stdin)
	{
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The input text is ASCII, so the default charset used by getBytes does not change it.
		System.setIn(new ByteArrayInputStream(stdin.getBytes()));
		System.setOut(new PrintStream(bos, true));
		try
		{
			main.run();
		}
		finally
		{
			System.setIn(in);
			System.setOut(out);
		}
		return bos.toString();
	}

	static String masked(String printed, String name)
	{
		// Group 1 is everything between name=[ and the next ]; the Base64 alphabet has no ], so
		// the whole masked value is captured.
		Matcher m = Pattern.compile(name + "=\\[([^\\]]*)\\]").matcher(printed);
		assertTrue(printed, m.find());
		return m.group(1);
	}

	@Test
	public void job12_qmToolMasksLoginAndPassword()
	{
		// The input is user qm, then the mismatched pair wrong/again, then the matching pair
		// qm_pw/qm_pw; decrypting the printed values gives back qm and qm_pw.
		String printed = run(() -> QmTool.main(new String[0]), "qm\nwrong\nagain\nqm_pw\nqm_pw\n");
		assertEquals("qm", ThreeDes.decrypt(masked(printed, "DB_USER")));
		assertEquals("qm_pw", ThreeDes.decrypt(masked(printed, "DB_PASSWORD")));

		// The entries a to f never form a matching pair, so the tool gives up and prints no
		// DB_USER line.
		printed = run(() -> QmTool.main(new String[0]), "qm\na\nb\nc\nd\ne\nf\n");
		assertTrue(printed, printed.contains("Authentication information cannot be recovered"));
		assertTrue(printed, !printed.contains("DB_USER="));
	}

	@Test
	public void job25_tableNameAndWhere()
	{
		// splitSql.main runs with empty input, and its printed table lists are checked for each
		// statement type.
		String printed = run(() -> splitSql.main(new String[0]), "");
		assertTrue(printed, printed.contains("[ICA_USER , ICA_CERT WHERE USER_NAME = 'ABC'"));
		assertTrue(printed, printed.contains("insert:ICA_USER\n"));
		assertTrue(printed, printed.contains("update:ICA_USER\n"));
		assertTrue(printed, printed.contains("SELECT:ICA_USER,ICA_CERT,ICA_DES\n"));
		// 查询的表名不带子句前的空格；没有 FROM 的查询取不到表名，报错
		assertEquals("QM_DEMO", new splitSql("SELECT * FROM qm_demo WHERE ID = 5").getTableName());
		// A query without FROM has no table name, so the constructor must throw
		// IllegalArgumentException.
		try
		{
			new splitSql("SELECT 1");
			fail("没有表名的查询也通过了");
		}
		catch (IllegalArgumentException expected)
		{
		}
		// LOB 路径的用法：表名和最后一个 WHERE 子句
		String sql = "UPDATE qm_demo SET NAME = 'x' WHERE ID = 5";
		// Table names come back in upper case: qm_demo gives QM_DEMO.
		assertEquals("QM_DEMO", new splitSql(sql).getTableName());
		// strrstr returns the text from the last occurrence to the end of the string.
		assertEquals("WHERE ID = 5", splitSql.strrstr(sql, "WHERE "));
		// 带子查询的插入和更新按目标表；部分匹配之后的位置也要找
		assertEquals("QM_LOG", new splitSql("INSERT INTO qm_log SELECT * FROM qm_demo").getTableName());
		// The subquery's FROM qm_user is not taken; the table named after UPDATE is.
		assertEquals("QM_DEMO", new splitSql("UPDATE qm_demo SET AGE = (SELECT MAX(AGE) FROM qm_user) WHERE ID = 5").getTableName());
		// The text after the match is kept as it is, double space included.
		assertEquals("WHERE  ID = 5", splitSql.strrstr("UPDATE qm_demo SET AGE = 1 WHERE  ID = 5", "WHERE "));
		// In "aab" the attempt at index 0 fails on the second character, and the match found at
		// index 1 gives "ab".
		assertEquals("ab", splitSql.strstr("aab", "ab"));
		assertEquals("ab", SqlTemplateFile.strstr("aab", "ab"));
		// When the pattern does not occur, null is returned.
		assertEquals(null, SqlTemplateFile.strstr("abc", "cd"));
	}

	@Test
	public void frameworkPacketReadByQmPacketInBothModes() throws Exception
	{
		char[] big = new char[70000];
		Arrays.fill(big, 'b');
		try
		{
			// Version 1 sends Chinese text in the short-length format. Version 2 sends a
			// 70000-character value, with _BIGDATA_ set so the QM reader expects 4-byte lengths.
			for (int version = 1; version <= 2; version++)
			{
				com.welsavex.framework.NameValuePair.setVersion(version);
				NameValuePair._BIGDATA_ = version == 2;
				String value = version == 2 ? new String(big) : "中文值";
				com.welsavex.framework.DataPacket out = new com.welsavex.framework.DataPacket();
				out.setStatus(qm.PACKET_NOVALUE);
				out.add("SQL_TEMPLATE_FILENAME", "qm_demo_select");
				out.add("VALUE", value);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int length = out.serialize(bos);
				// serialize returns the length of the packet body, which excludes the 4 bytes
				// written before it.
				assertEquals(4 + length, bos.size());

				DataPacket in = DataPacket.getInstance(new ByteArrayInputStream(bos.toByteArray()));
				assertEquals(qm.PACKET_NOVALUE, in.getStatus());
				assertEquals("qm_demo_select", in.getValue("SQL_TEMPLATE_FILENAME"));
				assertEquals(value, in.getValue("VALUE"));
			}
		}
		finally
		{
			// Both static switches go back to version 1 and short lengths for the rest of the JVM.
			com.welsavex.framework.NameValuePair.setVersion(1);
			NameValuePair._BIGDATA_ = false;
		}
		// 小包(老协议)的值长度只有 2 字节：超过 65535 字节的值报错，不写出错乱的包
		DataPacket qmPacket = new DataPacket();
		qmPacket.add("VALUE", new String(big));
		com.welsavex.framework.DataPacket frameworkPacket = new com.welsavex.framework.DataPacket();
		frameworkPacket.add("VALUE", new String(big));
		try
		{
			// In the short format a value longer than 65535 bytes must be refused with an
			// IOException instead of a truncated length.
			qmPacket.serialize(new ByteArrayOutputStream());
			fail("QM 的包");
		}
		catch (IOException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("65535"));
		}
		try
		{
			// The framework packet must refuse the same oversized value in the same way.
			frameworkPacket.serialize(new ByteArrayOutputStream());
			fail("framework 的包");
		}
		catch (IOException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("65535"));
		}
	}
}
