/*
 * Implements the recipient role with the BouncyCastle provider. One of the initCertWithKey
 * overloads loads the decryptor's private key and certificate from a JKS or PKCS#12 file into the
 * inherited fields. decryptMessage then uses those fields to open CMS enveloped data, so an
 * initCertWithKey overload must be called first. decryptFile and decryptFileEx both build on
 * decryptMessage; decryptFileEx reads a file whose first part is a Base64 envelope holding a 3DES
 * key and IV and whose second part is raw 3DES-CBC ciphertext. doVerify checks plain signatures
 * with java.security.Signature, while the verifySignature overloads hand PKCS#7 data to SVM.
 */
package com.welsavex.cryptorole.bc;

import com.welsavex.cryptorole.CryptoException;
import com.welsavex.cryptorole.NotSupportException;
import com.welsavex.cryptorole.Recipient;
import com.welsavex.cryptorole.SignatureVerifyException;
import com.welsavex.svm.SVM;
import com.welsavex.util.FileUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class RecipientBcImpl extends Recipient {

	/**
	 * This provider name serves both the registration check below and the recipient.getContent
	 * call in decryptMessage.
	 */
	private static String PROVIDER = "BC";

	static {
		// Registers BouncyCastle only when no provider named BC is installed, so repeated class
		// loading or other BC users never add a duplicate entry.
		if (Security.getProvider(PROVIDER) == null){
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * 标准方法
	 * 从java版JKS证书库中读取数字证书和私钥。
	 * @param keyStoreFileName String 带全路径的文件名
	 * @param keyStorePassword char[] JKS证书库的密码
	 * @param keyAlias String 私钥别名
	 * @param keyPassword char[] 取得私钥时的密码
	 * @throws NotSupportException
	 * @throws CryptoException
	 */
	public void initCertWithKey(String keyStoreFileName, char[] keyStorePassword,
			String keyAlias, char[] keyPassword)
			throws NotSupportException, CryptoException {

		// Every checked failure while opening, loading or reading the store becomes a
		// CryptoException. An alias that is not in the store makes getKey and getCertificate
		// return null, which leaves the fields null, and decryptMessage then rejects the call.
		try {
			// 以来源文件输入流初始化
			FileInputStream fis = new FileInputStream(keyStoreFileName);

			// 打开电子证书库
			KeyStore keystore = KeyStore.getInstance("JKS");

			// 以密码载入电子证书库
			try {
				// Closing in finally releases the file handle even when a wrong password or a
				// corrupt store makes load throw; the exception still reaches the catches below.
				keystore.load(fis, keyStorePassword);
			} finally {
				fis.close();
			}

			// 从电子证书库中取出私钥
			keyOfDecryptor = (PrivateKey)keystore.getKey(keyAlias, keyPassword);

			// 从电子证书库中取出证书
			certOfDecryptor = (X509Certificate)keystore.getCertificate(keyAlias);
			
		}
		catch (java.io.FileNotFoundException ex) {
			throw new CryptoException(ex);
		}
		catch (java.security.KeyStoreException ex) {
			throw new CryptoException(ex);
		}
		catch (java.security.NoSuchAlgorithmException ex) {
			throw new CryptoException(ex);
		}
		catch (java.security.cert.CertificateException ex) {
			throw new CryptoException(ex);
		}
		catch (java.io.IOException ex) {
			throw new CryptoException(ex);
		}
		catch (java.security.UnrecoverableKeyException ex) {
			throw new CryptoException(ex);
		}

	}

	/**
	 * 标准方法
	 *
	 * 读取pfx格式，可能含多个公私钥对，
	 * 遍历全部alias，取最后一个私钥条目
	 *
	 * @param pfxFileName String
	 * @param keyPassword char[]
	 * @throws NotSupportException
	 * @throws CryptoException
	 */
	public void initCertWithKey(String pfxFileName, char[] keyPassword)
			throws NotSupportException, CryptoException {

		try {
			// 以来源文件输入流初始化
			FileInputStream fis = new FileInputStream(pfxFileName);

			// 打开电子证书库
			KeyStore keyStore = KeyStore.getInstance("PKCS12");

			// 以密码载入电子证书库
			try {
				// The same password unlocks both the PKCS#12 container and each private-key entry
				// read below.
				keyStore.load(fis, keyPassword);
			} finally {
				fis.close();
			}

			// Each key entry overwrites the fields, so when the file holds several key pairs the
			// last one enumerated wins; a file with no key entry leaves the previous values in
			// place.
			Enumeration enums = keyStore.aliases();

			while( enums.hasMoreElements()) {
				String keyAlias = (String)enums.nextElement();
				// Every alias is printed to standard output, whether or not it is a key entry.
				System.out.println(new StringBuffer("alias=[").append(keyAlias).append("]").toString());
				// Certificate-only entries are skipped, and the key and certificate are assigned
				// together from the same alias.
				if (keyStore.isKeyEntry(keyAlias)) {
					// 从电子证书库中取出私钥
					keyOfDecryptor = (PrivateKey)keyStore.getKey(keyAlias, keyPassword);
					// 从电子证书库中取出证书
					certOfDecryptor = (X509Certificate)keyStore.getCertificate(keyAlias);
				}
			}
		}
		catch (java.io.FileNotFoundException ex) {
			throw new CryptoException(ex);
		}
		catch (java.security.KeyStoreException ex) {
			throw new CryptoException(ex);
		}
		catch (java.security.NoSuchAlgorithmException ex) {
			throw new CryptoException(ex);
		}
		catch (java.security.cert.CertificateException ex) {
			throw new CryptoException(ex);
		}
		catch (java.io.IOException ex) {
			throw new CryptoException(ex);
		}
		catch (java.security.UnrecoverableKeyException ex) {
			throw new CryptoException(ex);
		}
	}

	/**
	 * 标准方法
	 *
	 * 读取pfx格式，转到char[]密码版本的入口
	 *
	 * @param pfxFileName String
	 * @param keyPassword String
	 * @throws NotSupportException
	 * @throws CryptoException
	 */
	public void initCertWithKey(String pfxFileName, String keyPassword)
			throws NotSupportException, CryptoException {
		// A null keyPassword throws NullPointerException here, before any file is opened.
		initCertWithKey(pfxFileName, keyPassword.toCharArray());
	}
	
	/**
	 * 标准方法
	 * 验证签名
	 *
	 * 使用公钥验证摘要签名是否正确
	 * @param originalMessage byte[] 原始明文
	 * @param encryptedDigest byte[] 被加密摘要（非PKCS#7）
	 * @param signer X509Certificate 签名证书
	 * @param signAlgorithm String 签名算法，为null时使用默认算法
	 * @throws CryptoException
	 * @return boolean
	 */
	public boolean doVerify(byte[] originalMessage, byte[] encryptedDigest,
			java.security.cert.X509Certificate signer, String signAlgorithm)
			throws CryptoException {

		// 算法参数
		if (signAlgorithm == null) {
			// The parameter shadows the field, so this.signAlgorithm is needed to fall back to the
			// instance default, which Recipient initialises to MD5WithRSA.
			signAlgorithm = this.signAlgorithm;
		}

		// A well-formed signature that does not match yields false; only algorithm lookup, key or
		// malformed-signature errors become a CryptoException.
		try {
			// 获取算法的实例
			Signature signature = Signature.getInstance(signAlgorithm);

			// 用公钥初始化校验这字符串的签名
			signature.initVerify(signer);

			// 加入明文
			signature.update(originalMessage);

			// 验证签名
			return signature.verify(encryptedDigest);
		}
		catch (java.security.NoSuchAlgorithmException ex) {
			throw new CryptoException(ex);
		}
		catch (java.security.InvalidKeyException ex) {
			throw new CryptoException(ex);
		}
		catch (java.security.SignatureException ex) {
			throw new CryptoException(ex);
		}
	}
	
	/**
	 * 标准方法（PKCS#7格式）
	 * 验证签名
	 *
	 * @param originalMessage byte[] 原始明文
	 * @param signedData byte[] PKCS#7结构数据
	 * @throws CryptoException
	 * @throws SignatureVerifyException
	 * @return X509Certificate
	 */
	public X509Certificate verifySignature(byte[] originalMessage,
			byte[] signedData) throws CryptoException, SignatureVerifyException {
		// Adapts to the String form: the message bytes are decoded with the platform default
		// charset, and the raw signature bytes are Base64-encoded before going to
		// SVM.verifySignature.
		return SVM.verifySignature(new String(originalMessage),
				new String(Base64.encode(signedData)));
	}

	/**
	 * 标准方法（PKCS#7格式）
	 * 验证签名
	 *
	 * @param originalMessage String 原始明文
	 * @param signedData String PKCS#7结构数据
	 * @throws CryptoException
	 * @throws SignatureVerifyException
	 * @return X509Certificate
	 */
	public X509Certificate verifySignature(String originalMessage,
			String signedData) throws CryptoException, SignatureVerifyException {
		// Passes straight through, so the result and exceptions are those of SVM.verifySignature.
		return SVM.verifySignature(originalMessage,
				signedData);
	}

	/**
	 * 标准方法（PKCS#7格式）
	 * 验证签名
	 * Signature中有原文的格式
	 * 如果原文缺省，请用 verifySignature(String, String) 重载
	 *
	 * @param signedData String PKCS#7结构数据
	 * @throws CryptoException
	 * @throws SignatureVerifyException
	 * @return X509Certificate
	 */
	public X509Certificate verifySignature(String signedData)
			throws CryptoException, SignatureVerifyException {
		// Uses the one-argument SVM.verifySignature, for signed data that carries the original
		// message inside it.
		return SVM.verifySignature(signedData);
	}

	/**
	 * 标准方法
	 * 数字信封解密
	 * @param encryptedData byte[] PKCS#7
	 * @throws CryptoException
	 * @return byte[] 解密后的数据
	 */
	public byte[] decryptMessage(byte[] encryptedData)
			throws CryptoException {

		// Both fields are needed: the certificate selects which RecipientInfo to open, and the
		// private key decrypts it.
		if (keyOfDecryptor == null || certOfDecryptor == null) {
			throw new CryptoException(notInitializeKeyMessage);
		}

		try {
			// 取得经数字信封保护的内容
			CMSEnvelopedData enveloped = new CMSEnvelopedData(encryptedData);

			// 构造收件者识别资料
			RecipientId recId = new RecipientId();

			// 以在数字证书中取出的值填充
			recId.setSerialNumber(certOfDecryptor.getSerialNumber());

			// Issuer plus serial number is how CMS names a recipient, so the lookup below matches
			// only a RecipientInfo addressed to this exact certificate.
			recId.setIssuer(certOfDecryptor.getIssuerX500Principal().getEncoded());

			// 取出数字信封保护收件者资料
			RecipientInformationStore recipients = enveloped.getRecipientInfos();

			// 通过重建收件者识别拿出相应的收件者资料
			RecipientInformation recipient = recipients.get(recId);

			// A null result means the envelope was encrypted only for other certificates, so there
			// is nothing this key can open.
			if (recipient == null) {
				throw new CryptoException("指定的接收者（解密证书）与发送者（加密证书）不匹配。");
			}

			// 解密并返回
			return recipient.getContent(keyOfDecryptor, PROVIDER);
		}
		catch (CMSException ex) {
			throw new CryptoException(ex);
		}
		catch (java.io.IOException ex) {
			throw new CryptoException(ex);
		}
		catch (NoSuchProviderException ex) {
			throw new CryptoException(ex);
		}

	}

	
	/**
	 * 标准方法
	 * 文件解密
	 * @param encryptedFileName String 带全路径的加密后文件名
	 * @param destinationFileName String 带全路径的解密后文件名
	 * @throws CryptoException
	 * @throws IOException
	 */
	public void decryptFile(String encryptedFileName, String destinationFileName)
			throws CryptoException, IOException {
		// 先要读文件并读入内存
		byte[] encryptedMessage = FileUtils.readBytesFromFile(encryptedFileName);
		// The whole file is held in memory as both ciphertext and plaintext. If decryptMessage
		// throws, its CryptoException propagates and the destination file is never written.
		byte[] originalMessage = decryptMessage(encryptedMessage);
		FileUtils.saveBytesToFile(originalMessage, destinationFileName);
	}
	
	/**
	 * 标准方法
	 * 文件解密 - 无封装
	 * 先解第一段：Base64编码的P7编码（3DES-CBC密文的密钥和IV）
	 * 解完后再解第二段3DES-CBC密文；两个段落用"|"分割
	 *
	 * @param encryptedFileName String 带全路径的加密后文件名
	 * @param destinationFileName String 带全路径的解密后文件名
	 * @throws CryptoException
	 */
	public void decryptFileEx(String encryptedFileName, String destinationFileName)
			throws CryptoException {

		// Both streams are declared outside the try so that finally can close whichever ones were
		// opened; either may still be null if its constructor threw.
		InputStream in = null;
		OutputStream out = null;
		
		try {
			// 按流打开加密文件
			in = new FileInputStream(encryptedFileName);
			
			// 按流打开解密文件
			out = new FileOutputStream(destinationFileName);
						
			// i counts the first-segment bytes read so far. The one-byte reads stop exactly at the
			// separator, which leaves the stream on the first ciphertext byte for the cipher loop.
			int i = 0;
			byte[] c = new byte[1];
			
			// The Base64 first segment must fit in this 10240-byte buffer.
			byte[] p7B64KeyAndIV = new byte[10240];
			
			// 逐字节读取"|"之前的第一段
			while (in.read(c, 0, 1) != -1) {
				String s = new String(c);
				// Base64 text never contains '|', so the first occurrence marks the end of the key
				// segment.
				if (s.compareToIgnoreCase("|") == 0) {
					// This zero lies outside the 0..i range decoded below, so it never reaches
					// Base64.decode.
					p7B64KeyAndIV[i] = 0;
					break;
				}
				else {
					p7B64KeyAndIV[i++] = c[0];
				}
			}
			
			// 取出的密钥是Base64编码后的
			byte[] p7 = Base64.decode(new String(p7B64KeyAndIV, 0, i));
			
			// Opens the envelope with this recipient's key. The content is itself Base64 text, and
			// decoding it gives the "key|IV" string.
			byte[] bB64KeyAndIV = decryptMessage(p7);
			
			byte[] szB64KeyAndIV = Base64.
					decode(new String(bB64KeyAndIV));
			
			byte[] szB64Key = null;
			byte[] szB64IV = null;
			
			// 形式为"密钥|初始化向量"
			String temp = new String(szB64KeyAndIV);
			// Splits at the first '|'; for "AAA|BBB", index is 3, which gives key "AAA" and IV
			// "BBB", each Base64 encoded separately. The text must contain '|', because otherwise
			// indexOf returns -1 and substring(0, -1) throws.
			int index = temp.indexOf("|");
			String strB64Key = temp.substring(0, index);
			String strB64IV = temp.substring(index + 1);
			szB64Key = strB64Key.getBytes();
			szB64IV = strB64IV.getBytes();
						
			// Base64解码（密钥）
			byte[] bkey = Base64.
					decode(new String(szB64Key));
			
			// Base64解码（IV）
			byte[] biv = Base64.
					decode(new String(szB64IV));
			
			// 装载密钥
	        DESedeKeySpec dks = new DESedeKeySpec(bkey);
			
	        // DESedeKeySpec above takes the first 24 bytes of bkey and throws InvalidKeyException
	        // if there are fewer.
	        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
	        
	        SecretKey key = keyFactory.generateSecret(dks);
	        
	        // Only the first 8 bytes of biv are used, matching the 3DES block size; a shorter
	        // array throws IllegalArgumentException.
	        IvParameterSpec iv = new IvParameterSpec(biv, 0, 8);
	        
	        // 取得实例，按CBC模式，以PKCS5Padding来填充（PKCS5Padding = PKCS7Padding）
	        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
	        
	        // The second segment is decrypted in 10240-byte chunks, so it never has to fit in
	        // memory.
	        byte[] buff = new byte[10240];
	        
	        int size = 0;
	        byte[] buff2 = null;
	        
	        // The IV is passed explicitly, so decrypt mode needs no random source and null is
	        // given for it.
	        cipher.init(Cipher.DECRYPT_MODE, key, iv, null);
	        
	        while ( ( size=in.read(buff) ) != -1 ) {
	        	// update may hold back the last block, since it could contain padding; those bytes
	        	// come out of doFinal after the loop.
	        	buff2 = cipher.update(buff, 0, size);
	            out.write(buff2);
	        }
	        
	        // doFinal decrypts the held-back block and strips PKCS5 padding. A wrong key or
	        // damaged ciphertext typically fails here with BadPaddingException, which is wrapped
	        // below.
	        buff2 = cipher.doFinal();
	        
	        out.write(buff2);
	        
		}
		catch (java.io.FileNotFoundException ex) {
			throw new CryptoException(ex);
		}
		catch (java.io.IOException ex) {
			throw new CryptoException(ex);
		}
		catch (java.security.NoSuchAlgorithmException ex) {
			throw new CryptoException(ex);
		}
		catch (javax.crypto.NoSuchPaddingException ex) {
			throw new CryptoException(ex);
		}
		catch (java.security.InvalidKeyException ex) {
			throw new CryptoException(ex);
		}
		catch (java.security.spec.InvalidKeySpecException ex) {
			throw new CryptoException(ex);
		}
		catch (java.security.InvalidAlgorithmParameterException ex) {
			throw new CryptoException(ex);
		}
		catch (java.lang.IllegalStateException ex) {
			throw new CryptoException(ex);
		}
		catch (javax.crypto.IllegalBlockSizeException ex) {
			throw new CryptoException(ex);
		}
		catch (javax.crypto.BadPaddingException ex) {
			throw new CryptoException(ex);
		}
		finally {
			// The streams are closed even when decryption fails. A close error is wrapped in a
			// CryptoException, and because it is thrown from finally it replaces any exception
			// already propagating.
			if (in != null) {
				try {
					in.close();
				}
				catch (java.io.IOException ex) {
					throw new CryptoException(ex);
				}
			}
			
			if (out != null) {
				try {
					out.close();
				}
				catch (java.io.IOException ex) {
					throw new CryptoException(ex);
				}
			}
		}

	}

}

// End of RecipientBcImpl.java
