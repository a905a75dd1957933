/*
 * Prompts and reads one line as a char array. It uses the console's no-echo read only when reading
 * System.in from a terminal, and otherwise reads the stream byte by byte.
 */
package com.welsavex;

import java.io.Console;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读取口令：显示提示后读一行。
 * <p>在终端上不回显输入；从管道读时一次读一个字节，读到行尾为止，
 * 与 QmTool 读登录名的方式相同，下一次调用仍能读到下一行。</p>
 */
public class PasswordField
{
	/**
	 * @param in	输入流(通常是 System.in)
	 * @param prompt	提示
	 * @return	读到的口令(不含行尾)；输入已结束时返回空数组
	 */
	public static char[] getPassword(InputStream in, String prompt) throws IOException
	{
		Console console = System.console();
		if (console != null && in == System.in)
		{
			char[] password = console.readPassword("%s", prompt);
			// readPassword gives null at end of input.
			return password == null ? new char[0] : password;
		}

		System.out.print(prompt);
		System.out.flush();
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
		{
			// Dropping carriage returns handles CRLF line endings.
			if (c != '\r')
				sb.append((char) c);
		}
		// 与终端上一样，输入之后换行
		System.out.println();
		char[] password = new char[sb.length()];
		sb.getChars(0, sb.length(), password, 0);
		return password;
	}
}
