/*
 * Looks up keys in one properties file whose name is kept in a static field, so the constructor
 * and setConfigFile both change it for every caller. getProperties rereads the file on each call
 * and returns the key's value, null when the key is absent, or null after logging an IOException.
 */
package com.welsavex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PropertiesFile
{
	 static Logger m_logger;
	 static String m_propFileName;
	
	static 
	{
        m_logger = Logger.getLogger(PropertiesFile.class.getName());
	}
	
	public PropertiesFile(String propFileName)
	{
		if(propFileName==null)
		{
			throw new IllegalArgumentException("构造时配置文件名称为空值");
		}
		m_propFileName=propFileName;
	}

	public static synchronized void setConfigFile(String propFileName)
	{
		if(propFileName==null)
		{
			throw new IllegalArgumentException("Properties file name is null when setting.");
		}
		m_propFileName=propFileName;
	}

	public static String getProperties(String valueName)
	{
		// Either the constructor or setConfigFile must run before the first lookup.
		if(m_propFileName==null)
		{
			throw new IllegalArgumentException("配置文件名称为空值");
		}
		if(valueName==null)
		{
			throw new IllegalArgumentException("要在配置文件中查找的名称为空值");
		}
		try
		{
			Properties prop = new Properties();
			FileInputStream fis = new FileInputStream(new File(m_propFileName));
			try {
				prop.load(fis);
			} finally {
				fis.close();
			}
			String value = prop.getProperty(valueName);
			prop.clear();
			return value;
		}
		catch(IOException e)
		{
			m_logger.error(e);
			return null;
		}
	}
}
