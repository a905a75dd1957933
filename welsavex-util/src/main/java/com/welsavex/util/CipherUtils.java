/*
 * Hashes data to hex strings with MD5 or SHA-1 and handles symmetric keys. It generates keys,
 * stores and reloads them with Java serialization, and uses them for single-shot encryption and
 * decryption. All methods are static and share no state. A key from createSymmetricKey or
 * recoverKeyObjectFromFile is what encrypt and decrypt take, and its algorithm name alone selects
 * the cipher.
 */
package com.welsavex.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

public class CipherUtils {

	public static String md5(String plainText) {
		// The string is encoded with the platform default charset, so the digest of non-ASCII text
		// can differ between systems.
		return md5(plainText.getBytes());
	}
	
	public static String md5(byte[] original) {
		MessageDigest msgDigest = null;

		try {
			msgDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// A missing MD5 implementation becomes an unchecked exception, so callers need no
			// checked handling.
			throw new IllegalStateException(
					"System doesn't support MD5 algorithm.");
		}

		msgDigest.update(original);

		// The 16-byte digest is turned into hex text by DERUtils.BytesToHexString.
		return DERUtils.BytesToHexString(msgDigest.digest());
	}
	
	public static String sha1(String plainText) {
		// Uses the platform default charset, as md5(String) does.
		return sha1(plainText.getBytes());
	}
	
	public static String sha1(byte[] original) {
		MessageDigest msgDigest = null;

		try {
			msgDigest = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			// A missing SHA1 implementation is rethrown unchecked, as in md5.
			throw new IllegalStateException(
					"System doesn't support SHA1 algorithm.");
		}

		msgDigest.update(original);

		// The 20-byte digest is hex-encoded the same way as the MD5 result.
		return DERUtils.BytesToHexString(msgDigest.digest());
	}
	
	/**
	 * 生成一个指定算法的密钥对象
	 * 
	 * @param algorithm
	 *            对称加密算法（"DES"、"AES"等等。若为null，算法默认DES），本函数将根据算法自动生成密钥对象
	 * @return 密钥对象
	 * @throws NoSuchAlgorithmException
	 *             在加密算法参数设置中
	 */
	public static Key createSymmetricKey(String algorithm)
			throws NoSuchAlgorithmException {

		// Null falls back to DES; the key size is the generator's default for the chosen
		// algorithm.
		algorithm = (algorithm == null) ? "DES" : algorithm;

		SecureRandom sr = new SecureRandom();
		KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
		keyGenerator.init(sr);
		Key key = keyGenerator.generateKey();
		
		return key;
	}

	/**
	 * 根据特定的算法初始化一个密钥对象并序列化并存入本地文件。
	 * 
	 * @param keyObjectFileName
	 *            密钥保存的文件名
	 * @param algorithm
	 *            对称加密算法（"DES"、"AES"等等。若为null，算法默认DES），本函数将根据算法自动生成密钥对象
	 * @throws NoSuchAlgorithmException
	 *             在加密算法参数设置中
	 * @throws IOException
	 *             保存密钥的文件操作
	 */
	public static void serializeKeyObjectToFile(String keyObjectFileName,
			String algorithm) throws NoSuchAlgorithmException, IOException {

		Key key = createSymmetricKey(algorithm);
		
		FileOutputStream fos = new FileOutputStream(keyObjectFileName);
		try {
			// Java serialization writes the whole key object, so recoverKeyObjectFromFile needs
			// compatible classes on its side; closing out flushes the object data before the
			// finally closes fos.
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(key);
			out.close();
		} finally {
			fos.close();
		}
	}

	/**
	 * 从本地文件读取密钥对象
	 * 
	 * @param keyObjectFileName
	 *            密钥对象保存的文件名
	 * @return 密钥对象
	 * @throws FileNotFoundException
	 *             密钥文件不存在
	 * @throws IOException
	 *             读取密钥文件失败
	 * @throws ClassNotFoundException
	 *             因序列化而保存的密钥文件所描述的类不存在
	 */
	public static Key recoverKeyObjectFromFile(String keyObjectFileName)
			throws FileNotFoundException, IOException, ClassNotFoundException {

		FileInputStream fis = new FileInputStream(keyObjectFileName);
		Key key = null;
		try {
			ObjectInputStream in = new ObjectInputStream(fis);
			// The cast expects the file to hold a serialized Key, such as one written by
			// serializeKeyObjectToFile.
			key = (Key) in.readObject();
			in.close();
		} finally {
			fis.close();
		}
		
		return key;
	}

	/**
	 * 根据对称密钥进行对称加密
	 * 
	 * @param inputBytes
	 *            待加密的数据
	 * @param key
	 *            对称加密的密钥对象
	 * @return 加密后的数据
	 */
	public static byte[] encrypt(byte[] inputBytes, Key key)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalStateException,
			IllegalBlockSizeException, BadPaddingException {

		// 根据密钥中的算法标识构造Cipher对象
		Cipher cipher = Cipher.getInstance(key.getAlgorithm());

		// 初始化Cipher对象，设置为加密模式
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// 加密
		byte[] encryptedBytes = cipher.doFinal(inputBytes);

		// Only the key's algorithm name is passed to Cipher.getInstance, so mode and padding are
		// the provider's defaults for it; decrypt must run with the same defaults to reverse the
		// result.
		return encryptedBytes;
	}

	/**
	 * 根据对称密钥进行对称解密
	 * 
	 * @param encryptedBytes
	 *            待解密的数据
	 * @param key
	 *            对称加密的密钥对象
	 * @return 解密后的数据
	 */
	public static byte[] decrypt(byte[] encryptedBytes, Key key)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalStateException,
			IllegalBlockSizeException, BadPaddingException {

		// 根据密钥中的算法标识构造Cipher对象
		Cipher cipher = Cipher.getInstance(key.getAlgorithm());

		// 初始化Cipher对象，设置为解密模式
		cipher.init(Cipher.DECRYPT_MODE, key);
		// 解密
		byte[] decryptedData = cipher.doFinal(encryptedBytes);

		// Input whose length or padding does not fit those default settings fails with
		// IllegalBlockSizeException or BadPaddingException.
		return decryptedData;
	}
}
