/*
 * Holds the query manager's shared settings and constant codes in static fields. Settings reads
 * them from a properties file through PropertiesFile, checks the required keys and fills in
 * defaults. The getters then return the stored values. Settings must run before the getters return
 * configured values. isQmUseCache, isMySql and getSqlPath read PropertiesFile again on each call,
 * so they rely on Settings having already set the config file. getInternalPacket builds a
 * DataPacket holding the current time and the time one year ahead.
 */
package com.welsavex;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

/** QueryManager 常量 */
public class qm
{
/////////////////////////////////////////////////////////////////////////////////////
// QM 作业状态码定义

	static final int    ALL_FINISHED     	    = 0x00000000; // ALL_FINISHED == ALL_SUCCESS
	/**
	 * System error codes sit in the 0xE01x range; each group below takes its own 0xE0x0 block, and
	 * the decimal value is given in the trailing comment.
	 */
	static final int    SYS_IOERROR             = 0x0000E010; // 57360
	static final int    SYS_ACCESSDENIED        = 0x0000E011; // 57361
	static final int    SYS_SETTINGERROR        = 0x0000E012; // 57362
	static final int    SYS_SYNTAXERROR			= 0x0000E013; // 57363
	
	static final int    TEMP_FILENAMEISNULL     = 0x0000E020; // 57376
	static final int    TEMP_CONTENTISNULL      = 0x0000E021; // 57377
	static final int    TEMP_FILENOTFOUND       = 0x0000E022; // 57378
	
	static final int    SQL_EFFECTNOTHING       = 0x0000E030; // 57392
	static final int    SQL_RECORDSGOON         = 0x0000E031; // 57393
	static final int    SQL_EXCEPTION           = 0x0000E032; // 57394
	
	static final int    PACKET_NOVALUE        	= 0x0000E040; // 57408
	
	static final int    NO_THIS_AUDITADMIN      = 0x0000E051; // 57425
	static final int    AUDIT_ADMIN_IS_UNUSED   = 0x0000E052; // 57426
	static final int    AUDIT_ADMIN_IS_EXIST    = 0x0000E053; // 57427
/////////////////////////////////////////////////////////////////////////////////////
	static final int    ALL_SUCCESS           	= 0;

	static final int    HAVE_NOT_AUDIT_ADMIN    = 0x0000E100; // 57600
	/**
	 * EXIST_AUDIT_ADMIN has the same value as ALL_SUCCESS (0), so a caller can't tell the two
	 * results apart by number.
	 */
	static final int    EXIST_AUDIT_ADMIN      	= ALL_SUCCESS;

/////////////////////////////////////////////////////////////////////////////////////
	static final String AUDIT_ADMIN_LOGIN   	= "AUDIT_ADMIN_LOGIN";
	static final String AUDIT_ADMIN_REGISTER	= "AUDIT_ADMIN_REGISTER";
	
/////////////////////////////////////////////////////////////////////////////////////
	static final String m_NECESSARY_SIGN = "##";
	/**
	 * Each two-character marker is paired with its own numeric flag, from 1 to 5, so a marker kind
	 * can be carried as an int.
	 */
	static final int    m_necessaryFlag = 1;

	static final String m_OPTION_SIGN = "$$";
	static final int    m_optionFlag = 2;

	static final String m_BIND_SIGN = "::";
	static final int    m_bindFlag = 3;

	static final String m_CLOB_SIGN = "@@";
	static final int    m_ClobFlag = 4;

	static final String m_BLOB_SIGN = "!!";
	static final int    m_BlobFlag = 5;

/////////////////////////////////////////////////////////////////////////////////////

	static final int DO_USER_OPERATION			 = 0;
	/**
	 * Operation codes run from 0 to 6 with no gaps.
	 */
	static final int DO_QM_OPERATION			   	 = 1;
	static final int DO_RETURN_QM_CURRENT_TIME   = 2;
	static final int DO_QUERY					 = 3;
	static final int DO_AUDIT_ADMIN_LOGIN        = 4;
	static final int DO_AUDIT_ADMIN_REGISTER     = 5;
	static final int DO_SET_AUDIT_ADMIN_POPEDOM	 = 6;
/////////////////////////////////////////////////////////////////////////////////////

	static final String  m_leftRemark       = "/*";
	static final String  m_rightRemark      = "*/";

	/**
	 * Settings replaces this default path with the file name it is given.
	 */
	static String m_configFile              = "./conf/itrus-unix.properties";
	
	static int 	  m_rtnRows 		   		= 0;
	static int    m_qmMaxRows        		= 10;	//返回的最大游标个数
	static int    m_qmUpdateAllow			= 0;	//0 为不允许更新
	static String m_configFileName       	= null; //配制文件
	static String m_qmDatabaseType       	= null; //oracle,mysql
	/**
	 * This field has no initializer, so it stays 0 until Settings parses QM_TCP_PORT.
	 */
	static int    m_tcpPort              	;

