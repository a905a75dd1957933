package com.welsavex.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件的整体读写。
 */
public class FileUtils {

	/**
	 * 读出文件的全部字节
	 * 
	 * @param fileName
	 *            文件名
	 * @return 文件内容
	 * @throws IOException
	 *             文件不存在或读取失败
	 */
	public static byte[] readBytesFromFile(String fileName) throws IOException {
		FileInputStream fis = new FileInputStream(fileName);
		try {
			// The whole file is read into one array, so its size is bounded by the heap and by the
			// maximum array length.
			return fis.readAllBytes();
		} finally {
			fis.close();
		}
	}

	/**
	 * 将字节写入文件，已有的文件被覆盖
	 * 
	 * @param bytes
	 *            待写入的数据
	 * @param fileName
	 *            文件名
	 * @throws IOException
	 *             写入失败
	 */
	public static void saveBytesToFile(byte[] bytes, String fileName) throws IOException {
		// Opening truncates an existing file, so a failed write can leave it empty or partial.
		FileOutputStream fos = new FileOutputStream(fileName);
		try {
			fos.write(bytes);
		} finally {
			fos.close();
		}
	}
}
