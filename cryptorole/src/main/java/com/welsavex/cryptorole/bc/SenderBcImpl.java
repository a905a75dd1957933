/*
 * Signs and encrypts data for one sender using BouncyCastle CMS structures. One of the
 * initCertWithKey overloads must run first. It loads the signer's private key and X.509
 * certificate from a JKS keystore or a PKCS#12 file, and each signing method refuses to run until
 * both are set. Encryption needs at least one certificate in the recipient list instead.
 * encryptMessage wraps data for every listed recipient, and encryptFile and encryptFileEx build on
 * it. encryptFileEx streams a file through Triple-DES and writes the enveloped session key in
 * front of the ciphertext.
 */
package com.welsavex.cryptorole.bc;

import com.welsavex.cryptorole.CryptoException;
import com.welsavex.cryptorole.NotSupportException;
import com.welsavex.cryptorole.Sender;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * 基于BouncyCastle的发送方实现：签名、加密消息与文件
 */
public class SenderBcImpl extends Sender {

  /**
   * Public object identifier strings for callers to use; none of the methods in this class refers
   * to them.
   */
  public static final String DES_EDE3_CBC = "1.2.840.113549.3.7";
  public static final String RC2_CBC = "1.2.840.113549.3.2";
  public static final String IDEA_CBC = "1.3.6.1.4.1.188.7.1.1.2";
  public static final String CAST5_CBC = "1.2.840.113533.7.66.10";
  public static final String AES128_CBC = "2.16.840.1.101.3.4.1.2";
  public static final String AES192_CBC = "2.16.840.1.101.3.4.1.22";
  public static final String AES256_CBC = "2.16.840.1.101.3.4.1.42";

  /**
   * Provider name passed explicitly to CertStore and to every CMS generate call, so those
   * operations resolve to BouncyCastle rather than whatever provider the JVM prefers.
   */
  private static String PROVIDER = "BC";

  static {
    // Runs once at class load, before any method can run, and registers BouncyCastle only when no
    // provider named "BC" is present, so repeated loading never adds a duplicate.
    if (Security.getProvider(PROVIDER) == null)
      Security.addProvider(new BouncyCastleProvider());
  }

  /**
   * 通过keystore文件结合私钥口令,发送者为此类的实例
   *
   * @param keyStoreFileName String
   * @param keyStorePassword char[]
   * @param keyAlias String
   * @param keyPassword char[]
   * @throws NotSupportException
   * @throws CryptoException
   */
  public void initCertWithKey(String keyStoreFileName,char[] keyStorePassword,String keyAlias,
                              char[] keyPassword) throws
      NotSupportException, CryptoException {
    try {
      FileInputStream fis = new FileInputStream(keyStoreFileName);
      // A JKS store has two secrets: keyStorePassword checks the store as a whole on load, and
      // keyPassword later unlocks the single private-key entry.
      KeyStore keyStore = java.security.KeyStore.getInstance("JKS");
      try {
        keyStore.load(fis,keyStorePassword);
      } finally {
        // The stream is closed even when load fails on a wrong password or a corrupt file; that
        // failure then surfaces as a CryptoException.
        fis.close();
      }

      //一次性取出私钥与证书
      this.keyOfSigner = (java.security.PrivateKey) keyStore.getKey(keyAlias,
          keyPassword);
      // If keyAlias names no key entry, getKey and getCertificate return null. The fields are then
      // null, and the failure only appears later, when signing throws the not-initialized message.
      this.certOfSigner = (X509Certificate) keyStore.getCertificate(keyAlias);
    } catch (FileNotFoundException ex) {
      throw new CryptoException(ex);
    } catch (KeyStoreException ex) {
      throw new CryptoException(ex);
    } catch (NoSuchAlgorithmException ex) {
      throw new CryptoException(ex);
    } catch (CertificateException ex) {
      throw new CryptoException(ex);
    } catch (IOException ex) {
      throw new CryptoException(ex);
    } catch (UnrecoverableKeyException ex) {
      throw new CryptoException(ex);
    }

  }

