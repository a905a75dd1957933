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

public class SqlTemplateFile {

	public String m_sqlTemplateName = null;

	static Category m_logger = Category.getInstance(SqlTemplateFile.class.getName());

	private String m_sqlTemplatePathName = null;

	private String m_lastModifiedTime = null;

	private String m_sqlTemplate = null;

	private Vector m_bindValueNameVector = null;

	private Vector m_ClobNameVector = null;

	private Vector m_BlobNameVector = null;

	public Vector m_stfVector = null;

	public String m_sql = null;

	private int m_nextSqlSentenceNum = 0;

	public String m_errorInfo = null;
	public int m_errorNumber = 0;

	public boolean m_isAllowUpdate = false;

	String threadID = "";

	public SqlTemplateFile(String templateFileName, String configFileName) {
		this(configFileName);

		if (templateFileName == null)
			throw new IllegalArgumentException("\u8f93\u5165\u7684\u6a21\u677f\u540d\u79f0\u4e3a\u7a7a\u503c");

		m_sqlTemplateName = templateFileName;
	}

	public SqlTemplateFile(String configFileName) {

		PropertyConfigurator.configure(configFileName);

		threadID = Thread.currentThread().getName();
		m_logger.debug("[" + threadID + "]" + "\u914d\u7f6e\u6587\u4ef6\u4e3a[" + configFileName + "]");
	}

