/*
 * Turns a SQL template into JDBC statements and runs them with values taken from name/value
 * packets. init gets the template text from the cache in qm.m_templateHashTable or from a .sql
 * file, strips macros, applies a read-only check and splits the text into statements at "--" and
 * ";". getModuleSqlScript then hands these statements out in order. replaceItem rewrites one
 * statement through a fixed sequence of passes and records bind, CLOB and BLOB names in instance
 * vectors, which getRecords or executeUpdateSql read to bind parameters. Static helpers run
 * transactions either directly on a Connection or by exchanging flag packets over a Socket.
 */
package com.welsavex;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/**
 * Each instance holds one template's parse state: its statement list, the cursor into that list,
 * and the name vectors that replacement fills and execution reads.
 */
public class SqlTemplateFile {

	/**
	 * Base name without extension; init builds the file path by appending ".sql" to it.
	 */
	public String m_sqlTemplateName = null;

	/**
	 * One logger shared by all instances; the static helpers prefix their messages with the
	 * current thread name because they have no threadID.
	 */
	static Category m_logger = Category.getInstance(SqlTemplateFile.class.getName());

	/**
	 * Full file path, built by init or passed to setSqlTemplateInfo; it is also the key source for
	 * the template cache.
	 */
	private String m_sqlTemplatePathName = null;

	/**
	 * Rendered with Date.toString and read only by toString.
	 */
	private String m_lastModifiedTime = null;

	/**
	 * Template text. If it is non-null before init, init does not read the file; after init it
	 * holds the macro-processed text.
	 */
	private String m_sqlTemplate = null;

	/**
	 * Names of :: items in order of appearance, one entry per '?' produced, so position n in this
	 * vector feeds the n-th parameter.
	 */
	private Vector m_bindValueNameVector = null;

	/**
	 * Names of @@ items. findValue falls through from the CLOB case, so each of these names also
	 * lands in m_BlobNameVector.
	 */
	private Vector m_ClobNameVector = null;

	/**
	 * Names of !! items, plus every @@ name because of the fall-through in findValue.
	 */
	private Vector m_BlobNameVector = null;

	/**
	 * Statements split out of the template, trimmed and kept in template order.
	 */
	public Vector m_stfVector = null;

	public String m_sql = null;

	/**
	 * Index of the next statement getModuleSqlScript returns; it starts at 0 and only grows.
	 */
	private int m_nextSqlSentenceNum = 0;

	/**
	 * Set only through error(); a later successful call does not clear it, so it keeps the most
	 * recent failure.
	 */
	public String m_errorInfo = null;
	public int m_errorNumber = 0;

	public boolean m_isAllowUpdate = false;

	/**
	 * Thread name captured when the instance is built and used as a log prefix, even if the
	 * instance is later used on another thread.
	 */
	String threadID = "";

	/**
	 * The delegating constructor configures log4j first, so the configuration is applied even when
	 * the null name is then rejected.
	 */
	public SqlTemplateFile(String templateFileName, String configFileName) {
		this(configFileName);

		if (templateFileName == null)
			throw new IllegalArgumentException("输入的模板名称为空值");

		m_sqlTemplateName = templateFileName;
	}

	/**
	 * PropertyConfigurator.configure reconfigures log4j for the whole process, so each new
	 * instance reapplies the given file.
	 */
	public SqlTemplateFile(String configFileName) {

		PropertyConfigurator.configure(configFileName);

		threadID = Thread.currentThread().getName();
		m_logger.debug("[" + threadID + "]" + "配置文件为[" + configFileName + "]");
	}