  /**
   * 通过pfx文件直接初始化私钥与证书
   *
   * @param pfxFileName String
   * @param keyPassword char[]
   */
  public void initCertWithKey(String pfxFileName,char[] keyPassword) throws
      NotSupportException, CryptoException {
    try {
      FileInputStream fis = new FileInputStream(pfxFileName );
      KeyStore keyStore = java.security.KeyStore.getInstance("PKCS12");
      try {
        // PKCS#12 here uses one password both to open the file and to recover the key entry.
        keyStore.load(fis,keyPassword);
      } finally {
        fis.close();
      }

      // Each key entry overwrites the fields, so with several entries the last alias in
      // enumeration order wins. With no key entries, the fields keep whatever values they held
      // before.
      for(Enumeration enums = keyStore.aliases(); enums.hasMoreElements(); ) {
        String keyAlias = (String) enums.nextElement();
        if(keyStore.isKeyEntry(keyAlias)) {
          this.keyOfSigner = (java.security.PrivateKey) keyStore.getKey(keyAlias,
              keyPassword);
          this.certOfSigner = (X509Certificate) keyStore.getCertificate(
              keyAlias);
        }
      }

    } catch (FileNotFoundException ex) {
      throw new CryptoException(ex);
    } catch (KeyStoreException ex) {
      throw new CryptoException(ex);
    } catch (NoSuchAlgorithmException ex) {
      throw new CryptoException(ex);
    } catch (CertificateException ex) {
      throw new CryptoException(ex);
    } catch (IOException ex) {
      throw new CryptoException(ex);
    } catch (UnrecoverableKeyException ex) {
      throw new CryptoException(ex);
    }

  }


	 public void initCertWithKey(String pfxFileName, String keyPassword) throws NotSupportException,CryptoException{
             // Converts the String password to a char array and reuses the PKCS#12 path, so a null
             // password fails here with a NullPointerException.
             this.initCertWithKey(pfxFileName,keyPassword.toCharArray());

		}


  /**
   * 此方式用户传入数据,直接生成签名值
   *
   * @param originalMessage byte[]
   * @return byte[]
   */
  public byte[] doSign(byte[] originalMessage) throws NotSupportException,
      CryptoException {

    // Both the key and the certificate are required, even though only the key is used below, so
    // this method has the same precondition as the CMS signing methods.
    if (this.keyOfSigner == null || this.certOfSigner == null) {
      throw new CryptoException(notInitializeKeyMessage);
    }

    byte[] encryptedDigest = null;
    try {

      // Produces a bare signature value, not a CMS structure. The algorithm comes from
      // signAlgorithm and is looked up across all registered providers, because no provider name
      // is given.
      Signature sig = Signature.getInstance(signAlgorithm);
      sig.initSign(keyOfSigner);
      sig.update(originalMessage);
      encryptedDigest = sig.sign();

    } catch (NoSuchAlgorithmException ex) {
      throw new CryptoException(ex);
    } catch (InvalidKeyException ex) {
      throw new CryptoException(ex);
    } catch (SignatureException ex) {
      throw new CryptoException(ex);
    }

    if (encryptedDigest != null)
      return encryptedDigest;
    else
      throw new CryptoException("签名值生成失败");

  }


	public String signMessage(String plainText) throws CryptoException{
		// Encodes the string with the platform default charset before signing. A verifier must
		// rebuild the same bytes, so the text and the charset have to match on both sides. The
		// result is the Base64 text of the detached CMS structure.
		return new String(Base64.encode(this.signMessage(plainText.getBytes())));
	}

  /**
   * 生成签名值
   *
   * @param originalMessage byte[]
   * @return byte[]
   * @throws CryptoException
   */
  public byte[] signMessage(byte[] originalMessage) throws CryptoException {

    if (this.keyOfSigner == null || this.certOfSigner == null) {
      throw new CryptoException(notInitializeKeyMessage);
    }

    // Embeds only the signer's own certificate in the output, so a verifier can find the public
    // key inside the message itself.
    List certList = new ArrayList();
    certList.add(this.certOfSigner);
    CertStore certs = null;
    try {
      certs = CertStore.getInstance("Collection",
                                    new CollectionCertStoreParameters(certList),
                                    this.PROVIDER);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new CryptoException(ex);
    } catch (NoSuchAlgorithmException ex) {
      throw new CryptoException(ex);
    } catch (NoSuchProviderException ex) {
      throw new CryptoException(ex);
    }

    CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

    // digestOID selects the digest that the CMS signer info records and computes over the content.
    gen.addSigner(keyOfSigner, certOfSigner, digestOID);
    try {
      gen.addCertificatesAndCRLs(certs);
    } catch (CertStoreException ex1) {
      throw new CryptoException(ex1);
    } catch (CMSException ex1) {
      throw new CryptoException(ex1);
    }

    CMSProcessable content = new CMSProcessableByteArray(originalMessage);
    //不包含原始信息的签名

    CMSSignedData data = null;

    byte[] returnData = null;
    try {
      // This generate overload leaves the content out, so a verifier must supply the original
      // bytes separately to check the signature.
      data = gen.generate(content, PROVIDER);
      returnData = data.getEncoded();

    } catch (NoSuchAlgorithmException ex2) {
      throw new CryptoException(ex2);
    } catch (NoSuchProviderException ex2) {
      throw new CryptoException(ex2);
    } catch (CMSException ex2) {
      throw new CryptoException(ex2);
    } catch (IOException ex2) {
      throw new CryptoException(ex2);
    }

    return returnData;
  }

