/*
 * Finds the table name in an SQL statement, which is upper-cased on construction. The constructor
 * treats the statement as a SELECT if it starts with SELECT, then as INSERT…INTO, then as UPDATE,
 * in that order. It hands the statement to the matching extractor, which stores the name. If an
 * extractor returns -1 or the kind isn't recognized, the constructor throws
 * IllegalArgumentException. strstr and strrstr are case-insensitive searches for the first and the
 * last match, and they return the tail of the source string from the start of the match.
 */
package com.welsavex;

/*
 * 从SQL语句中获得表名
 */

public class splitSql 
{
	/**
	 * This may hold several comma-separated tables, for example "ICA_USER,ICA_CERT,ICA_DES".
	 */
	private String m_strTableName = null;
	private String m_strWhere = null;
	private String m_strSql = null;
	
	splitSql()
	{
		
	}

	splitSql( String sql ) throws IllegalArgumentException
	{
		if(sql == null || sql.length() == 0)
			throw new IllegalArgumentException("参数错误");
		// Upper-casing once lets the later plain indexOf("WHERE ") calls match however the input
		// was written.
		m_strSql = sql.toUpperCase();
		int rtn;
		// The SELECT test needs SELECT at the start, but the INSERT and UPDATE tests search
		// anywhere. So "INSERT INTO T SELECT …" takes the insert path.
		if(isSelectSql())
		{
			rtn = doSpiltSqlFromSelectSql();
		}
		else if(isInsertSql())
		{
			rtn = doSpiltSqlFromInsertSql();
		}
		else if(isUpdateSql())
		{
			rtn = doSpiltSqlFromUpdateSql();
		}
		else
		{
			throw new IllegalArgumentException("SQL语句有问题");
		}
		// 取不到表名（如没有FROM的查询）
		if(rtn != 0)
			throw new IllegalArgumentException("SQL语句有问题");
	}

	public String getTableName()
	{
		return m_strTableName;
	}
	public String getWhere()
	{
		return m_strWhere;
	}
	private boolean isSelectSql()
	{
		return isSelectSql(m_strSql);
	}
	private boolean isInsertSql()
	{
		return isInsertSql(m_strSql);
	}
	private boolean isUpdateSql()
	{
		return isUpdateSql(m_strSql);
	}
	private int doSpiltSqlFromSelectSql()
	{
		
		// The last FROM is used, so a subquery in the select list is skipped: "… (SELECT COUNT(*)
		// FROM A) AS C FROM B WHERE …" resolves to "B".
		String str = strrstr(m_strSql, "FROM ");
		if(str == null || str.length() == 0)
			return -1;
		// 5 is the length of "FROM ".
		str = str.substring(5);
		//WHERE子句
		String strTableName = strstr(str.trim(), "WHERE ");
		if(strTableName != null)
		{
			m_strTableName = str.substring(0, str.indexOf("WHERE ")).trim();
			return 0;
		}
		//GROUP BY子句
		strTableName = strstr(str.trim(), "GROUP BY ");
		if(strTableName != null)
		{
			m_strTableName = str.substring(0, str.indexOf("GROUP BY ")).trim();
			return 0;
		}
		//HAVING子句
		strTableName = strstr(str.trim(), "HAVING ");
		if(strTableName != null)
		{
			m_strTableName = str.substring(0, str.indexOf("HAVING ")).trim();
			return 0;
		}
		//ORDER BY子句
		strTableName = strstr(str.trim(), "ORDER BY ");
		if(strTableName != null)
		{
			m_strTableName = str.substring(0, str.indexOf("ORDER BY ")).trim();
			return 0;
		}
		//LIMIT子句
		strTableName = strstr(str.trim(), "LIMIT ");
		if(strTableName != null)
		{
			m_strTableName = str.substring(0, str.indexOf("LIMIT ")).trim();
			return 0;
		}
		//PROCEDURE子句
		strTableName = strstr(str.trim(), "PROCEDURE ");
		if(strTableName != null)
		{
			m_strTableName = str.substring(0, str.indexOf("PROCEDURE ")).trim();
			return 0;
		}
		// With no clause keyword, everything after FROM is the table text.
		m_strTableName = str.trim();
		return 0;
	}
	private int doSpiltSqlFromInsertSql()
	{
		String str = strstr(m_strSql, "INSERT ");
		if(str == null || str.length() == 0)
			return -1;
		str = strstr(str, "INTO ");
		if(str == null || str.length() == 0)
			return -1;
		// 5 is the length of "INTO ". For "INSERT INTO ICA_USER VALUES(…)" the tail is "ICA_USER
		// VALUES(…)", and the name is "ICA_USER".
		str = str.substring(5);
		String strTableName = strstr(str.trim(), " ");
		if(strTableName == null || strTableName.length() == 0)
		{
			m_strTableName = str;
			return 0;
		}
		m_strTableName = str.substring(0, str.indexOf(" "));
		return 0;
	}
	private int doSpiltSqlFromUpdateSql()
	{
		String str = strstr(m_strSql, "UPDATE ");
		if(str == null || str.length() == 0)
			return -1;
		// 7 is the length of "UPDATE ". The name runs up to the next space.
		str = str.substring(7);
		String strTableName = strstr(str.trim(), " ");
		if(strTableName == null || strTableName.length() == 0)
		{
			m_strTableName = str;
			return 0;
		}
		m_strTableName = str.substring(0, str.indexOf(" "));
		return 0;
	}
	static boolean isSelectSql( String sql )
	{
		if(sql != null)
		{
			// 以SELECT开头才是查询语句，INSERT/UPDATE中的子查询不算
			String strSql = strstr(sql.trim(), "SELECT");
			// strstr returns the tail from the first match, so a length equal to the trimmed input
			// means the match is at position 0.
			if(strSql != null && strSql.length() != 0 && strSql.length() == sql.trim().length())
				return true;
			else
				return false;
		}
		else
			return false;
	}
	static boolean isInsertSql( String sql )
	{
		if(sql != null)
		{
			String strSql = strstr(sql, "INSERT");
			if(strSql != null && strSql.length() != 0)
			{
				// INTO is searched for only in the text after INSERT.
				strSql = strstr(strSql, "INTO ");
				if(strSql != null && strSql.length() != 0)
					return true;
				else
					return false;
			}
			else
				return false;
		}
		else
			return false;
	}
	static boolean isUpdateSql( String sql )
	{
		if(sql != null)
		{
			String strSql = strstr(sql, "UPDATE");
			if(strSql != null && strSql.length() != 0)
				return true;
			else
				return false;
		}
		else
			return false;
	}
	/**
	 * The search is case-insensitive, but the result is taken from the original sour, so its case
	 * is kept. It returns null when sour is shorter than desc or there is no match.
	 */
	static String strstr( String sour, String desc)
	{
		if(sour == null || desc == null)
			return null;
		int sSize = 0;
		int dSize = 0;
		int nBegin = 0;
		sSize = sour.length();
		dSize = desc.length();
		if(sSize < dSize)
			return null;
		String strSour = sour.toUpperCase();
		String strDesc = desc.toUpperCase();
		
		for(int i = 0; i < sSize; i++)
		{
			if(strSour.charAt(i) == strDesc.charAt(0))
			{
				int j = 0;
				nBegin = i;
				j = 1;
				for(;j < dSize;j++)
				{
					i++;
					// The search stops early once fewer characters are left than pattern
					// characters still to match.
					if((sSize - i) < (dSize - j))
						return null;
					if(strSour.charAt(i) != strDesc.charAt(j))
						break;
				}
				if(j == dSize)
					return sour.substring(nBegin);
				// 没有匹配上，从下一个字符重新找
				i = nBegin;
			}
		}
		return null;
	}
	/**
	 * The scan matches the pattern's last character first, then walks backwards, so strrstr("A
	 * FROM B FROM C", "FROM ") gives "FROM C".
	 */
	static String strrstr( String sour, String desc )
	{
		if(sour == null || desc == null || sour.length() == 0 || desc.length() == 0)
			return null;
		int sSize = 0;
		int dSize = 0;
		sSize = sour.length() - 1;
		dSize = desc.length() - 1;
		if(sSize < dSize)
			return null;
		String strSour = sour.toUpperCase();
		String strDesc = desc.toUpperCase();
		
		// 从尾部向前查找最后一次出现的位置
		for(int i = sSize; i >= 0; i--)
		{
			int j = 0;
			int nEnd = i;
			if(strSour.charAt(i) == strDesc.charAt(dSize))
			{
				j = dSize - 1;
				for(;j >= 0;j--)
				{
					i--;
					// This returns null once fewer characters remain before i than pattern
					// characters still to match.
					if(j > i)
						return null;
					if(strSour.charAt(i) != strDesc.charAt(j))
						break;
				}
				// When the match is complete, i points at its first character.
				if(j == -1)
					return sour.substring(i);
				// 没有匹配上，从前一个字符重新找
				i = nEnd;
			}
		}
		return null;
	}

