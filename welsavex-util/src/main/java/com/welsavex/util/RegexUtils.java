package com.welsavex.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正则表达式工具：判断匹配、去掉匹配部分、替换最后一处匹配。
 */
public class RegexUtils {

	/**
	 * 文本中是否有与正则匹配的部分（用"^"、"$"限定首尾）
	 * 
	 * @param text
	 *            文本
	 * @param regex
	 *            正则表达式
	 * @return true：有匹配
	 */
	public static boolean matches(String text, String regex) {
		// find() accepts a match anywhere in the text. The whole text must match only when the
		// regex is anchored with "^" and "$".
		return Pattern.compile(regex).matcher(text).find();
	}

	/**
	 * 同matches，但不区分大小写
	 * 
	 * @param text
	 *            文本
	 * @param regex
	 *            正则表达式
	 * @return true：有匹配
	 */
	public static boolean matchesIgnoreCase(String text, String regex) {
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text).find();
	}

	/**
	 * 去掉文本中所有与正则匹配的部分，如 exceptMatches("user:pass", ":.*") 得到 "user"
	 * 
	 * @param text
	 *            文本
	 * @param regex
	 *            正则表达式
	 * @return 余下的文本
	 */
	public static String exceptMatches(String text, String regex) {
		// Every match is removed. For example, exceptMatches("a:b:c", ":.*") gives "a" because the
		// first match runs to the end.
		return Pattern.compile(regex).matcher(text).replaceAll("");
	}

	/**
	 * 将文本中最后一处与正则匹配（不区分大小写）的部分替换为给定字串；没有匹配时原样返回
	 * 
	 * @param text
	 *            文本
	 * @param regex
	 *            正则表达式
	 * @param replacement
	 *            替换的字串（按字面使用）
	 * @return 替换后的文本
	 */
	public static String replaceLastIgnoreCase(String text, String regex, String replacement) {
		Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text);
		int start = -1;
		int end = -1;
		// Matches do not overlap, so the kept bounds are those of the last non-overlapping match.
		// For example, "aaa" with "aa" keeps the match at 0.
		while (m.find()) {
			start = m.start();
			end = m.end();
		}
		if (start < 0) {
			return text;
		}
		// The replacement is concatenated, so "$" and "\" in it are taken literally.
		return text.substring(0, start) + replacement + text.substring(end);
	}
}
