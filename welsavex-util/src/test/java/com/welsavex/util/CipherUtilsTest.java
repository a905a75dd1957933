/*
 * Saves a generated AES key to a file, reads it back and round-trips text through encrypt and
 * decrypt. It checks that failed key writes and reads throw IOException without leaking
 * descriptors, and fixes the MD5 and SHA-1 hex of abc.
 */
package com.welsavex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.security.Key;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welsavex.TestPki;

/**
 * CipherUtils：保存与读回对称密钥并加解密（作业17），MD5/SHA1十六进制摘要。
 */
public class CipherUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 作业17 */
	@Test
	public void savedKeyDecryptsWhatItEncrypts() throws Exception {
		String keyFile = new File(tmp.getRoot(), "aes.key").getPath();
		CipherUtils.serializeKeyObjectToFile(keyFile, "AES");
		Key key = CipherUtils.recoverKeyObjectFromFile(keyFile);
		byte[] data = "明文 plain text".getBytes("UTF-8");
		byte[] encrypted = CipherUtils.encrypt(data, key);
		// The ciphertext must differ from the plain bytes.
		assertFalse(Arrays.equals(data, encrypted));
		assertArrayEquals(data, CipherUtils.decrypt(encrypted, key));
	}

	/** 写密钥失败（磁盘满）、密钥文件损坏时抛出异常，文件都已关闭 */
	@Test
	public void failedKeyFileCloses() throws Exception {
		String bad = new File(tmp.getRoot(), "bad.key").getPath();
		FileUtils.saveBytesToFile("不是密钥".getBytes("UTF-8"), bad);
		int before = TestPki.openFiles();
		try {
			// Writes to /dev/full fail with no space left, giving an IOException.
			CipherUtils.serializeKeyObjectToFile("/dev/full", "DES");
			fail("写满的设备上保存了密钥");
		} catch (java.io.IOException expected) {
		}
		try {
			CipherUtils.recoverKeyObjectFromFile(bad);
			fail("损坏的密钥文件读出了密钥");
		} catch (java.io.IOException expected) {
		}
		// An equal count means both failing calls closed their streams.
		assertEquals(before, TestPki.openFiles());
	}

	@Test
	public void digestsOfKnownInput() {
		// The standard digests of abc, in lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", CipherUtils.md5("abc"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", CipherUtils.sha1("abc"));
	}
}