	static int    m_poolSize             	= 10;

	static String m_sqlDriver            	= null;
	static String m_url                  	= null;
	static String m_user                 	= null;
	static String m_password             	= null;
	static String m_qmDBUserName			= "";
	static int    m_useCLOB              	= 0;//only for Oracle LOB;
	static int    m_useBLOB              	= 0;//only for Oracle LOB;
	
/**
 * 模板Hash table.
 */
	static Hashtable   m_templateHashTable = new Hashtable();
	/**
	 * Settings only sets this to true (when SqlTemplateCache equals "YES", ignoring case) and
	 * never sets it back to false.
	 */
	static boolean     m_useSqlTemplateCache = false;

/**
 * 获得运行所需参数 "QM_MAXROWS"
 * <br>如果参数在配置文件中不存在，则使用缺省值：10
 * @return 返回运行所需参数
 */
	
	public int getQmMaxRows()
	{
		String strBuff = null;
		// A value of zero or less keeps the previous limit: "0" leaves 10, while "25" gives 25. A
		// value that isn't a number throws NumberFormatException. Although this is an instance
		// method, it writes the static field.
		if ((strBuff = PropertiesFile.getProperties("QM_MAXROWS")) != null)
		{
			m_qmMaxRows = Integer.parseInt(strBuff) > 0 ? Integer.parseInt(strBuff) : m_qmMaxRows;
		}
		return m_qmMaxRows;
	}
	
	/**
	 * Both null and "" count as null here, but whitespace such as " " does not.
	 */
	static boolean isNull(String param)
	{
		if (param == null || param.length() == 0)
			return true;
		return false;
	}

	/**
	 * NumberFormatException from any parseInt below also gets out as an IllegalArgumentException,
	 * since it is a subclass of it.
	 */
	static void Settings(String cfgFn) throws IllegalArgumentException
	{
		String strBuff = null;
		
		if (isNull(cfgFn))
			throw new IllegalArgumentException("配置文件为空值");
		m_configFile = cfgFn;

		// This must come before every getProperties call, so that all reads, including later ones
		// in other methods, use this file.
		PropertiesFile.setConfigFile(cfgFn);

		/////////////////////////////////////////////////////////////////
		// 以下变量取自配制文件
		// QM_TCP_PORT
		strBuff = PropertiesFile.getProperties("QM_TCP_PORT");
		// Trimming first lets " 8080 " parse, and turns a blank value into "" so that isNull
		// rejects it.
		strBuff = (strBuff == null) ? null : strBuff.trim();
		if (isNull(strBuff))
			throw new IllegalArgumentException("通讯端口 QM_TCP_PORT 未设置");
		m_tcpPort = Integer.parseInt(strBuff);
		
		// QM_THREADS 可以不设置，用缺省值
		strBuff = PropertiesFile.getProperties("QM_THREADS");
		strBuff = (strBuff == null) ? null : strBuff.trim();
		if (!isNull(strBuff)) {
			// As with QM_MAXROWS, a thread count of zero or less keeps the default of 10.
			m_poolSize = Integer.parseInt(strBuff) > 0 ? Integer.parseInt(strBuff): m_poolSize;
		}

		m_sqlDriver = PropertiesFile.getProperties("DB_DRIVER");
		if (isNull(m_sqlDriver))
			throw new IllegalArgumentException("数据库驱动 DB_DRIVER 未设置");
		
		m_url = PropertiesFile.getProperties("DB_URL");
		if (isNull(m_url))
			throw new IllegalArgumentException("数据库连接 DB_URL 未设置");

        String isEncrypt = PropertiesFile.getProperties("IS_ENCRYPT");
        // When IS_ENCRYPT is absent or "false" (in any case), the plain values are used. Any other
        // value, for example "true", sends both DB_USER and DB_PASSWORD through ThreeDes.decrypt.
        if(isEncrypt == null || isEncrypt.compareToIgnoreCase("false") == 0)
        {
			m_user = PropertiesFile.getProperties("DB_USER");
			m_password = PropertiesFile.getProperties("DB_PASSWORD");
        }
        else
        {
        	m_user = ThreeDes.decrypt(PropertiesFile.getProperties("DB_USER"));
			m_password = ThreeDes.decrypt(PropertiesFile.getProperties("DB_PASSWORD"));
        }
		// This check runs after the optional decryption, so it tests the final user name.
		if (isNull(m_user))
			throw new IllegalArgumentException("数据库用户名 DB_USER 未设置");

		// password 可以为空
		if (isNull(m_password))
			m_password = "";

		strBuff = PropertiesFile.getProperties("SqlTemplateCache");
		if(strBuff != null && strBuff.compareToIgnoreCase("YES") == 0)
			m_useSqlTemplateCache = true;
		
        m_qmDatabaseType = PropertiesFile.getProperties("QM_DATABASETYPE");
        // A throwaway instance is created only because getQmMaxRows is an instance method.
        m_qmMaxRows = new qm().getQmMaxRows();
		strBuff = PropertiesFile.getProperties("QM_UPDATEALLOW");
		// Only the integer 1 turns updates on; every other number gives 0.
		if(strBuff != null && Integer.parseInt(strBuff) == 1)
			m_qmUpdateAllow = 1;
		else
			m_qmUpdateAllow = 0;
		m_qmDBUserName = PropertiesFile.getProperties("QM_DB_USERNAME");
		// An empty QM_DB_USERNAME is turned into null, so getQmDBUserName never returns "".
		if(m_qmDBUserName == null || m_qmDBUserName.length() == 0)
			m_qmDBUserName = null;
	}