	public boolean isGoOnRun(DataPacket input) {
		String value = getValue("SQL_READ_ONLY", input);
		if (value == null || value.length() == 0) {
			return true;
		} else if (value.compareToIgnoreCase("YES") == 0) {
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

	public void error(int errNum, String errInfo) {
		m_errorNumber = errNum;
		m_errorInfo = errInfo;
		m_logger.error("[" + threadID + "]" + m_errorInfo);
	}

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
		String strTmp = "[\u8def\u5f84\u540d\u79f0] = " + m_sqlTemplatePathName + "\n";
		strTmp += "[\u6a21\u677f\u540d\u79f0] = " + m_sqlTemplateName + "\n";
		strTmp += "[\u4fee\u6539\u65f6\u95f4] = " + m_lastModifiedTime + "\n";
		strTmp += "[\u6a21\u677f\u5185\u5bb9] = " + m_sqlTemplate + "\n";

		return strTmp;
	}

	private String getTemplateName() {
		return m_sqlTemplateName;
	}

	public int init(DataPacket input) {
		StringBuffer strBuff = new StringBuffer();
		m_logger.info("[" + threadID + "]" + "[\u8bfb\u6a21\u677f] = [" + getTemplateName() + "]");
		try {
			strBuff.append(qm.getSqlPath());
		} catch (IllegalArgumentException e) {
			error(57362, e.getMessage());
			return -1;
		}

		strBuff.append(m_sqlTemplateName + ".sql");
		
		m_sqlTemplatePathName = strBuff.toString();
		m_logger.debug(
			"[" + threadID + "]" + "[\u6a21\u677f\u8be6\u7ec6\u8def\u5f84] = ["
				+ m_sqlTemplatePathName
				+ "]");
		// 模板已由 setSqlTemplate 给出时(DO_USER_OPERATION)不再读文件
		if (m_sqlTemplate == null)
		try {
			m_sqlTemplate = readSqlTempleteOnLine(m_sqlTemplatePathName).trim();
		} catch (IllegalArgumentException e) {
			return -1;
		}

		m_sqlTemplate = macroManager.deleteMacroFrmString(m_sqlTemplate, qm.getDBType());

		m_logger.debug("[" + threadID + "]" + "\u52a0\u8f7d\u6a21\u677f" + m_sqlTemplateName);

		if (m_sqlTemplate == null || m_sqlTemplate.length() == 0) {
			error(57360, "\u6a21\u677f\u5e93\u4e2d\u6a21\u677f '" + m_sqlTemplateName + "' \u5185\u5bb9\u4e3a\u7a7a\u503c");
			return -1;
		}

		m_logger.debug("[" + threadID + "]" + "\u6a21\u677f '" + getTemplateName() + "' \u5185\u5bb9:\n" + m_sqlTemplate);

		if (!isGoOnRun(input)) {
			error(57360, "\u5e94\u7528\u8bbe\u7f6e\u53ea\u8bfb\u5c5e\u6027,\u4e0d\u80fd\u6267\u884c\u66f4\u65b0\u64cd\u4f5c!");
			return -1;
		}

		m_stfVector = new Vector();

		m_bindValueNameVector = new Vector();

		m_ClobNameVector = new Vector();

		m_BlobNameVector = new Vector();

		m_logger.debug("[" + threadID + "]" + "\u5206\u6790\u548c\u5206\u89e3\u6a21\u677f");
		try {
			putSqlScriptIntoArray();
		} catch (IllegalArgumentException e) {
			return -1;
		}
		m_logger.debug(
			"[" + threadID + "]" + "\u6a21\u677f '"
				+ m_sqlTemplateName
				+ "' \u4e2d\u6709 "
				+ size(m_stfVector)
				+ " \u6761\u6807\u51c6SQL\u8bed\u53e5");

		return 0;
	}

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

	public Enumeration elements() {
		return m_stfVector.elements();
	}

	public int getSize(Vector v) {
		int Total = 0;
		for (int i = 0; i < size(v); i++) {
			Total += elementAt(v, i).length();
		}
		if (Total > Integer.MAX_VALUE) {
			throw new IllegalStateException("SQL\u8bed\u53e5\u7684\u603b\u957f\u5ea6\u8d8a\u754c");
		} else
			return Total;
	}

	public static String getTemplate(String name) {
		try {
			if (!qm.m_useSqlTemplateCache)
				return null;
			String templateName = null;
			File file = null;
			file = new File(name);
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
			m_logger.error("[" + Thread.currentThread().getName() + "]" + "\u6a21\u677f\u540d\u79f0\u4e3a\u7a7a\u503c");
			return null;
		} catch (Exception e) {
			qm.m_templateHashTable.clear();
			e.printStackTrace();
			m_logger.error("[" + Thread.currentThread().getName() + "]" + "getTemplate\u5931\u8d25:" + e.getStackTrace());
			return null;
		}
	}

	public static int setTemplate(String name, String sql) {
		try {
			String templateName = null;
			File file = null;
			file = new File(name);
			templateName = file.getName().substring(0, file.getName().indexOf(".sql"));
			file = null;

			if (sql == null || sql.length() <= 0) {
				return -1;
			}

			qm.m_templateHashTable.put(templateName, sql);

			return 0;
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			m_logger.error("[" + Thread.currentThread().getName() + "]" + "\u6a21\u677f\u540d\u79f0\u4e3a\u7a7a\u503c");
			return -1;
		}
	}

	public String readSqlTempleteOnLine(String templateFileName) throws IllegalArgumentException {
		try {
			StringBuffer strBuff = new StringBuffer();
			String sql = null;

			sql = getTemplate(templateFileName);
			if (sql == null) {
				BufferedReader inputStream = new BufferedReader(new FileReader(templateFileName));
				String oneLine = null;
				while ((oneLine = inputStream.readLine()) != null) {
					oneLine = deleteRemark(oneLine);
					oneLine = oneLine.trim();
					if (oneLine == null || oneLine.length() == 0)
						continue;
					if (oneLine.charAt(oneLine.length() - 1) == '\\') {
						oneLine = oneLine.substring(0, oneLine.length() - 1);
					} else {
						oneLine += " ";
					}
					strBuff.append(oneLine + "\n");
				}
				inputStream.close();
				inputStream = null;
				setTemplate(templateFileName, strBuff.toString());
				return strBuff.toString();
			} else {
				return sql;
			}
		} catch (FileNotFoundException fnfe) {
			error(57378, "\u6a21\u677f[" + templateFileName + "]\u672a\u627e\u5230");
			throw new IllegalArgumentException(getLastErrorInfo());
		} catch (IOException e) {
			error(57360, "\u8bfb\u6a21\u677f[" + templateFileName + "]\u5931\u8d25");
			error(57360, e.getMessage());
			throw new IllegalArgumentException(getLastErrorInfo());
		} catch (Exception e) {
			e.printStackTrace(System.err);
			error(57360, "\u8bfb\u6a21\u677f[" + templateFileName + "]\u5931\u8d25");
			error(57360, e.getMessage());
			throw new IllegalArgumentException(getLastErrorInfo());
		}
	}

	public String leftTrim(String strString) {
		if (strString == null)
			throw new IllegalArgumentException("\u8f93\u5165\u53c2\u6570\u4e3a\u7a7a\u503c");
		int strLen = strString.length();
		while (strLen-- != 0 && (strString.charAt(0) == ' ' || strString.charAt(0) == '\t'))
			if (strLen > 0)
				strString = strString.substring(1);
			else
				strString = "";
		return strString;
	}

	public String rightTrim(String strString) {
		if (strString == null)
			throw new IllegalArgumentException("\u8f93\u5165\u53c2\u6570\u4e3a\u7a7a\u503c");
		int strLen = strString.length();
		while (strLen-- != 0
			&& (strString.charAt(strString.length() - 1) == ' ' || strString.charAt(strString.length() - 1) == '\t'))
			if (strLen > 0)
				strString = strString.substring(0, strString.length() - 1);
			else
				strString = "";
		return strString;
	}

	private String deleteRemark(String sql) {
		if (sql == null) {
			return "";
		} else {
			if (sql.length() == 0)
				return sql;
		}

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

	private void putSqlScriptIntoArray() throws IllegalArgumentException {
		if (m_sqlTemplate == null) {
			error(57363, "\u6a21\u677f[" + m_sqlTemplateName + "]\u5185\u5bb9\u4e3a\u7a7a, \u65e0\u6cd5\u8fdb\u884c\u5206\u6790\u548c\u5206\u89e3");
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
				i++;
				add(m_stfVector, sql);
			}
		}
		return;
	}

	public String getModuleSqlScript() throws IllegalArgumentException {
		if (m_sqlTemplate == null) {
			error(57363, "\u6a21\u677f[" + m_sqlTemplateName + "]\u5185\u5bb9\u4e3a\u7a7a, \u65e0\u6cd5\u8fdb\u884c\u63d0\u53d6");
			throw new IllegalArgumentException(getLastErrorInfo());
		}

		if (m_nextSqlSentenceNum >= size(m_stfVector)) {
			error(57363, "\u6a21\u677f\u4e2d\u4e0d\u518d\u542b\u6709SQL\u8bed\u53e5\u4e86");
			throw new IllegalArgumentException(getLastErrorInfo());
		}

		return elementAt(m_stfVector, m_nextSqlSentenceNum++);
	}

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

		switch (flags) {
			case 1:
				strSign = "##";
				break;
			case 2:
				strSign = "$$";
				break;
			case 3:
				strSign = "::";
				break;
			case 4:
				strSign = "@@";
				break;
			case 5:
				strSign = "!!";
				break;
			default:
				error(57363, "\u6807\u8bc6[" + flags + "]\u672a\u5b9a\u4e49");
				throw new IllegalArgumentException(getLastErrorInfo());
		}

		for (index = strRtnSqlSentenceModule.indexOf(strSign);
			index >= 0;
			index = strRtnSqlSentenceModule.indexOf(strSign)) {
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

				if (flags == 1
					|| flags == 2) {
					strValue = getValueFromOutputInput(strName, input, output, internal);

					if (strValue != null && strValue.length() > 0) {
						String tmpStr = "";
						for (int i = 0; i < strValue.length(); i++) {
							if (strValue.charAt(i) == '\\') {
								// mysql 的字符串中反斜杠是转义符, 也要写成两个
								tmpStr += "mysql".equalsIgnoreCase(qm.getDBType()) ? "\\\\\\\\" : "\\\\";
							} else if (strValue.charAt(i) == '\'') {
								// 单引号写成两个, 值只能作为字符串常量的内容
								tmpStr += "''";
							} else if (strValue.charAt(i) == '$') {
								tmpStr += "\\$";
							} else {
								tmpStr += strValue.charAt(i);
							}
						}
						strValue = tmpStr;
					} else {
						if (flags == 1) {
							error(
								57408,
								"\u5728\u66ff\u6362\u6a21\u677f\u4e2d\u7684\u5fc5\u9009\u9879\u65f6\u672a\u627e\u5230[" + strName + "]\u6240\u5bf9\u5e94\u7684\u503c");
							throw new IllegalArgumentException(getLastErrorInfo());
						} else if (flags == 2) {
							return null;
						}
					}
				}

				switch (flags) {
					case 1 :
						strRtnSqlSentenceModule =
							strRtnSqlSentenceModule.replaceAll(
								"##"
									+ strName
									+ "##",
								strValue);
						break;
					case 2 :
						strRtnSqlSentenceModule =
							strRtnSqlSentenceModule.replaceAll(
								"\\$\\$"
									+ strName
									+ "\\$\\$",
								strValue);
						break;
					case 3 :
						add(m_bindValueNameVector, strName);
						strRtnSqlSentenceModule =
							strRtnSqlSentenceModule.replaceFirst(
								"::"
									+ strName
									+ "::",
								"?");
						break;
					case 4 :
						add(m_ClobNameVector, strName);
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
					case 5 :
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

	private String replaceNecessaryItem(
		String oneSqlSentenceModule,
		DataPacket input,
		DataPacket output,
		DataPacket internal) {
		if (oneSqlSentenceModule == null) {
			error(57363, "\u51c6\u5907\u66ff\u6362\u5fc5\u9009\u9879\u65f6 SQL \u8bed\u53e5\u6a21\u677f\u4e3a\u7a7a\u503c");
			throw new IllegalArgumentException(getLastErrorInfo());
		}

		if (input == null) {
			error(57363, "\u5728\u66ff\u6362\u5fc5\u9009\u9879\u65f6 Name/Value \u5305\u4e3a\u7a7a\u503c");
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
					1);
			if (strRtnSqlSentenceModule == null || strRtnSqlSentenceModule.length() == 0) {
				error(57363, "\u66ff\u6362\u5b8c\u5fc5\u9009\u9879\u540e\u4e3a\u7a7a\u503c");

				throw new IllegalArgumentException(getLastErrorInfo());
			}

			m_logger.debug(
				"[" + threadID + "]"
					+ "\u66ff\u6362\u5b8c\u5fc5\u9009\u9879\u540e\u7684SQL\u8bed\u53e5\u4e3a:\n"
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
			error(57363, "\u5728\u66ff\u6362\u53ef\u9009\u9879\u65f6 SQL \u8bed\u53e5\u6a21\u677f\u4e3a\u7a7a\u503c");
			throw new IllegalArgumentException("\u5728\u66ff\u6362\u53ef\u9009\u9879\u65f6 SQL \u8bed\u53e5\u6a21\u677f\u4e3a\u7a7a\u503c");
		}

		if (input == null)
			return oneSqlSentenceModule;

		Pattern pattern = null;
		Matcher match = null;
		String str = null;
		String line = null;
		String[] strList = null;
		String strBuff = "";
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

				if (getValueFromOutputInput(str, input, output, internal) == null) {
					line = "";
					break;
				}

				line = line.replaceAll("'?\\$\\$" + str + "\\$\\$'?", "::" + str + "::");

				pattern = Pattern.compile("\\$\\$\\s*(\\w+)\\s*\\$\\$");
				match = pattern.matcher(line);
				if (!match.find())
					break;

			}
			strBuff += " " + line;
		}
		return strBuff;
	}

	private String replaceBindItem(
		String oneSqlSentenceModule,
		DataPacket input,
		DataPacket output,
		DataPacket internal) {
		StringBuffer sb = new StringBuffer();

		if (oneSqlSentenceModule == null) {
			error(57363, "\u5728\u66ff\u6362\u7ed1\u5b9a\u7c7b\u578b\u53d8\u91cf\u65f6,SQL\u8bed\u53e5\u6a21\u677f\u4e3a\u7a7a\u503c");
			throw new IllegalArgumentException(getLastErrorInfo());
		}

		if (input == null)
			return oneSqlSentenceModule;

		try {
			BufferedReader inputStream = new BufferedReader(new StringReader(oneSqlSentenceModule));
			String line = null;
			String strBuff = null;

			while ((line = inputStream.readLine()) != null) {
				m_logger.debug("[" + threadID + "]" + "\u8bfb\u53d6[" + line + "]");

				if (strBuff == null)
					strBuff = line;
				else
					strBuff += line;
				line = findValue(line, input, output, internal, 3);
				m_logger.debug("[" + threadID + "]" + "\u5904\u7406\u540e\u7ed3\u679c\u4e3a:[" + line + "]");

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
				error(57363, "\u66ff\u6362\u5b8c\u7ed1\u5b9a\u9879\u540e\u4e3a\u7a7a\u503c");
				throw new IllegalArgumentException(getLastErrorInfo());
			}

			sb = null;

			m_logger.debug("[" + threadID + "]" + "\u66ff\u6362\u5b8c\u7ed1\u5b9a\u9879\u540e\u7684SQL\u8bed\u53e5\u4e3a:\n" + strSql);

			return strSql;
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (IOException e) {
			error(57360, "\u66ff\u6362\u7ed1\u5b9a\u53c2\u6570\u65f6\u6267\u884c\u8bfb\u5199\u64cd\u4f5c\u5931\u8d25,\u7531\u4e8e:" + e.toString());
			throw new IllegalArgumentException(getLastErrorInfo());
		}
	}

	private String replaceCLOBItem(
		String oneSqlSentenceModule,
		DataPacket input,
		DataPacket output,
		DataPacket internal) {
		StringBuffer sb = new StringBuffer();

		if (oneSqlSentenceModule == null) {
			error(57363, "\u5728\u66ff\u6362CLOB\u7c7b\u578b\u53d8\u91cf\u65f6,SQL\u8bed\u53e5\u6a21\u677f\u4e3a\u7a7a\u503c");
			throw new IllegalArgumentException(getLastErrorInfo());
		}

		if (input == null && output == null && internal == null)
			return oneSqlSentenceModule;

		try {
			BufferedReader inputStream = new BufferedReader(new StringReader(oneSqlSentenceModule));
			String line = null;
			String strBuff = null;

			while ((line = inputStream.readLine()) != null) {
				m_logger.debug("[" + threadID + "]" + "\u8bfb\u53d6[" + line + "]");

				if (strBuff == null)
					strBuff = line;
				else
					strBuff += line;
				line = findValue(line, input, output, internal, 4);
				m_logger.debug("[" + threadID + "]" + "\u5904\u7406\u540e\u7ed3\u679c\u4e3a:[" + line + "]");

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
				error(57363, "\u66ff\u6362\u5b8cCLOB\u9879\u540e\u4e3a\u7a7a\u503c");
				throw new IllegalArgumentException(getLastErrorInfo());
			}

			sb = null;

			m_logger.debug(
				"[" + threadID + "]"
					+ "\u66ff\u6362\u5b8cCLOB\u9879\u540e\u7684SQL\u8bed\u53e5\u4e3a:\n"
					+ strSql);

			return strSql;
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (IOException e) {
			error(57360, "\u66ff\u6362CLOB\u53c2\u6570\u65f6\u6267\u884c\u8bfb\u5199\u64cd\u4f5c\u5931\u8d25,\u7531\u4e8e:" + e.toString());
			throw new IllegalArgumentException(getLastErrorInfo());
		}
	}

	private String replaceBLOBItem(
		String oneSqlSentenceModule,
		DataPacket input,
		DataPacket output,
		DataPacket internal) {
		StringBuffer sb = new StringBuffer();

		if (oneSqlSentenceModule == null) {
			error(57363, "\u5728\u66ff\u6362BLOB\u7c7b\u578b\u53d8\u91cf\u65f6,SQL\u8bed\u53e5\u6a21\u677f\u4e3a\u7a7a\u503c");
			throw new IllegalArgumentException(getLastErrorInfo());
		}

		if (input == null && output == null && internal == null)
			return oneSqlSentenceModule;

		try {
			BufferedReader inputStream = new BufferedReader(new StringReader(oneSqlSentenceModule));
			String line = null;
			String strBuff = null;

			while ((line = inputStream.readLine()) != null) {
				m_logger.debug("[" + threadID + "]" + "\u8bfb\u53d6[" + line + "]");

				if (strBuff == null)
					strBuff = line;
				else
					strBuff += line;
				line = findValue(line, input, output, internal, 5);
				m_logger.debug("[" + threadID + "]" + "\u5904\u7406\u540e\u7ed3\u679c\u4e3a:[" + line + "]");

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
				error(57363, "\u66ff\u6362\u5b8cBLOB\u9879\u540e\u4e3a\u7a7a\u503c");
				throw new IllegalArgumentException(getLastErrorInfo());
			}

			sb = null;

			m_logger.debug(
				"[" + threadID + "]" + "\u66ff\u6362\u5b8cBLOB\u9879\u540e\u7684SQL\u8bed\u53e5\u4e3a:\n" + strSql);

			return strSql;
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (IOException e) {
			error(57360, "\u66ff\u6362BLOB\u53c2\u6570\u65f6\u6267\u884c\u8bfb\u5199\u64cd\u4f5c\u5931\u8d25,\u7531\u4e8e:" + e.toString());
			throw new IllegalArgumentException(getLastErrorInfo());
		}
	}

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

	public boolean isBracketMatching(String sql) {
		if (getCharCount(sql, '(') == getCharCount(sql, ')')) {
			return true;
		} else {
			return false;
		}
	}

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
			error(57394, "\u5f85\u6267\u884c\u7684SQL\u8bed\u53e5\u4e3a\u7a7a\u503c");
			throw new IllegalArgumentException(getLastErrorInfo());
		}
		// 不允许更新时(QM_UPDATEALLOW=0)更新语句走到这里，不能当作查询执行
		if (isUpdate(sql)) {
			error(57361, "QM_UPDATEALLOW \u4e0d\u4e3a 1, \u4e0d\u5141\u8bb8\u6267\u884c\u66f4\u65b0\u8bed\u53e5");
			throw new IllegalArgumentException(getLastErrorInfo());
		}

		m_logger.info("[" + threadID + "]" + "\u6267\u884c\u67e5\u8be2SQL\n" + sql);

		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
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
				error(57394, "\u5173\u95ed\u8bb0\u5f55\u96c6\u5931\u8d25,\u7531\u4e8e:" + e2.toString());
				throw new IllegalArgumentException(getLastErrorInfo());
			}

			error(57394, "\u6267\u884cgetRecords\u5931\u8d25,\u7531\u4e8e:" + e.toString());
			throw new IllegalArgumentException(getLastErrorInfo());
		}

		try {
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

			while (rs.next()) {

				if (rtnRecordsAll || nowIndex >= index) {
					for (int j = 1; j <= numberOfColumns; j++) {
						String strBuff = null;
						if (rsmd.getColumnType(j) == java.sql.Types.CLOB) {
							try {
								Clob clob = rs.getClob(j);
								DataInputStream dis = new DataInputStream(clob.getAsciiStream());
								byte b[] = new byte[(int) clob.length()];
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

				usrCount--;
				if (rtnRecordsAll == false && usrCount <= 0 && theLastSql) {
					break;
				}
			}

			rs.last();

			output.getNVRepository().replace(new NameValuePair("ROW_COUNT", String.valueOf(rs.getRow())));
			output.setStatus(0);
			if (returnRows > 0)
				output.getNVRepository().replace(new NameValuePair("SQL_RECORDS_INDEX", String.valueOf(nowIndex)));
			else
				output.getNVRepository().replace(new NameValuePair("SQL_RECORDS_INDEX", String.valueOf(0)));
			output.getNVRepository().replace(new NameValuePair("SQL_RECORDS_COUNT", String.valueOf(returnRows)));
			output.getNVRepository().replace(new NameValuePair("SQL_SCRIPT_RUNTIME", sql));
		} catch (Exception e) {
			error(57394, "\u6570\u636e\u5e93\u64cd\u4f5c\u51fa\u9519\u6216\u8005\u6a21\u677f\u9519\u8bef,\u7531\u4e8e:" + e.toString());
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
				error(57394, "\u5173\u95ed\u8bb0\u5f55\u96c6\u5931\u8d25,\u7531\u4e8e:" + e.toString());
				throw new IllegalArgumentException(getLastErrorInfo());
			}
		}

		return returnRows;
	}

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

			m_bindValueNameVector.clear();

			output.setStatus(0);
			output.getNVRepository().replace(new NameValuePair("SQL_RECORDS_COUNT", String.valueOf(rows)));
			return rows;
		} catch (Exception e) {
			error(57394, e.toString());
			return -1;
		}
	}

	public static int beginTrans(Connection conn) {
		try {
			m_logger.debug("[" + Thread.currentThread().getName() + "]" + "\u5f00\u542f\u4e8b\u52a1");
			conn.setAutoCommit(false);
			return 0;
		} catch (SQLException e) {
			m_logger.error("[" + Thread.currentThread().getName() + "]" + "\u5f00\u542f\u4e8b\u52a1\u5931\u8d25\u7531\u4e8e:" + e.toString());
			return -1;
		}
	}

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

	public static int endTrans(Connection conn) {
		try {
			m_logger.debug("[" + Thread.currentThread().getName() + "]" + "\u7ed3\u675f\u4e8b\u52a1");
			conn.commit();
			conn.setAutoCommit(true);
			return 0;
		} catch (SQLException e) {
			m_logger.error("[" + Thread.currentThread().getName() + "]" + "\u7ed3\u675f\u4e8b\u52a1\u5931\u8d25:[" + e.toString() + "]");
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

	public static int commit(Connection conn) {
		try {
			m_logger.debug("[" + Thread.currentThread().getName() + "]" + "\u4e8b\u52a1\u63d0\u4ea4");
			conn.commit();
			conn.setAutoCommit(true);
			return 0;
		} catch (SQLException e) {
			m_logger.error(
				"[" + Thread.currentThread().getName() + "]" + "\u4e8b\u52a1\u56de\u6eda,\u7531\u4e8e\u63d0\u4ea4\u4e8b\u52a1\u5931\u8d25:[" + e.toString() + "]");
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

	public static int rollBack(Connection conn) {
		try {
			m_logger.debug("[" + Thread.currentThread().getName() + "]" + "\u4e8b\u52a1\u56de\u6eda");
			conn.rollback();
			conn.setAutoCommit(true);
			return 0;
		} catch (SQLException e) {
			m_logger.error("[" + Thread.currentThread().getName() + "]" + "\u4e8b\u52a1\u56de\u6eda\u5931\u8d25:[" + e.toString() + "]");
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