	/**
	 * Demo that prints the names extracted from sample statements. The UPDATE sample "UPDATE
	 * ICA_USER VALUES(…)" still gives "ICA_USER".
	 */
	public static void main(String[] args ) 
	{
		 System.out.println( "Hello World!" );
    	 String str = "select user_name, (select count(*) from ICA_USER , ICA_CERT where USER_NAME = 'abc' AND USER_EMAIL = 'abc@company.example') as USER_COUNT from ICA_USER , ICA_CERT where USER_NAME = 'abc' AND USER_EMAIL = 'abc@company.example' ";
    	 String selectSql = "select * from ica_user,ica_cert,ica_des order by user_id";
    	 
    	 // strstr finds the first FROM, which here is inside the subquery, so this prints the
    	 // subquery's tables.
    	 String strTableName = strstr(str.toUpperCase(), "FROM ");
    	 strTableName = strTableName.substring( strTableName.indexOf( "FROM " ) + 5 );
    	 
    	 String strWhere = strstr( strTableName, "WHERE ");
    	 if(strWhere == null || strWhere.length() == 0)
    	 {
    		 strTableName = strTableName.trim();
    	 }
    	 else
    	 {
    		 int offSet = strTableName.indexOf( "WHERE " );
    		 strTableName = strTableName.substring( 0, offSet );
    	 }
    	 
    	 System.out.println( strTableName );
    	 
    	 // strrstr finds the outer FROM instead, so the printed tail starts after it.
    	 strTableName = strrstr(str.toUpperCase(), "FROM ");
    	 strTableName = strTableName.substring( strTableName.indexOf( "FROM " ) + 5 );
    	 System.out.println("[" + strTableName + "]");
    	 
    	 String insertSql = "insert into ICA_USER values( 1,'abc', 'def' )";
    	 splitSql i = new splitSql( insertSql );
    	 System.out.println("insert:" + i.getTableName());
    	 
    	 String updateSql = "update ICA_USER values( 25, 'j', 'k' )";
    	 splitSql u = new splitSql( updateSql );
    	 System.out.println("update:" + u.getTableName());
    	 
    	 splitSql s = new splitSql(selectSql);
    	 System.out.println("SELECT:" + s.getTableName());
   }
}