	static boolean isQmUseCache()
	{
		// The property is read on every call, not cached; a value that isn't a number throws
		// NumberFormatException.
		String str = PropertiesFile.getProperties("QM_USE_CACHE");
		if(str != null && Integer.parseInt(str) == 1)
			return true;
		else
			return false;
	}
	
	static boolean isMySql()
	{
	 	// This reads the property again instead of using m_qmDatabaseType, and compares it to
	 	// "mysql" ignoring case.
	 	String str = PropertiesFile.getProperties("QM_DATABASETYPE");
		if(str == null || str.length() == 0)
			str = null;
		if(str != null && str.compareToIgnoreCase("mysql") == 0)
			return true;
		else 
			return false;
	}
		
	static int getTcpPort()
	{
		return m_tcpPort;
	}

	static int getPoolSize() {
		return m_poolSize;
	}
	static String getSqlDriver() {
		return m_sqlDriver;
	}

	static String getUrl() {
		return m_url;
	}

	static String getUser() {
		return m_user;
	}

	static String getPassword() {
		return m_password;
	}

	static String getSqlPath()
	{
		String sqlPath = PropertiesFile.getProperties("QM_SQLPATH");
		if (isNull(sqlPath))
			throw new IllegalArgumentException("模板存放路径 QM_SQLPATH 未设置");

		// 若sqlPath最后为非'/'字符 则添加'/'
		int len = 0;
		len = sqlPath.length();
		// A trailing '/' is added when missing: "sql" becomes "sql/", while "sql/" is left as it
		// is.
		if (len > 0 && sqlPath.charAt(len-1) != '/')
			sqlPath = sqlPath + '/';
		return sqlPath;
	}

	static String getConfigFile()
	{
		return m_configFile;
	}
	static String getDBType(){
		return m_qmDatabaseType;
	}
/**
 * @return 返回 m_qmMaxRows.
 */
	static int getMaxRows() {
		return m_qmMaxRows;
	}
	
	static int getIsUpdateAllowFlag() {
		return m_qmUpdateAllow;
	}
	
/**
 * @return 返回缺省系统(内部)数据.
 */
	static DataPacket getInternalPacket() {
		DataPacket internal = new DataPacket();

		Date        QM_CURRENT_TIME    = new Date();
		SimpleDateFormat dateFm = new SimpleDateFormat("yyyyMMddHHmmss");
		// The formatted strings are in GMT, but cal uses the default zone to add one year.
		// QM_GMT_CURRENT_TIME holds epoch milliseconds, which do not depend on a zone.
		dateFm.setTimeZone(TimeZone.getTimeZone("GMT"));
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(QM_CURRENT_TIME);
	    // Calendar.add clamps the day, so Feb 29 plus one year gives Feb 28.
	    cal.add(Calendar.YEAR,1);	//增加1年
	    Date QM_NEXTYEAR_TIME = cal.getTime();

		internal.getNVRepository().add(new NameValuePair("QM_GMT_CURRENT_TIME", Long.toString(QM_CURRENT_TIME.getTime())));
		internal.getNVRepository().add(new NameValuePair("QM_CURRENT_TIME", dateFm.format(QM_CURRENT_TIME)));
		internal.getNVRepository().add(new NameValuePair("QM_NEXTYEAR_TIME", dateFm.format(QM_NEXTYEAR_TIME)));
		
		return internal;
	}

	static int check24(int hour)
	{
		// 24 is subtracted once: 25 gives 1, and 23 stays 23.
		if (hour >= 24)
			return hour - 24;
		else
			return hour;
	}

	/**
	 * Pads to two digits: 7 gives "07", and 12 gives "12".
	 */
	static String IfZero(int num)
	{
		//把数字int转换成有两位的字符串，10以下的加个零
		if (num <= 9)
			return new StringBuffer("0").append(num).toString();
		else
			return String.valueOf(num);
	}

	static String getQmDBUserName()
	{
		return m_qmDBUserName;
	}
}