  public byte[] signMessageIncludeOriginal(byte[] data) throws
      NotSupportException, CryptoException {
    if (this.keyOfSigner == null || this.certOfSigner == null) {
      throw new CryptoException(notInitializeKeyMessage);
    }

    List certList = new ArrayList();
    certList.add(this.certOfSigner);
    CertStore certs = null;
    try {
      certs = CertStore.getInstance("Collection",
                                    new CollectionCertStoreParameters(certList),
                                    this.PROVIDER);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new CryptoException(ex);
    } catch (NoSuchAlgorithmException ex) {
      throw new CryptoException(ex);
    } catch (NoSuchProviderException ex) {
      throw new CryptoException(ex);
    }

    CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

    gen.addSigner(keyOfSigner, certOfSigner, digestOID);
    try {
      gen.addCertificatesAndCRLs(certs);
    } catch (CertStoreException ex1) {
      throw new CryptoException(ex1);
    } catch (CMSException ex1) {
      throw new CryptoException(ex1);
    }

    CMSProcessable content = new CMSProcessableByteArray(data);
    //包含原始信息的签名

    byte[] returnData = null;
    try {
      // Passing true encapsulates the content, so the output grows by roughly the message length
      // but verifies without the original.
      CMSSignedData csd = gen.generate(content, true, PROVIDER);
      returnData = csd.getEncoded();
    } catch (NoSuchAlgorithmException ex2) {
      throw new CryptoException(ex2);
    } catch (NoSuchProviderException ex2) {
      throw new CryptoException(ex2);
    } catch (CMSException ex2) {
      throw new CryptoException(ex2);
    } catch (IOException ex2) {
      throw new CryptoException(ex2);
    }
    return returnData;
  }

  /**
   * 用指定加密算法生成加密后信息
   *
   * @param originalMessage byte[]
   * @return byte[]
   */
  public byte[] encryptMessage(byte[] originalMessage) throws
      CryptoException {
    CMSEnvelopedDataGenerator envelopedGen = new CMSEnvelopedDataGenerator();

    // Fails before any CMS work when no recipient certificate has been added.
    if (recipientCerts.size() == 0)
      throw new CryptoException(notAddEncryptCertMessage);

    // Adds one key-transport recipient per certificate, in list order. The content key is wrapped
    // for each of them, so any one recipient's private key can open the result.
    for (int i = 0; i < recipientCerts.size(); i++) {
      envelopedGen.addKeyTransRecipient( (X509Certificate) recipientCerts.
                                        elementAt(i));
    }
    CMSProcessable content = new CMSProcessableByteArray(originalMessage);
    CMSEnvelopedData enveloped = null;
    byte[] returnData = null;
    try {
      enveloped = envelopedGen.generate(content, encryptAlgorithm, PROVIDER);
      returnData = enveloped.getEncoded();
    } catch (NoSuchAlgorithmException ex) {
      throw new CryptoException(ex);
    } catch (NoSuchProviderException ex) {
      throw new CryptoException(ex);
    } catch (CMSException ex1) {
      throw new CryptoException(ex1);
    } catch (IOException ex2) {
      throw new CryptoException(ex2);
    }

    return returnData;
  }

  /**
   *
   * @param originalFileName String
   * @param destinationFileName String
   * @throws CryptoException
   * @throws IOException
   */

  public void encryptFile(String originalFileName,
                          String destinationFileName) throws
      CryptoException, IOException {
    // Reads the whole file into memory and writes the DER of the enveloped data, so file size is
    // limited by heap.
    byte[] originalMessage = com.welsavex.util.FileUtils.
        readBytesFromFile(originalFileName);
    byte[] encryptedMessage = this.encryptMessage(originalMessage);

    com.welsavex.util.FileUtils.saveBytesToFile(encryptedMessage,
                                               destinationFileName);

  }

  public byte[] encryptMessageEx(byte[] originalMessage) throws
      CryptoException {
    return null;
  }


