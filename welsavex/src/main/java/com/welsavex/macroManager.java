/*
 * Filters template lines through nested #ifdef, #else and #endif blocks against one database type
 * in a single pass. A stack holds the state of each enclosing block, and kept lines are joined
 * with one newline between them.
 */
package com.welsavex;

import java.util.Vector;

/**
 * 模板中的条件宏：#ifdef 名称 / #else / #endif。
 * <p>名称与 QM_DATABASETYPE 相同(不分大小写)时保留 #ifdef 与 #else(或 #endif)之间的行，
 * 否则保留 #else 与 #endif 之间的行；宏所在的行本身去掉。宏可以嵌套。</p>
 */
public class macroManager
{
	/**
	 * 按数据库类型处理模板中的条件宏.
	 *
	 * @param template	模板内容(多行)
	 * @param dbType	数据库类型，如 mysql、oracle；为空时只保留 #else 部分
	 * @return	处理后的模板内容
	 */
	public static String deleteMacroFrmString(String template, String dbType)
	{
		if (template == null)
			return null;

		StringBuffer sb = new StringBuffer();
		// 每层宏一个元素：{外层是否保留, 名称是否相同}
		Vector stack = new Vector();
		// True only while every enclosing block is being kept; once an outer block drops lines, no
		// inner match can turn it back on.
		boolean keep = true;
		boolean first = true;
		// A limit of -1 keeps trailing empty strings, so a template ending in a newline, e.g.
		// "a\nb\n", comes back as "a\nb\n".
		String[] lines = template.split("\n", -1);
		for (int i = 0; i < lines.length; i++)
		{
			// Directives are matched on the trimmed line. An #else or #endif with no open #ifdef
			// is treated as an ordinary line and is emitted when keep is true.
			String line = lines[i].trim();
			if (isDirective(line, "#ifdef"))
			{
				String name = line.substring(6).trim();
				// A null dbType never matches, so only #else parts survive. The name comparison
				// ignores case and the spaces around dbType.
				boolean match = dbType != null && name.equalsIgnoreCase(dbType.trim());
				stack.addElement(new boolean[] {keep, match});
				keep = keep && match;
			}
			else if (isDirective(line, "#else") && stack.size() > 0)
			{
				boolean[] top = (boolean[]) stack.lastElement();
				// Example with dbType mysql: in "#ifdef oracle ... #else", keep is false in the
				// first part and turns true here, provided the enclosing block was kept.
				keep = top[0] && !top[1];
			}
			else if (isDirective(line, "#endif") && stack.size() > 0)
			{
				keep = ((boolean[]) stack.lastElement())[0];
				stack.removeElementAt(stack.size() - 1);
			}
			else if (keep)
			{
				if (!first)
					sb.append('\n');
				// The untrimmed line is appended, so indentation is preserved; trimming is used
				// only to detect directives.
				sb.append(lines[i]);
				first = false;
			}
		}
		return sb.toString();
	}

	private static boolean isDirective(String line, String directive)
	{
		if (!line.regionMatches(true, 0, directive, 0, directive.length()))
			return false;
		// Whitespace or the end of the line must follow the directive, so "#endif;" or "#ifdefx"
		// is plain text, while "#IFDEF mysql" is a directive.
		return line.length() == directive.length()
			|| Character.isWhitespace(line.charAt(directive.length()));
	}
}
