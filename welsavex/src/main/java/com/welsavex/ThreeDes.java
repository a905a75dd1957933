package com.welsavex;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;

import com.welsavex.util.CipherUtils;

/**
 * 三重DES(DESede)掩码：QmTool 用它掩盖数据库用户名和口令，
 * qm.Settings 在 IS_ENCRYPT 不为 false 时用它还原 DB_USER 和 DB_PASSWORD。
 * <p>密钥固定在本类中；密文以 Base64 文本给出。</p>
 */
public class ThreeDes
{
	// 24 字节的 DESede 密钥
	private static final byte[] m_keyBytes = "WelsaveX.QM.ThreeDes.Key".getBytes();

	/**
	 * DESede needs a 24-byte key; the spec is rebuilt from the same bytes on every call.
	 */
	private static Key getKey()
	{
		return new SecretKeySpec(m_keyBytes, "DESede");
	}

	/**
	 * 加密.
	 *
	 * @param plainText	明文
	 * @return	Base64 密文；明文为 null 时返回 null
	 */
	public static String encrypt(String plainText)
	{
		if (plainText == null)
			return null;
		try
		{
			// UTF-8 here must match the charset used in decrypt().
			byte[] encrypted = CipherUtils.encrypt(plainText.getBytes("UTF-8"), getKey());
			return new String(Base64.encode(encrypted));
		}
		catch (Exception e)
		{
			throw new IllegalStateException("三重DES加密失败: " + e.toString());
		}
	}

	/**
	 * 解密.
	 *
	 * @param cipherText	QmTool 给出的 Base64 密文
	 * @return	明文；密文为 null 时返回 null，为空串时返回空串
	 * @throws IllegalArgumentException	密文不是本类加密的结果
	 */
	public static String decrypt(String cipherText) throws IllegalArgumentException
	{
		if (cipherText == null)
			return null;
		// Surrounding whitespace from a config file is dropped before Base64 decoding.
		cipherText = cipherText.trim();
		if (cipherText.length() == 0)
			return "";
		try
		{
			byte[] decrypted = CipherUtils.decrypt(Base64.decode(cipherText), getKey());
			return new String(decrypted, "UTF-8");
		}
		catch (Exception e)
		{
			// Bad Base64, a wrong key or bad padding all end here, with the offending value in the
			// message.
			throw new IllegalArgumentException("无法还原掩码值 [" + cipherText + "], 请用 QmTool 重新生成: " + e.toString());
		}
	}
}
