/*
 * Reads the platform file separator and the temporary directory from the JVM's system properties.
 */
package com.welsavex.util;

import java.io.File;

/**
 * 系统属性：文件分隔符与临时目录。
 */
public class SystemUtils {

	/**
	 * 文件分隔符（系统属性file.separator）
	 */
	public static final String FILE_SEPARATOR = File.separator;

	/**
	 * @return 临时目录（系统属性java.io.tmpdir）
	 */
	public static File getJavaIoTmpDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}
}