	/**
	 * Returns false only when SQL_READ_ONLY is YES (any case) and the trimmed template starts with
	 * an INSERT, UPDATE or DELETE marker after "--", with or without a space. For example,
	 * "--update t set a=1" gives false and "--select ..." gives true. When the flag is YES,
	 * m_sqlTemplate must already be set.
	 */
	public boolean isGoOnRun(DataPacket input) {
		String value = getValue("SQL_READ_ONLY", input);
		if (value == null || value.length() == 0) {
			return true;
		} else if (value.compareToIgnoreCase("YES") == 0) {
			// regionMatches ignores case here; its length argument is 9 for the "-- X" forms and 8
			// for the "--X" forms.
			value = m_sqlTemplate.trim();
			if (value.regionMatches(true, 0, "-- INSERT", 0, 9)
				|| value.regionMatches(true, 0, "-- UPDATE", 0, 9)
				|| value.regionMatches(true, 0, "-- DELETE", 0, 9)
				|| value.regionMatches(true, 0, "--INSERT", 0, 8)
				|| value.regionMatches(true, 0, "--UPDATE", 0, 8)
				|| value.regionMatches(true, 0, "--DELETE", 0, 8)) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	public String getLastErrorInfo() {
		return m_errorInfo;
	}

	public int getLastError() {
		return m_errorNumber;
	}

	/**
	 * Both fields are overwritten on every call, so when readSqlTempleteOnLine calls this twice in
	 * a row, getLastErrorInfo returns the exception message, not the first text.
	 */
	public void error(int errNum, String errInfo) {
		m_errorNumber = errNum;
		m_errorInfo = errInfo;
		m_logger.error("[" + threadID + "]" + m_errorInfo);
	}

	/**
	 * File.lastModified returns 0 for a missing file, so in that case the stored time shows the
	 * epoch instead of failing.
	 */
	public void setSqlTemplateInfo(String name, String pname, String template) {
		m_sqlTemplateName = name;
		m_sqlTemplatePathName = pname;

		File file = null;
		file = new File(pname);
		Date date = null;
		date = new Date(file.lastModified());
		file = null;
		m_lastModifiedTime = date.toString();
		date = null;

		m_sqlTemplate = template;

		return;
	}

	public String toString() {
		String strTmp = "[路径名称] = " + m_sqlTemplatePathName + "\n";
		strTmp += "[模板名称] = " + m_sqlTemplateName + "\n";
		strTmp += "[修改时间] = " + m_lastModifiedTime + "\n";
		strTmp += "[模板内容] = " + m_sqlTemplate + "\n";

		return strTmp;
	}

	private String getTemplateName() {
		return m_sqlTemplateName;
	}

	/**
	 * Returns 0 on success and -1 after recording an error. The steps are: build the path, load
	 * the text unless it was preset, strip macros for the database type, reject empty text, apply
	 * the read-only check, create fresh vectors, then split. readSqlTempleteOnLine and
	 * putSqlScriptIntoArray record their own errors before throwing, so those catches only return.
	 */
	public int init(DataPacket input) {
		StringBuffer strBuff = new StringBuffer();
		m_logger.info("[" + threadID + "]" + "[读模板] = [" + getTemplateName() + "]");
		try {
			// An IllegalArgumentException from qm.getSqlPath is recorded with the SYS_SETTINGERROR
			// code.
			strBuff.append(qm.getSqlPath());
		} catch (IllegalArgumentException e) {
			error(qm.SYS_SETTINGERROR, e.getMessage());
			return -1;
		}

		// The path is built by plain string concatenation, so the prefix must end with a
		// separator: "/data/sql/" plus "q1" gives "/data/sql/q1.sql".
		strBuff.append(m_sqlTemplateName + ".sql");
		
		m_sqlTemplatePathName = strBuff.toString();
		m_logger.debug(
			"[" + threadID + "]" + "[模板详细路径] = ["
				+ m_sqlTemplatePathName
				+ "]");
		// 模板已由 setSqlTemplate 给出时(DO_USER_OPERATION)不再读文件
		if (m_sqlTemplate == null)
		try {
			// trim drops the trailing space and newline that the reader adds after the last line.
			m_sqlTemplate = readSqlTempleteOnLine(m_sqlTemplatePathName).trim();
		} catch (IllegalArgumentException e) {
			return -1;
		}

		// Macro stripping also runs on a template preset through setSqlTemplate; a null result is
		// caught by the emptiness check below.
		m_sqlTemplate = macroManager.deleteMacroFrmString(m_sqlTemplate, qm.getDBType());

		m_logger.debug("[" + threadID + "]" + "加载模板" + m_sqlTemplateName);

		if (m_sqlTemplate == null || m_sqlTemplate.length() == 0) {
			error(57360, "模板库中模板 '" + m_sqlTemplateName + "' 内容为空值");
			return -1;
		}

		m_logger.debug("[" + threadID + "]" + "模板 '" + getTemplateName() + "' 内容:\n" + m_sqlTemplate);

		// The read-only check runs before the vectors are recreated, so a refused template leaves
		// the previous statement list untouched.
		if (!isGoOnRun(input)) {
			error(57360, "应用设置只读属性,不能执行更新操作!");
			return -1;
		}

		// New vectors on every init keep statements and names from an earlier template from piling
		// up.
		m_stfVector = new Vector();

		m_bindValueNameVector = new Vector();

		m_ClobNameVector = new Vector();

		m_BlobNameVector = new Vector();

		m_logger.debug("[" + threadID + "]" + "分析和分解模板");
		try {
			putSqlScriptIntoArray();
		} catch (IllegalArgumentException e) {
			return -1;
		}
		m_logger.debug(
			"[" + threadID + "]" + "模板 '"
				+ m_sqlTemplateName
				+ "' 中有 "
				+ size(m_stfVector)
				+ " 条标准SQL语句");

		return 0;
	}

	/**
	 * add, remove, elementAt and size are thin wrappers over Vector; elementAt casts, so the
	 * vectors may hold only Strings.
	 */
	public void add(Vector v, String sql) {
		v.addElement(sql);
	}

	public void remove(Vector v, String sql) {
		v.removeElement(sql);
	}

	public String elementAt(Vector v, int i) {
		return (String) v.elementAt(i);
	}

	public int size(Vector v) {
		return v.size();
	}

	/**
	 * Enumerates the split statements; before init, m_stfVector is null and this call throws
	 * NullPointerException.
	 */
	public Enumeration elements() {
		return m_stfVector.elements();
	}

	/**
	 * Sums the character lengths of all elements, e.g. ["ab", "cde"] gives 5.
	 */
	public int getSize(Vector v) {
		int Total = 0;
		for (int i = 0; i < size(v); i++) {
			Total += elementAt(v, i).length();
		}
		if (Total > Integer.MAX_VALUE) {
			throw new IllegalStateException("SQL语句的总长度越界");
		} else
			return Total;
	}

	/**
	 * Looks up cached text by the file's base name. Returns null when caching is off, the table is
	 * empty or the name is absent. Any exception, including a null name or a name lacking ".sql"
	 * (substring with index -1), empties the entire table.
	 */
	public static String getTemplate(String name) {
		try {
			if (!qm.m_useSqlTemplateCache)
				return null;
			String templateName = null;
			File file = null;
			file = new File(name);
			// Key is the file name up to ".sql": "/x/sql/q1.sql" gives "q1".
			templateName = file.getName().substring(0, file.getName().indexOf(".sql"));
			file = null;

			if (qm.m_templateHashTable.size() == 0)
				return null;
			if (qm.m_templateHashTable.containsKey(templateName))
				return (String) qm.m_templateHashTable.get(templateName);
			else
				return null;
		} catch (NullPointerException npe) {
			qm.m_templateHashTable.clear();
			npe.printStackTrace();
			m_logger.error("[" + Thread.currentThread().getName() + "]" + "模板名称为空值");
			return null;
		} catch (Exception e) {
			qm.m_templateHashTable.clear();
			e.printStackTrace();
			m_logger.error("[" + Thread.currentThread().getName() + "]" + "getTemplate失败:" + e.getStackTrace());
			return null;
		}
	}

	/**
	 * Stores text under the same base-name key getTemplate uses and returns 0. Returns -1 for null
	 * or empty text or a null name. A name without ".sql" throws StringIndexOutOfBoundsException,
	 * which this method does not catch.
	 */
	public static int setTemplate(String name, String sql) {
		try {
			String templateName = null;
			File file = null;
			file = new File(name);
			templateName = file.getName().substring(0, file.getName().indexOf(".sql"));
			file = null;

			// Empty text is never cached, so a template that is all comments is reread from disk
			// on each load.
			if (sql == null || sql.length() <= 0) {
				return -1;
			}

			qm.m_templateHashTable.put(templateName, sql);

			return 0;
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			m_logger.error("[" + Thread.currentThread().getName() + "]" + "模板名称为空值");
			return -1;
		}
	}

	/**
	 * Returns cached text if present. Otherwise it reads the file line by line, drops remarks and
	 * blank lines, normalises each line, caches the result and returns it. Every failure is
	 * recorded through error() and rethrown as IllegalArgumentException carrying that message.
	 */
	public String readSqlTempleteOnLine(String templateFileName) throws IllegalArgumentException {
		try {
			StringBuffer strBuff = new StringBuffer();
			String sql = null;

			sql = getTemplate(templateFileName);
			if (sql == null) {
				BufferedReader inputStream = new BufferedReader(new FileReader(templateFileName));
				try {
					String oneLine = null;
					while ((oneLine = inputStream.readLine()) != null) {
						// deleteRemark runs before trim, so only a '#' in the very first column
						// marks a remark; an indented '#' line is kept as SQL.
						oneLine = deleteRemark(oneLine);
						oneLine = oneLine.trim();
						if (oneLine == null || oneLine.length() == 0)
							continue;
						// A trailing backslash is removed and no space is added, while other lines
						// get a trailing space; every kept line still ends in "\n". For example,
						// "a = 1\" becomes "a = 1\n" and "a = 1" becomes "a = 1 \n".
						if (oneLine.charAt(oneLine.length() - 1) == '\\') {
							oneLine = oneLine.substring(0, oneLine.length() - 1);
						} else {
							oneLine += " ";
						}
						strBuff.append(oneLine + "\n");
					}
				} finally {
					inputStream.close();
				}
				inputStream = null;
				setTemplate(templateFileName, strBuff.toString());
				return strBuff.toString();
			} else {
				return sql;
			}
		} catch (FileNotFoundException fnfe) {
			// A missing file gets its own code, TEMP_FILENOTFOUND, separate from other read
			// failures.
			error(qm.TEMP_FILENOTFOUND, "模板[" + templateFileName + "]未找到");
			throw new IllegalArgumentException(getLastErrorInfo());
		} catch (IOException e) {
			error(qm.SYS_IOERROR, "读模板[" + templateFileName + "]失败");
			error(qm.SYS_IOERROR, e.getMessage());
			throw new IllegalArgumentException(getLastErrorInfo());
		} catch (Exception e) {
			e.printStackTrace(System.err);
			error(qm.SYS_IOERROR, "读模板[" + templateFileName + "]失败");
			error(qm.SYS_IOERROR, e.getMessage());
			throw new IllegalArgumentException(getLastErrorInfo());
		}
	}

	/**
	 * Removes leading spaces and tabs only. The countdown on strLen stops the loop before
	 * charAt(0) can run on an empty string: "\t a" gives "a" and "  " gives "".
	 */
	public String leftTrim(String strString) {
		if (strString == null)
			throw new IllegalArgumentException("输入参数为空值");
		int strLen = strString.length();
		while (strLen-- != 0 && (strString.charAt(0) == ' ' || strString.charAt(0) == '\t'))
			if (strLen > 0)
				strString = strString.substring(1);
			else
				strString = "";
		return strString;
	}

	/**
	 * Mirror of leftTrim for trailing spaces and tabs: "a \t" gives "a" and "\t" gives "".
	 */
	public String rightTrim(String strString) {
		if (strString == null)
			throw new IllegalArgumentException("输入参数为空值");
		int strLen = strString.length();
		while (strLen-- != 0
			&& (strString.charAt(strString.length() - 1) == ' ' || strString.charAt(strString.length() - 1) == '\t'))
			if (strLen > 0)
				strString = strString.substring(0, strString.length() - 1);
			else
				strString = "";
		return strString;
	}

	/**
	 * Returns "" for null. A line starting with '#' is dropped unless it starts with #else, #ifdef
	 * or #endif (any case), which are kept for the macro step. Lines not starting with '#' are
	 * returned unchanged.
	 */
	private String deleteRemark(String sql) {
		if (sql == null) {
			return "";
		} else {
			if (sql.length() == 0)
				return sql;
		}

		// Any '#' line of 4 characters or fewer is dropped; a 5-character one survives only as
		// "#else", because the later checks need at least 6 characters.
		if (sql.charAt(0) == '#') {
			if (sql.length() > 4) {
				String subString = sql.substring(1, 5);
				if (subString.compareToIgnoreCase("else") == 0) {
					return sql;
				}
			} else {
				return "";
			}
			if (sql.length() > 5) {
				String subString = sql.substring(1, 6);
				if (subString.compareToIgnoreCase("ifdef") == 0) {
					return sql;
				}
			} else {
				return "";
			}
			if (sql.length() > 5) {
				String subString = sql.substring(1, 6);
				if (subString.compareToIgnoreCase("endif") == 0) {
					return sql;
				}
			} else {
				return "";
			}

			return "";
		}
		return sql;
	}

	/**
	 * Each "--" moves the statement start to just past the dashes, and each ';' ends a statement
	 * from that start. For example, "--A; --B;" yields ["A", "B"]. Text before the first "--"
	 * counts from offset 0. Throws after recording an error when no template is loaded.
	 */
	private void putSqlScriptIntoArray() throws IllegalArgumentException {
		if (m_sqlTemplate == null) {
			error(qm.SYS_SYNTAXERROR, "模板[" + m_sqlTemplateName + "]内容为空, 无法进行分析和分解");
			throw new IllegalArgumentException(getLastErrorInfo());
		}

		int beginOffSet = 0, size = 0;
		size = m_sqlTemplate.length();
		String sql = null;
		// "--" marks where a statement starts, ";" where it ends
		for (int i = 0; i < size; i++) {
			if (m_sqlTemplate.charAt(i) == '-' && m_sqlTemplate.charAt(i + 1) == '-') {
				beginOffSet = i + 2;
				i++;
			}

			if (m_sqlTemplate.charAt(i) == ';') {
				sql = m_sqlTemplate.substring(beginOffSet, i);
				sql = sql.trim();
				// The character right after each ';' is not examined, so a "--" that begins
				// immediately after ';' is not taken as a new start; the space the reader adds
				// after each line normally separates them.
				i++;
				add(m_stfVector, sql);
			}
		}
		return;
	}

	/**
	 * Hands out statements one at a time in template order and advances the cursor; once all have
	 * been returned, every further call records an error and throws.
	 */
	public String getModuleSqlScript() throws IllegalArgumentException {
		if (m_sqlTemplate == null) {
			error(qm.SYS_SYNTAXERROR, "模板[" + m_sqlTemplateName + "]内容为空, 无法进行提取");
			throw new IllegalArgumentException(getLastErrorInfo());
		}

		if (m_nextSqlSentenceNum >= size(m_stfVector)) {
			error(qm.SYS_SYNTAXERROR, "模板中不再含有SQL语句了");
			throw new IllegalArgumentException(getLastErrorInfo());
		}

		return elementAt(m_stfVector, m_nextSqlSentenceNum++);
	}

	/**
	 * Returns the first value stored under name, or null if there is none. An empty value is also
	 * turned into null, so callers cannot tell "absent" from "empty". A null packet throws
	 * NullPointerException.
	 */
	public static String getValue(String name, DataPacket dp) {
		String value = null;

		NVRepository nvInput = dp.getNVRepository().find(name);
		if (nvInput.size() == 0) {
			return null;
		} else {

			value = new String(nvInput.elementAt(0).getValue());
		}

		if (value.length() <= 0) {
			value = null;
			return null;
		}

		return value;
	}

	/**
	 * Lookup order is internal, then output, then input: a name holding "5" in output and "7" in
	 * input resolves to "5". The internal packet is always dereferenced, so it must not be null.
	 */
	private String getValueFromOutputInput(
		String name,
		DataPacket input,
		DataPacket output,
		DataPacket internal) {
		String value = null;
		value = getValue(name, internal);
		if (value == null || value.length() == 0) {
			value = getValue(name, output);
			if (value == null) {
				value = getValue(name, input);
				if (value == null) {
					return null;
				}
			}
		}
		return value;
	}

	/**
	 * Finds each pair of markers for the flag (##, $$, ::, @@ or !!) and rewrites it. ## and $$
	 * items become escaped literal values; ::, @@ and !! items become '?' or EMPTY_xLOB() and have
	 * their names recorded. A missing ## value throws; a missing $$ value makes the whole method
	 * return null. The search restarts from the beginning after each rewrite.
	 */
	private String findValue(
		String strString,
		DataPacket input,
		DataPacket output,
		DataPacket internal,
		int flags)
		throws IllegalArgumentException {
		int index = -1;
		int beginIndex = -1;
		int endIndex = -1;
		String strRtnSqlSentenceModule = strString;
		String strName = null;
		String strValue = null;
		String strSign = null;

		// An unknown flag is recorded as a syntax error and thrown before any scanning.
		switch (flags) {
			case qm.m_necessaryFlag:
				strSign = "##";
				break;
			case qm.m_optionFlag:
				strSign = "$$";
				break;
			case qm.m_bindFlag:
				strSign = "::";
				break;
			case qm.m_ClobFlag:
				strSign = "@@";
				break;
			case qm.m_BlobFlag:
				strSign = "!!";
				break;
			default:
				error(qm.SYS_SYNTAXERROR, "标识[" + flags + "]未定义");
				throw new IllegalArgumentException(getLastErrorInfo());
		}

		for (index = strRtnSqlSentenceModule.indexOf(strSign);
			index >= 0;
			index = strRtnSqlSentenceModule.indexOf(strSign)) {
			// Index trace for "a ##ID## b": the opening marker is at 2, so beginIndex is 4; the
			// search for the closing marker starts at 3 and finds 6, giving the name substring(4,
			// 6) = "ID".
			index = index + strSign.length();
			beginIndex = index;
			index--;
			index = strRtnSqlSentenceModule.indexOf(strSign, index);
			endIndex = index;
			index = index + strSign.length() + 1;

			if (beginIndex == endIndex)
				continue;

			if (beginIndex >= 0) {
				strName = strRtnSqlSentenceModule.substring(beginIndex, endIndex);

				if (flags == qm.m_necessaryFlag
					|| flags == qm.m_optionFlag) {
					strValue = getValueFromOutputInput(strName, input, output, internal);

					if (strValue != null && strValue.length() > 0) {
						// Each character is escaped for two layers at once: the SQL string literal
						// and the replacement-string syntax of replaceAll below.
						String tmpStr = "";
						for (int i = 0; i < strValue.length(); i++) {
							if (strValue.charAt(i) == '\\') {
								// mysql 的字符串中反斜杠是转义符, 也要写成两个
								tmpStr += "mysql".equalsIgnoreCase(qm.getDBType()) ? "\\\\\\\\" : "\\\\";
							} else if (strValue.charAt(i) == '\'') {
								// 单引号写成两个, 值只能作为字符串常量的内容
								tmpStr += "''";
							} else if (strValue.charAt(i) == '$') {
								// In a replaceAll replacement, '$' starts a group reference and
								// each backslash pair collapses to one backslash, so "\$" comes
								// out as a plain '$'. For the same reason, a\b becomes a\b on
								// other databases and a\\b on mysql, and O'Neil becomes O''Neil.
								tmpStr += "\\$";
							} else {
								tmpStr += strValue.charAt(i);
							}
						}
						strValue = tmpStr;
					} else {
						// For a $$ item, returning null discards the whole line being processed.
						if (flags == qm.m_necessaryFlag) {
							error(
								qm.PACKET_NOVALUE,
								"在替换模板中的必选项时未找到[" + strName + "]所对应的值");
							throw new IllegalArgumentException(getLastErrorInfo());
						} else if (flags == qm.m_optionFlag) {
							return null;
						}
					}
				}

				// ## and $$ items replace every copy at once. ::, @@ and !! items use replaceFirst
				// so that each occurrence records its own name: "a=::X:: or b=::X::" runs twice,
				// leaving vector [X, X] and "a=? or b=?".
				switch (flags) {
					case qm.m_necessaryFlag :
						strRtnSqlSentenceModule =
							strRtnSqlSentenceModule.replaceAll(
								"##"
									+ strName
									+ "##",
								strValue);
						break;
					case qm.m_optionFlag :
						strRtnSqlSentenceModule =
							strRtnSqlSentenceModule.replaceAll(
								"\\$\\$"
									+ strName
									+ "\\$\\$",
								strValue);
						break;
					case qm.m_bindFlag :
						add(m_bindValueNameVector, strName);
						strRtnSqlSentenceModule =
							strRtnSqlSentenceModule.replaceFirst(
								"::"
									+ strName
									+ "::",
								"?");
						break;
					case qm.m_ClobFlag :
						add(m_ClobNameVector, strName);
						// On ORACLE the CLOB column gets an EMPTY_CLOB() literal instead of a
						// parameter, and qm.m_useCLOB = 1 sends executeUpdateSql down the
						// updateCLOB or insertCLOB path; other databases bind it as '?'.
						if (qm.getDBType().compareToIgnoreCase("ORACLE") == 0) {
							strRtnSqlSentenceModule =
								strRtnSqlSentenceModule.replaceFirst(
									"@@"
										+ strName
										+ "@@",
									"EMPTY_CLOB()");
							qm.m_useCLOB = 1;
						} else {
							strRtnSqlSentenceModule =
								strRtnSqlSentenceModule.replaceFirst(
									"@@"
										+ strName
										+ "@@",
									"?");
						}
						// no break: CLOB items are registered as BLOB items as well
					case qm.m_BlobFlag :
						// For an @@ item that arrives through the fall-through, there is no !!
						// marker, so the replaceFirst changes nothing; on ORACLE, however,
						// qm.m_useBLOB is still set to 1.
						add(m_BlobNameVector, strName);
						if (qm.getDBType().compareToIgnoreCase("ORACLE") == 0) {
							strRtnSqlSentenceModule =
								strRtnSqlSentenceModule.replaceFirst(
									"!!"
										+ strName
										+ "!!",
									"EMPTY_BLOB()");
							qm.m_useBLOB = 1;
						} else {
							strRtnSqlSentenceModule =
								strRtnSqlSentenceModule.replaceFirst(
									"!!"
										+ strName
										+ "!!",
									"?");
						}
						break;
				}
			}
		}
		return strRtnSqlSentenceModule;
	}

	/**
	 * Runs findValue over the whole statement at once and throws if the result is null or empty.
	 * Only the statement and the input packet are checked here. The catch simply rethrows, so
	 * errors recorded by findValue reach the caller unchanged.
	 */
	private String replaceNecessaryItem(
		String oneSqlSentenceModule,
		DataPacket input,
		DataPacket output,
		DataPacket internal) {
		if (oneSqlSentenceModule == null) {
			error(qm.SYS_SYNTAXERROR, "准备替换必选项时 SQL 语句模板为空值");
			throw new IllegalArgumentException(getLastErrorInfo());
		}

		if (input == null) {
			error(qm.SYS_SYNTAXERROR, "在替换必选项时 Name/Value 包为空值");
			throw new IllegalArgumentException(getLastErrorInfo());
		}

		try {
			String strRtnSqlSentenceModule;
			strRtnSqlSentenceModule =
				findValue(
					oneSqlSentenceModule,
					input,
					output,
					internal,
					qm.m_necessaryFlag);
			if (strRtnSqlSentenceModule == null || strRtnSqlSentenceModule.length() == 0) {
				error(qm.SYS_SYNTAXERROR, "替换完必选项后为空值");

				throw new IllegalArgumentException(getLastErrorInfo());
			}

			m_logger.debug(
				"[" + threadID + "]"
					+ "替换完必选项后的SQL语句为:\n"
					+ strRtnSqlSentenceModule);
			return strRtnSqlSentenceModule;
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	private String replaceOptionItem(
		String oneSqlSentenceModule,
		DataPacket input,
		DataPacket output,
		DataPacket internal) {
		if (oneSqlSentenceModule == null) {
			error(qm.SYS_SYNTAXERROR, "在替换可选项时 SQL 语句模板为空值");
			throw new IllegalArgumentException("在替换可选项时 SQL 语句模板为空值");
		}

		if (input == null)
			return oneSqlSentenceModule;

		Pattern pattern = null;
		Matcher match = null;
		String str = null;
		String line = null;
		String[] strList = null;
		String strBuff = "";
		// Handles both "\n" and "\r\n" line endings.
		strList = oneSqlSentenceModule.split("\\r?\\n");
		for (int i = 0; i < strList.length; i++) {
			line = strList[i];
			while (true) {
				str = null;

				line = line.trim();

				pattern = Pattern.compile("/\\*\\s*(\\w+)\\s*\\*/");
				match = pattern.matcher(line);
				if (match.find()) {
					str = match.group(1);
				}

				if (str == null) {
					pattern = Pattern.compile("\\$\\$\\s*(\\w+)\\s*\\$\\$");
					match = pattern.matcher(line);
					if (match.find()) {
						str = match.group(1);
					}
					if (str == null)
						break;
				}

				// Removing the whole line lets an optional condition such as "AND x = ..." vanish
				// together with its missing value.
				if (getValueFromOutputInput(str, input, output, internal) == null) {
					line = "";
					break;
				}

				// The surrounding quotes are removed because the value will be bound as a
				// parameter, and a quoted '?' would be taken as literal text.
				line = line.replaceAll("'?\\$\\$" + str + "\\$\\$'?", "::" + str + "::");

				pattern = Pattern.compile("\\$\\$\\s*(\\w+)\\s*\\$\\$");
				match = pattern.matcher(line);
				if (!match.find())
					break;

			}
			// Lines are rejoined with a leading space instead of a newline, so the result is one
			// line: ["SELECT *", "FROM t"] becomes " SELECT * FROM t".
			strBuff += " " + line;
		}
		return strBuff;
	}

	/**
	 * Sends each line through findValue with the bind flag, so every ::name:: becomes '?' and its
	 * name is appended to m_bindValueNameVector. These names accumulate until getRecords or
	 * executeUpdateSql clears them. Lines are appended with no separator; after replaceOptionItem
	 * the input is a single line anyway.
	 */
	private String replaceBindItem(
		String oneSqlSentenceModule,
		DataPacket input,
		DataPacket output,
		DataPacket internal) {
		StringBuffer sb = new StringBuffer();

		if (oneSqlSentenceModule == null) {
			error(qm.SYS_SYNTAXERROR, "在替换绑定类型变量时,SQL语句模板为空值");
			throw new IllegalArgumentException(getLastErrorInfo());
		}

		if (input == null)
			return oneSqlSentenceModule;

		try {
			BufferedReader inputStream = new BufferedReader(new StringReader(oneSqlSentenceModule));
			String line = null;
			String strBuff = null;

			while ((line = inputStream.readLine()) != null) {
				m_logger.debug("[" + threadID + "]" + "读取[" + line + "]");

				if (strBuff == null)
					strBuff = line;
				else
					strBuff += line;
				line = findValue(line, input, output, internal, qm.m_bindFlag);
				m_logger.debug("[" + threadID + "]" + "处理后结果为:[" + line + "]");

				if (line == null) {
					strBuff = null;
					continue;
				}

				sb.append(line);
				strBuff = null;
			}

			inputStream.close();
			inputStream = null;

			// An empty result is treated as a template error, not as a statement to run.
			String strSql = sb.toString();
			if (strSql == null || strSql.length() == 0) {
				error(qm.SYS_SYNTAXERROR, "替换完绑定项后为空值");
				throw new IllegalArgumentException(getLastErrorInfo());
			}

			sb = null;

			m_logger.debug("[" + threadID + "]" + "替换完绑定项后的SQL语句为:\n" + strSql);

			return strSql;
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (IOException e) {
			error(qm.SYS_IOERROR, "替换绑定参数时执行读写操作失败,由于:" + e.toString());
			throw new IllegalArgumentException(getLastErrorInfo());
		}
	}

	/**
	 * Same line pass as replaceBindItem, for @@ items. Unlike that method, it returns the text
	 * unchanged only when all three packets are null.
	 */
	private String replaceCLOBItem(
		String oneSqlSentenceModule,
		DataPacket input,
		DataPacket output,
		DataPacket internal) {
		StringBuffer sb = new StringBuffer();

		if (oneSqlSentenceModule == null) {
			error(qm.SYS_SYNTAXERROR, "在替换CLOB类型变量时,SQL语句模板为空值");
			throw new IllegalArgumentException(getLastErrorInfo());
		}

		if (input == null && output == null && internal == null)
			return oneSqlSentenceModule;

		try {
			BufferedReader inputStream = new BufferedReader(new StringReader(oneSqlSentenceModule));
			String line = null;
			String strBuff = null;

			while ((line = inputStream.readLine()) != null) {
				m_logger.debug("[" + threadID + "]" + "读取[" + line + "]");

				if (strBuff == null)
					strBuff = line;
				else
					strBuff += line;
				line = findValue(line, input, output, internal, qm.m_ClobFlag);
				m_logger.debug("[" + threadID + "]" + "处理后结果为:[" + line + "]");

				if (line == null) {
					strBuff = null;
					continue;
				}

				sb.append(line);
				strBuff = null;
			}

			inputStream.close();
			inputStream = null;

			String strSql = sb.toString();
			if (strSql == null || strSql.length() == 0) {
				error(qm.SYS_SYNTAXERROR, "替换完CLOB项后为空值");
				throw new IllegalArgumentException(getLastErrorInfo());
			}

			sb = null;

			m_logger.debug(
				"[" + threadID + "]"
					+ "替换完CLOB项后的SQL语句为:\n"
					+ strSql);

			return strSql;
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (IOException e) {
			error(qm.SYS_IOERROR, "替换CLOB参数时执行读写操作失败,由于:" + e.toString());
			throw new IllegalArgumentException(getLastErrorInfo());
		}
	}

	/**
	 * Same line pass for !! items, with the same all-packets-null shortcut as replaceCLOBItem.
	 */
	private String replaceBLOBItem(
		String oneSqlSentenceModule,
		DataPacket input,
		DataPacket output,
		DataPacket internal) {
		StringBuffer sb = new StringBuffer();

		if (oneSqlSentenceModule == null) {
			error(qm.SYS_SYNTAXERROR, "在替换BLOB类型变量时,SQL语句模板为空值");
			throw new IllegalArgumentException(getLastErrorInfo());
		}

		if (input == null && output == null && internal == null)
			return oneSqlSentenceModule;

		try {
			BufferedReader inputStream = new BufferedReader(new StringReader(oneSqlSentenceModule));
			String line = null;
			String strBuff = null;

			while ((line = inputStream.readLine()) != null) {
				m_logger.debug("[" + threadID + "]" + "读取[" + line + "]");

				if (strBuff == null)
					strBuff = line;
				else
					strBuff += line;
				line = findValue(line, input, output, internal, qm.m_BlobFlag);
				m_logger.debug("[" + threadID + "]" + "处理后结果为:[" + line + "]");

				if (line == null) {
					strBuff = null;
					continue;
				}

				sb.append(line);
				strBuff = null;
			}

			inputStream.close();
			inputStream = null;

			String strSql = sb.toString();
			if (strSql == null || strSql.length() == 0) {
				error(qm.SYS_SYNTAXERROR, "替换完BLOB项后为空值");
				throw new IllegalArgumentException(getLastErrorInfo());
			}

			sb = null;

			m_logger.debug(
				"[" + threadID + "]" + "替换完BLOB项后的SQL语句为:\n" + strSql);

			return strSql;
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (IOException e) {
			error(qm.SYS_IOERROR, "替换BLOB参数时执行读写操作失败,由于:" + e.toString());
			throw new IllegalArgumentException(getLastErrorInfo());
		}
	}

	/**
	 * The order of passes matters. Optional items go first because they produce ::name:: items for
	 * the bind pass, and necessary values are pasted in before binds are numbered. For example,
	 * with TAB=users and ID=7, "SELECT * FROM ##TAB## WHERE id = '$$ID$$'" ends as " SELECT * FROM
	 * users WHERE id = ?", with bind names [ID].
	 */
	public String replaceItem(
		String oneSqlSentenceModule,
		DataPacket input,
		DataPacket output,
		DataPacket internal) throws IllegalArgumentException {
		String sql = null;
		sql = replaceOptionItem(oneSqlSentenceModule, input, output, internal);
		sql = replaceNecessaryItem(sql, input, output, internal);
		sql = replaceBindItem(sql, input, output, internal);
		sql = replaceCLOBItem(sql, input, output, internal);
		return replaceBLOBItem(sql, input, output, internal);
	}

	/**
	 * Counts how often the character occurs; the char overload widens to this int version.
	 */
	private int getCharCount(String source, int c) {
		int charCount = 0;

		for (int i = 0; i < source.length(); i++) {
			if (source.charAt(i) == c) {
				charCount++;
			}
		}
		return charCount;
	}

	private int getCharCount(String source, char c) {
		return getCharCount(source, (int) c);
	}

	/**
	 * Compares only the counts of '(' and ')', not their order, so ")(" also returns true.
	 */
	public boolean isBracketMatching(String sql) {
		if (getCharCount(sql, '(') == getCharCount(sql, ')')) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true as soon as one match is found, the same as indexOf(c) >= 0.
	 */
	private boolean isExistCharactor(String string, int c) {
		boolean result = false;
		for (int i = 0; i < string.length(); i++) {
			if (string.charAt(i) == c) {
				result = true;
				break;
			}
		}
		return result;
	}

	public boolean isExistCharactor(String string, char c) {
		return isExistCharactor(string, (int) c);
	}

	private int readQMUpateAllowFlag() {
		return qm.getIsUpdateAllowFlag();
	}

	/**
	 * Case-insensitive search that returns the rest of sour from the first match, in its original
	 * case, e.g. strstr("select * FROM t", "from") gives "FROM t". Returns null when nothing
	 * matches or either argument is null.
	 */
	public static String strstr(String sour, String desc) {
		if (sour == null || sour == "" || desc == null || desc == "")
			return null;
		int sSize = sour.length();
		int dSize = desc.length();
		int begin = 0;
		int i, j;
		String strSour = sour.toUpperCase();
		String strDesc = desc.toUpperCase();
		for (i = 0; i < sSize; i++) {
			if (strSour.charAt(i) == strDesc.charAt(0)) {
				begin = i;
				for (j = 1; j < dSize; j++) {
					if (begin + j >= sSize || strSour.charAt(begin + j) != strDesc.charAt(j))
						break;
				}
				if (j == dSize)
					return sour.substring(begin);
			}
		}
		return null;
	}

	/**
	 * Checks the first six characters of the trimmed text, so "  Insert into t" is an update and
	 * "select" is not. Any string shorter than six characters also counts as an update.
	 */
	public boolean isUpdate(String sql) {
		if (sql.length() < 6)
			return true;
		String strBuff = sql.trim().substring(0, 6);
		if (strBuff.compareToIgnoreCase("update") == 0
			|| strBuff.compareToIgnoreCase("insert") == 0
			|| strBuff.compareToIgnoreCase("delete") == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true for strings shorter than six characters, true for update statements only when
	 * qm.getIsUpdateAllowFlag() returns 1, and false for all other statements.
	 */
	public boolean isAllowUpdate(String sql) {
		if (sql.length() < 6)
			return true;
		if (isUpdate(sql)) {
			if (readQMUpateAllowFlag() == 1) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Paging offset from SQL_RECORDS_INDEX; 0 when the packet is null or the value is absent. A
	 * non-numeric value throws NumberFormatException.
	 */
	public static int getIndex(DataPacket dp) {
		if (dp == null) {
			return 0;
		}
		String strBuff = getValue("SQL_RECORDS_INDEX", dp);
		int index = 0;
		if (strBuff == null || strBuff.length() == 0) {
			index = 0;
		} else {
			index = Integer.parseInt(strBuff);
		}
		return index;
	}

	/**
	 * Runs a SELECT with the recorded bind names and, for each copied row, adds one pair per
	 * column to output under the upper-cased column name. Rows before index are skipped unless
	 * SQL_RECORDS_ALL is YES. Afterwards it stores ROW_COUNT, the next index, the copied count and
	 * the SQL text, and returns the copied count. Every failure is recorded and thrown as
	 * IllegalArgumentException.
	 */
	public int getRecords(
		Connection conn,
		String sql,
		int index,
		DataPacket input,
		DataPacket output,
		DataPacket internal) {
		int returnRows = 0;
		int numberOfColumns = 0;
		int nowIndex = 0;
		int usrCount = 0;

		if (sql == null || sql.length() == 0) {
			error(qm.SQL_EXCEPTION, "待执行的SQL语句为空值");
			throw new IllegalArgumentException(getLastErrorInfo());
		}
		// 不允许更新时(QM_UPDATEALLOW=0)更新语句走到这里，不能当作查询执行
		if (isUpdate(sql)) {
			error(qm.SYS_ACCESSDENIED, "QM_UPDATEALLOW 不为 1, 不允许执行更新语句");
			throw new IllegalArgumentException(getLastErrorInfo());
		}

		m_logger.info("[" + threadID + "]" + "执行查询SQL\n" + sql);

		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		PreparedStatement ps = null;
		try {
			// A scrollable cursor is required for rs.last() below, which gives the total row
			// count.
			ps = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			// The bind names are passed in '?' order so that executeSelect can set each parameter
			// from the packets.
			rs =
				DatabaseConnectionPool.executeSelect(
					ps,
					size(m_bindValueNameVector),
					m_bindValueNameVector,
					input,
					output,
					internal);
			rsmd = rs.getMetaData();
			numberOfColumns = rsmd.getColumnCount();
		} catch (SQLException e) {
			try {
				// Bind names are cleared on failure too, so the next replaceItem starts numbering
				// from an empty vector.
				m_bindValueNameVector.clear();
				rsmd = null;
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (ps != null) {
					ps.close();
					ps = null;
				}
			} catch (SQLException e2) {
				error(qm.SQL_EXCEPTION, "关闭记录集失败,由于:" + e2.toString());
				throw new IllegalArgumentException(getLastErrorInfo());
			}

			error(qm.SQL_EXCEPTION, "执行getRecords失败,由于:" + e.toString());
			throw new IllegalArgumentException(getLastErrorInfo());
		}

		try {
			// Page size. If it is absent or 0, qm.getMaxRows() is used.
			String strTemp = getValue("SQL_WANTTOGET_RECORDS", input);
			if (strTemp == null || strTemp.length() == 0) {
				usrCount = 0;
			} else {
				usrCount = Integer.parseInt(strTemp);
			}
			if (usrCount == 0) {
				usrCount = qm.getMaxRows();
			}

			boolean theLastSql = false;
			// The page size stops the loop only when SQL_LAST_ONE is YES. Otherwise every row from
			// index onward is copied, even though usrCount keeps counting down.
			strTemp = getValue("SQL_LAST_ONE", input);
			if (strTemp == null || strTemp.length() == 0) {
				theLastSql = false;
			} else {
				if (strTemp.compareToIgnoreCase("YES") == 0) {
					theLastSql = true;
				}
			}

			boolean rtnRecordsAll = false;
			strTemp = getValue("SQL_RECORDS_ALL", input);
			if (strTemp == null || strTemp.length() == 0) {
				rtnRecordsAll = false;
			} else {
				if (strTemp.compareToIgnoreCase("YES") == 0) {
					rtnRecordsAll = true;
				} else {
					rtnRecordsAll = false;
				}
			}

			// Example: with index=10, page size 5 and SQL_LAST_ONE=YES, rows 0-9 are skipped, rows
			// 10-14 are copied, and the loop stops with nowIndex 15, which is returned as the next
			// SQL_RECORDS_INDEX.
			while (rs.next()) {

				if (rtnRecordsAll || nowIndex >= index) {
					for (int j = 1; j <= numberOfColumns; j++) {
						String strBuff = null;
						if (rsmd.getColumnType(j) == java.sql.Types.CLOB) {
							try {
								Clob clob = rs.getClob(j);
								DataInputStream dis = new DataInputStream(clob.getAsciiStream());
								// The whole CLOB is read as an ASCII stream into an array of its
								// full length; readFully keeps reading until that array is filled.
								byte b[] = new byte[(int) clob.length()];
								dis.readFully(b);
								output.getNVRepository().add(
									new NameValuePair(
										rsmd.getColumnName(j).toUpperCase(),
										b));
								dis.close();
							} catch (Exception e) {
								e.printStackTrace();
								// Rethrown exceptions reach the outer catch and become
								// IllegalArgumentException; Errors are first wrapped in
								// SQLException so that they take the same route.
								throw e;
							} catch (Error e) {
								e.printStackTrace();
								throw new SQLException(e.toString());
							}
						} else if (rsmd.getColumnType(j) == java.sql.Types.BLOB) {
							try {
								Blob blob = rs.getBlob(j);
								DataInputStream dis = new DataInputStream(blob.getBinaryStream());
								byte b[] = new byte[(int) blob.length()];
								dis.readFully(b);
								output.getNVRepository().add(
									new NameValuePair(
										rsmd.getColumnName(j).toUpperCase(),
										b));
								dis.close();
							} catch (Exception e) {
								e.printStackTrace();
								throw e;
							} catch (Error e) {
								e.printStackTrace();
								throw new SQLException(e.toString());
							}
						} else {

							try {
								strBuff = rs.getString(j);
							} catch (SQLException sqle) {
								strBuff = null;
							}

							// SQL NULL and the empty string are both stored as "".
							if (strBuff == null || strBuff.length() == 0) {
								output.getNVRepository().add(
									new NameValuePair(
										rsmd.getColumnName(j).toUpperCase(),
										""));
							}
							else
								output.getNVRepository().add(
									new NameValuePair(
										rsmd.getColumnName(j).toUpperCase(),
										strBuff));
						}
					}

					returnRows++;
					nowIndex++;
				}
				else {
					nowIndex++;
					continue;
				}

				// Skipped rows take the continue above, so only copied rows count against the page
				// size.
				usrCount--;
				if (rtnRecordsAll == false && usrCount <= 0 && theLastSql) {
					break;
				}
			}

			// After the loop, last() moves to the final row, so getRow reports the size of the
			// whole result set regardless of paging; it reports 0 when there are no rows.
			rs.last();

			output.getNVRepository().replace(new NameValuePair("ROW_COUNT", String.valueOf(rs.getRow())));
			output.setStatus(0);
			// The next index falls back to 0 when the page copied nothing.
			if (returnRows > 0)
				output.getNVRepository().replace(new NameValuePair("SQL_RECORDS_INDEX", String.valueOf(nowIndex)));
			else
				output.getNVRepository().replace(new NameValuePair("SQL_RECORDS_INDEX", String.valueOf(0)));
			output.getNVRepository().replace(new NameValuePair("SQL_RECORDS_COUNT", String.valueOf(returnRows)));
			output.getNVRepository().replace(new NameValuePair("SQL_SCRIPT_RUNTIME", sql));
		} catch (Exception e) {
			error(qm.SQL_EXCEPTION, "数据库操作出错或者模板错误,由于:" + e.toString());
			throw new IllegalArgumentException(getLastErrorInfo());
		} finally {
			try {
				m_bindValueNameVector.clear();
				rsmd = null;
				rs.close();
				rs = null;
				ps.close();
				ps = null;
			} catch (SQLException e) {
				error(qm.SQL_EXCEPTION, "关闭记录集失败,由于:" + e.toString());
				throw new IllegalArgumentException(getLastErrorInfo());
			}
		}

		return returnRows;
	}

	/**
	 * Chooses one path: CLOB update or insert when qm.m_useCLOB is 1 and CLOB names exist, then
	 * the same checks for BLOB, otherwise a plain executeUpdate with the bind names. Because @@
	 * names also appear in the BLOB vector, the CLOB branches are tested first. Returns the
	 * affected row count, or -1 with the error recorded.
	 */
	public int executeUpdateSql(
		Connection conn,
		String sql,
		DataPacket input,
		DataPacket output,
		DataPacket internal) {
		int rows = 0;

		try {

			if (splitSql.isUpdateSql(sql) && qm.m_useCLOB == 1 && size(m_ClobNameVector) > 0) {
				rows =
					DatabaseConnectionPool.updateCLOB(
						conn,
						sql,
						size(m_ClobNameVector),
						m_ClobNameVector,
						input,
						output,
						internal);
			} else if (
				splitSql.isInsertSql(sql) && qm.m_useCLOB == 1 && size(m_ClobNameVector) > 0) {
				rows =
					DatabaseConnectionPool.insertCLOB(
						conn,
						sql,
						size(m_ClobNameVector),
						m_ClobNameVector,
						input,
						output,
						internal);
			}
			else if (
				splitSql.isUpdateSql(sql) && qm.m_useBLOB == 1 && size(m_BlobNameVector) > 0) {
				rows =
					DatabaseConnectionPool.updateBLOB(
						conn,
						sql,
						size(m_BlobNameVector),
						m_BlobNameVector,
						input,
						output,
						internal);
			} else if (
				splitSql.isInsertSql(sql) && qm.m_useBLOB == 1 && size(m_BlobNameVector) > 0) {
				rows =
					DatabaseConnectionPool.insertBLOB(
						conn,
						sql,
						size(m_BlobNameVector),
						m_BlobNameVector,
						input,
						output,
						internal);
			} else {
				// SQL_SCRIPT_RUNTIME is recorded only on the plain path, not on the CLOB or BLOB
				// paths.
				output.getNVRepository().replace(new NameValuePair("SQL_SCRIPT_RUNTIME", sql));
				rows =
					DatabaseConnectionPool.executeUpdate(
						conn,
						sql,
						size(m_bindValueNameVector),
						m_bindValueNameVector,
						input,
						output,
						internal);
			}

			// Clearing here keeps stale names from shifting parameter positions on the next
			// statement.
			m_bindValueNameVector.clear();

			output.setStatus(0);
			output.getNVRepository().replace(new NameValuePair("SQL_RECORDS_COUNT", String.valueOf(rows)));
			return rows;
		} catch (Exception e) {
			error(qm.SQL_EXCEPTION, e.toString());
			return -1;
		}
	}

	/**
	 * Switches the connection to manual commit. Returns 0, or -1 after logging when the driver
	 * throws.
	 */
	public static int beginTrans(Connection conn) {
		try {
			m_logger.debug("[" + Thread.currentThread().getName() + "]" + "开启事务");
			conn.setAutoCommit(false);
			return 0;
		} catch (SQLException e) {
			m_logger.error("[" + Thread.currentThread().getName() + "]" + "开启事务失败由于:" + e.toString());
			return -1;
		}
	}

	/**
	 * Sends a packet holding SQL_TRANS_BEGINTRANS=YES, which the receiving side can detect with
	 * isBeginTrans, then blocks reading a reply packet. Returns 0 only when the reply status is 0;
	 * any other status or an IOException gives -1. The other Socket overloads follow the same
	 * exchange with their own flag.
	 */
	public static int beginTrans(Socket client) {
		DataPacket dp = null;

		try {
			dp = new DataPacket();
			dp.getNVRepository().add(new NameValuePair("SQL_TRANS_BEGINTRANS", "YES"));
			dp.serialize(client.getOutputStream());
			dp = null;
			dp = new DataPacket();
			dp = DataPacket.getInstance(client.getInputStream());
			if (dp.getStatus() == 0) {
				dp = null;
				return 0;
			}
		} catch (IOException e) {
			return -1;
		}
		dp = null;
		return -1;
	}

	/**
	 * Commits and restores auto-commit. Unlike commit(Connection), it does not roll back when the
	 * commit fails.
	 */
	public static int endTrans(Connection conn) {
		try {
			m_logger.debug("[" + Thread.currentThread().getName() + "]" + "结束事务");
			conn.commit();
			conn.setAutoCommit(true);
			return 0;
		} catch (SQLException e) {
			m_logger.error("[" + Thread.currentThread().getName() + "]" + "结束事务失败:[" + e.toString() + "]");
			return -1;
		}
	}

	public static int endTrans(Socket client) {
		DataPacket dp = null;

		try {
			dp = new DataPacket();
			dp.getNVRepository().add(new NameValuePair("SQL_TRANS_ENDTRANS", "YES"));
			dp.serialize(client.getOutputStream());
			dp = null;
			dp = new DataPacket();
			dp = DataPacket.getInstance(client.getInputStream());
			if (dp.getStatus() == 0) {
				dp = null;
				return 0;
			}
		} catch (IOException e) {
			return -1;
		}
		dp = null;
		return -1;
	}

	/**
	 * Commits and restores auto-commit. If anything fails, it rolls back, which also restores
	 * auto-commit, and then returns -1.
	 */
	public static int commit(Connection conn) {
		try {
			m_logger.debug("[" + Thread.currentThread().getName() + "]" + "事务提交");
			conn.commit();
			conn.setAutoCommit(true);
			return 0;
		} catch (SQLException e) {
			m_logger.error(
				"[" + Thread.currentThread().getName() + "]" + "事务回滚,由于提交事务失败:[" + e.toString() + "]");
			rollBack(conn);
			return -1;
		}
	}

	public static int commit(Socket client) {
		DataPacket dp = null;

		try {
			dp = new DataPacket();
			dp.getNVRepository().add(new NameValuePair("SQL_TRANS_COMMIT", "YES"));
			dp.serialize(client.getOutputStream());
			dp = null;
			dp = new DataPacket();
			dp = DataPacket.getInstance(client.getInputStream());
			if (dp.getStatus() == 0) {
				dp = null;
				return 0;
			}
		} catch (IOException e) {
			return -1;
		}
		dp = null;
		return -1;
	}

	/**
	 * Rolls back and switches auto-commit back on, so the connection leaves transaction mode
	 * either way.
	 */
	public static int rollBack(Connection conn) {
		try {
			m_logger.debug("[" + Thread.currentThread().getName() + "]" + "事务回滚");
			conn.rollback();
			conn.setAutoCommit(true);
			return 0;
		} catch (SQLException e) {
			m_logger.error("[" + Thread.currentThread().getName() + "]" + "事务回滚失败:[" + e.toString() + "]");
			return -1;
		}
	}

	public static int rollBack(Socket client) {
		DataPacket dp = null;

		try {
			dp = new DataPacket();
			dp.getNVRepository().add(new NameValuePair("SQL_TRANS_ROLLBACK", "YES"));
			dp.serialize(client.getOutputStream());
			dp = null;
			dp = new DataPacket();
			dp = DataPacket.getInstance(client.getInputStream());
			if (dp.getStatus() == 0) {
				dp = null;
				return 0;
			}
		} catch (IOException e) {
			return -1;
		}
		dp = null;
		return -1;
	}

	/**
	 * True only when the flag is YES in any case. Absent, empty and other values give false, and a
	 * null packet throws through getValue. The three checks that follow work the same way for
	 * their own flags.
	 */
	public static boolean isBeginTrans(DataPacket dp) {
		String strBuff = null;
		strBuff = getValue("SQL_TRANS_BEGINTRANS", dp);
		if (strBuff == null || strBuff.length() == 0) {
			return false;
		} else {
			if (strBuff.compareToIgnoreCase("YES") == 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static boolean isEndTrans(DataPacket dp) {
		String strBuff = null;
		strBuff = getValue("SQL_TRANS_ENDTRANS", dp);
		if (strBuff == null || strBuff.length() == 0) {
			return false;
		} else {
			if (strBuff.compareToIgnoreCase("YES") == 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static boolean isCommit(DataPacket dp) {
		String strBuff = null;
		strBuff = getValue("SQL_TRANS_COMMIT", dp);
		if (strBuff == null || strBuff.length() == 0) {
			return false;
		} else {
			if (strBuff.compareToIgnoreCase("YES") == 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static boolean isRollBack(DataPacket dp) {
		String strBuff = null;
		strBuff = getValue("SQL_TRANS_ROLLBACK", dp);
		if (strBuff == null || strBuff.length() == 0) {
			return false;
		} else {
			if (strBuff.compareToIgnoreCase("YES") == 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Text set here makes init skip reading the file and the cache, so it must be set before init
	 * is called; macro stripping still runs on it.
	 */
	public void setSqlTemplate(String sqlTemplate) {
		m_sqlTemplate = sqlTemplate;
	}

	public void setSqlTemplate(String sqlTemplate, boolean isAllowUpdate) {
		setSqlTemplate(sqlTemplate);
	}

	public void setSqlTemplateName(String sqlTemplateName) {
		m_sqlTemplateName = sqlTemplateName;
	}
	public String getSqlTemplateName() {
		return m_sqlTemplateName;
	}
}