  public void encryptFileEx(String srcFileName,
                            String encryptedFileName) throws
      CryptoException {
    InputStream in = null;
    OutputStream out = null;
    byte[] buff = null;
    int size = 0;

    try {
      in = new FileInputStream(srcFileName);
      // The destination is created before any crypto step. Any later failure therefore leaves an
      // empty or partial file behind.
      out = new FileOutputStream(encryptedFileName);

      // A new Triple-DES key is generated for each file; it reaches the recipient only through the
      // envelope built below.
      KeyGenerator keygen = KeyGenerator.getInstance("DESede");
      SecretKey key = keygen.generateKey();

      SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");

      DESedeKeySpec keyspec = (DESedeKeySpec) keyfactory.getKeySpec(key,
          DESedeKeySpec.class);
      byte[] rawkey = keyspec.getKey();

      // The DESede key spec yields 24 bytes, which are copied and padded with zero bytes to 32;
      // Base64 of 32 bytes gives 44 characters.
      byte[] tempkey = new byte[32];
      int i;
      for (i = 0; i < tempkey.length; i++) {
        if (i < rawkey.length)
          tempkey[i] = rawkey[i];
        else
          tempkey[i] = (byte) 0;
      }

      String szB64Key = new String(Base64.encode(tempkey));
      szB64Key = szB64Key.trim();

      IvParameterSpec iv = new IvParameterSpec(new byte[8]);
      byte[] rawiv = iv.getIV();

      // The 8-byte IV is padded the same way to 16 bytes, which encodes to 24 Base64 characters.
      byte[] tempiv = new byte[16];
      for (i = 0; i < tempiv.length; i++) {
        if (i < rawiv.length)
          tempiv[i] = rawiv[i];
        else
          tempiv[i] = (byte) 0;
      }

      String szB64IV = new String(Base64.encode(tempiv));
      szB64IV = szB64IV.trim();

      // The Base64 alphabet never contains "|", so the separator splits key from IV unambiguously.
      // Here 44 + 1 + 24 = 69 characters, which encode again to 92.
      String szB64KeyAndIV = szB64Key.trim() + "|" + szB64IV.trim();

      szB64KeyAndIV = new String(Base64.encode(szB64KeyAndIV.getBytes()));
      szB64KeyAndIV = szB64KeyAndIV.replaceAll("\r\n", "");

      // The key and IV travel only inside the CMS envelope, so an empty recipient list throws here
      // after the output file already exists.
      byte[] encryptedKeyIv = this.encryptMessage(szB64KeyAndIV.getBytes());
      szB64KeyAndIV = new String(Base64.encode(encryptedKeyIv));
      szB64KeyAndIV = szB64KeyAndIV.replaceAll("\r\n", "");
      // The prefix ends at the first "|". Everything after it is raw ciphertext that may itself
      // contain that byte, so a reader must split at the first occurrence only.
      szB64KeyAndIV += "|"; //分隔符

      out.write(szB64KeyAndIV.getBytes()); //写出密钥前缀

      Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
      // Encrypts with the same key and IV that were packed into the prefix above.
      cipher.init(Cipher.ENCRYPT_MODE, key, iv, null);

      buff = new byte[10240];
      byte[] buff2 = null;
      // Streams in 10240-byte chunks, so unlike encryptFile the file never has to fit in memory.
      while ( (size = in.read(buff)) != -1) {
        buff2 = cipher.update(buff, 0, size);

        out.write(buff2);

      }
      // doFinal emits the final padded block. PKCS5 padding adds 1 to 8 bytes, so 10240 plaintext
      // bytes become 10248 ciphertext bytes.
      buff2 = cipher.doFinal();

      out.write(buff2);

    }
    catch (FileNotFoundException ex) {
      throw new CryptoException(ex);
    }

    catch (NoSuchAlgorithmException ex) {
      throw new CryptoException(ex);
    }
    catch (InvalidKeySpecException ex) {
      throw new CryptoException(ex);
    }
    catch (NoSuchPaddingException ex) {
      throw new CryptoException(ex);
    }
    catch (InvalidKeyException ex) {
      throw new CryptoException(ex);
    }
    catch (InvalidAlgorithmParameterException ex) {
      throw new CryptoException(ex);
    }
    catch (IOException ex) {
      throw new CryptoException(ex);
    }
    catch (IllegalBlockSizeException ex) {
      throw new CryptoException(ex);
    }
    catch (BadPaddingException ex) {
      throw new CryptoException(ex);
    }
    finally {
      // Both streams are closed on success and on failure; each is closed only if it was opened.
      if (in != null) {
        try {
          in.close();
        }
        catch (IOException ex) {
          throw new CryptoException(ex);
        }
      }

      if (out != null) {
        try {
          out.close();
        }
        catch (IOException ex) {
          throw new CryptoException(ex);
        }

      }
    }

  }

}
