/*
 * Verifies and inspects Base64-encoded PKCS#7/CMS signed data with Bouncy Castle, which is added
 * as a security provider when the class loads. Each public method decodes the Base64 text and
 * parses it into a CMSSignedData object. That object is either detached, with the signed bytes
 * passed in, or built from the encoded message alone. For certificate work the certificate store
 * is fetched through reflection. The Java CertStore is used, or the Bouncy Castle one when the
 * version string starts with "1.3". Only the first signer is ever examined. Failures inside the
 * main try blocks are rethrown as CMSException naming the last step stored in msgstr, plus the
 * Java version.
 */
package com.welsavex.server.tools;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.util.encoders.Base64;

public class CMS {
	static {
		// Registering the provider before any method runs lets the provider name "BC", passed to
		// getCertificatesAndCRLs and verify below, resolve.
		java.security.Security.addProvider(
				new org.bouncycastle.jce.provider.BouncyCastleProvider()); 
	}
   public static String javaver; 

   /**
    * The body is empty, so every logwrite call in this class produces no output and its arguments
    * have no effect.
    */
   public static void logwrite(String logfile,String logstr)
   {
     //不输出日志
  }
  /**
   * Checks a detached signature: pkcs7 holds the Base64 signature and data holds the signed bytes.
   * It returns false only when the first signer's verify returns false. When there is no signer,
   * no matching certificate, or a verify error, it throws CMSException instead.
   */
  public static boolean verifySignature(String pkcs7, byte data[]) throws CMSException { 
    // Each step overwrites msgstr before it runs, so the outer catch can report the step that
    // failed.
    String msgstr="";
    org.bouncycastle.asn1.cms.ContentInfo cinfo;
    java.security.cert.X509Certificate cert = null; 
    boolean ver14=true;
    if(pkcs7 == null || data == null) 
      throw new CMSException("参数(pkcs7,data)不能为null");  
    // Decoding runs outside the try, so exceptions thrown by the decoder reach the caller without
    // the step and version message.
    byte[] derBytes = Base64.decode(pkcs7);  
    if(derBytes == null) 
      throw new CMSException("参数(pkcs7)解码(Base64)错误");  
    try { 
    	//得到JAVA版本，1.3用bouncy castle的CertStore，其余用JAVA自带的CertStore
    	msgstr="得到JAVA的版本";
    	// For example "1.3.1" selects the Bouncy Castle CertStore classes; "1.8.0_291" or "17"
    	// keeps the Java ones.
    	if(System.getProperty("java.version").startsWith("1.3")){
    		ver14=false;
    	}
      Object certs = null;

      msgstr="装入pkcs7数据流";
      java.io.ByteArrayInputStream der = new java.io.ByteArrayInputStream(derBytes); 
      // Parses the decoded DER into the ContentInfo that CMSSignedData needs.
      cinfo = readContentInfo(der); 

      msgstr="装入签名原数据";
      org.bouncycastle.cms.CMSProcessable cms = new org.bouncycastle.cms.CMSProcessableByteArray(data); 

      msgstr="新建签名数据对象";
      // Pairing the caller's bytes with the parsed ContentInfo makes the signature check run
      // against data rather than any content inside the message.
      org.bouncycastle.cms.CMSSignedData cmssigneddata = new org.bouncycastle.cms.CMSSignedData(cms, cinfo);  
      msgstr="调用org.bouncycastle.cms.CMSSignedData的getCertificatesAndCRLs函数";
      // The call goes through reflection with type "Collection" and provider "BC". The result is
      // held as Object, so this code compiles whether the returned store is the Java or the Bouncy
      // Castle CertStore.
      Class cls = Class.forName("org.bouncycastle.cms.CMSSignedData");
      Method mt = cls.getMethod("getCertificatesAndCRLs", new Class[] {
        
	    String.class,
	    String.class 
    
      });
      certs = mt.invoke(cmssigneddata, new Object[] {"Collection", "BC" });
      
      msgstr="获得签名数据集";
      org.bouncycastle.cms.SignerInformationStore signers = null;
      signers = cmssigneddata.getSignerInfos();
      
      Collection c = signers.getSigners();
      Iterator it = c.iterator();
      org.bouncycastle.cms.SignerInformation signer = null;
      //签名的序号
      int i=1;
      //只取第一个签名，从证书中找到相应的证书
      //根据SID CERT ISSUER SERIAL NUMBER 找到CERT
      //根据CMS中的数据装载成cmssigneddata 对象，里面包括了多个签名数据，都保存在SignerInformationStore中
      if (it.hasNext()) {

	// Only the first signer from the iterator is used; any further signers are never looked up or
	// verified.
	msgstr="得到第"+i+"签名信息";
        signer = (org.bouncycastle.cms.SignerInformation)it.next();
        Collection certCollection =null; 
        if(ver14){
        	msgstr="调用java.security.cert.CertStore的getCertificates 得到第"+i+"证书";
        	Class cls2 = Class.forName("java.security.cert.CertStore");
    	    Class cls3 = Class.forName("java.security.cert.CertSelector");
        	Method mt2 = cls2.getMethod("getCertificates", new Class[]{cls3 });
        	// The signer's SID acts as the CertSelector, so the store returns the certificates
        	// matching the signer's issuer and serial number.
        	certCollection = (Collection)mt2.invoke(certs, new Object[]  {
                    signer.getSID()
                }
            );
        }else{
        	msgstr="调用org.bouncycastle.jce.cert.CertStore的getCertificates 得到第"+i+"证书";
        	Class cls2 = Class.forName("org.bouncycastle.jce.cert.CertStore");
    	    Class cls3 = Class.forName("org.bouncycastle.jce.cert.CertSelector");
        	Method mt2 = cls2.getMethod("getCertificates", new Class[]{cls3 });
            certCollection = (Collection)mt2.invoke(certs, new Object[] {
                    signer.getSID()
                }
            );
        }
	msgstr="得到第"+i+"签名信息中的证书";
        Iterator certIt = certCollection.iterator();
        // If no certificate matches, next() throws NoSuchElementException, which the outer catch
        // reports under the "得到第1签名信息中的证书" step.
        cert=(X509Certificate)certIt.next();

      }
            msgstr="验证第"+i+"签名";
      
      try{
      // If the message had no signers, signer is still null and this throws. Any exception here
      // becomes CMSException "PKCS7签名错误". The outer catch then wraps that again with the "验证第1签名"
      // step text.
      if (signer.verify(cert,"BC")!=true ) return false;
      }catch(Exception e){
    	  e.printStackTrace();
    	  throw new CMSException("PKCS7签名错误");
      }
      i++;
    } 
    catch(Exception e) { 
      e.printStackTrace();
      throw new CMSException(msgstr+"出错" +"   java版本为:"+System.getProperty("java.version"));
    } 
    return true; 
  }

  /**
   * Delegates unchanged, so it has the same results and exceptions as verifySignature.
   */
  public static boolean verifySignautre(String pkcs7, byte data[]) throws CMSException { 
     return verifySignature(pkcs7, data);
  }

  /**
   * Uses the same detached parsing and lookup as verifySignature but never verifies the signature.
   * It returns the first signer's certificate, or null when the message has no signers.
   */
  public static java.security.cert.X509Certificate getSignerCertificate(String pkcs7, byte data[]) throws CMSException { 
    String msgstr="";
    org.bouncycastle.asn1.cms.ContentInfo cinfo;
    java.security.cert.X509Certificate cert = null; 
    
    java.security.cert.CertificateFactory cf =null; 
    boolean ver14=true;
    logwrite("c:\\cms.log","pkcs7=[");
    logwrite("c:\\cms.log",pkcs7);
    logwrite("c:\\cms.log","]FFFFFFFFFF\r\n");
    logwrite("c:\\cms.log","data=[");
    logwrite("c:\\cms.log",data == null ? "null" : new String(data));
    logwrite("c:\\cms.log","]FFFFFFFFFF\r\n");

    if(pkcs7 == null || data == null) 
      throw new CMSException("参数(pkcs7,data)不能为null");  
    byte[] derBytes = Base64.decode(pkcs7);  
    logwrite("c:\\cms.log","errordebug1");

    if(derBytes == null) 
      throw new CMSException("参数(pkcs7)解码(Base64)错误");  
    logwrite("c:\\cms.log","errordebug1\r\n");
    try { 
    	//得到JAVA版本，1.3用bouncy castle的CertStore，其余用JAVA自带的CertStore
    	msgstr="得到JAVA的版本";
    	if(System.getProperty("java.version").startsWith("1.3")){
    		ver14=false;
    	}
      logwrite("c:\\cms.log","errordebug2\r\n");
      Object certs = null;
      msgstr="装入pkcs7数据流";
      java.io.ByteArrayInputStream der = new java.io.ByteArrayInputStream(derBytes); 
      cinfo = readContentInfo(der); 
      msgstr="得到签名实例";

      msgstr="装入签名原数据";
      org.bouncycastle.cms.CMSProcessable cms = new org.bouncycastle.cms.CMSProcessableByteArray(data); 

      msgstr="新建签名数据对象";
      // The data is combined here only as part of building the object; nothing later in this
      // method reads it.
      org.bouncycastle.cms.CMSSignedData cmssigneddata = new org.bouncycastle.cms.CMSSignedData(cms, cinfo);  
      logwrite("c:\\cms.log","errordebug3");
      msgstr="调用org.bouncycastle.cms.CMSSignedData的getCertificatesAndCRLs函数";
      Class cls = Class.forName("org.bouncycastle.cms.CMSSignedData");
      Method mt = cls.getMethod("getCertificatesAndCRLs", new Class[] {
        
	    String.class,
	    String.class 
    
      });
      certs = mt.invoke(cmssigneddata, new Object[] {"Collection", "BC" });
      
      msgstr="获得签名数据集";
      org.bouncycastle.cms.SignerInformationStore signers = null;
      signers = cmssigneddata.getSignerInfos();
      
      Collection c = signers.getSigners();
      Iterator it = c.iterator();
      org.bouncycastle.cms.SignerInformation signer = null;
      logwrite("c:\\cms.log","errordebug3\r\n");
      //签名的序号
      int i=1;
      //只取第一个签名，从证书中找到相应的证书
      //根据SID CERT ISSUER SERIAL NUMBER 找到CERT
      //根据CMS中的数据装载成cmssigneddata 对象，里面包括了多个签名数据，都保存在SignerInformationStore中
      if (it.hasNext()) {

	msgstr="得到第"+i+"签名信息";
	logwrite("c:\\cms.log","errordebug4\r\n");
    	Collection certCollection =null; 
        signer = (org.bouncycastle.cms.SignerInformation)it.next();
        if(ver14){
        	msgstr="调用java.security.cert.CertStore的getCertificates 得到第"+i+"证书";
        	Class cls2 = Class.forName("java.security.cert.CertStore");
    	    Class cls3 = Class.forName("java.security.cert.CertSelector");
        	Method mt2 = cls2.getMethod("getCertificates", new Class[]{cls3 });
        	certCollection = (Collection)mt2.invoke(certs, new Object[]  {
                    signer.getSID()
                }
            );
        }else{
        	msgstr="调用org.bouncycastle.jce.cert.CertStore的getCertificates 得到第"+i+"证书";
        	Class cls2 = Class.forName("org.bouncycastle.jce.cert.CertStore");
    	    Class cls3 = Class.forName("org.bouncycastle.jce.cert.CertSelector");
        	Method mt2 = cls2.getMethod("getCertificates", new Class[]{cls3 });
        	
            certCollection = (Collection)mt2.invoke(certs, new Object[] {
                    signer.getSID()
                }
            );
        }
	msgstr="得到第"+i+"签名信息中的证书";
        Iterator certIt = certCollection.iterator();
        // The certificate is taken without any validity, chain or signature check.
        cert=(X509Certificate)certIt.next();
        
        i++;
      }
	
      logwrite("c:\\cms.log","errordebug5\r\n");
      // The certificate is re-encoded and re-parsed through CertificateFactory. The caller then
      // gets an object from the highest-priority provider offering X.509, not the object the store
      // returned.
      if (cert!=null){   
    	  cf= java.security.cert.CertificateFactory.getInstance("X.509"); 
    	  cert = (java.security.cert.X509Certificate)cf.generateCertificate(new java.io.ByteArrayInputStream(cert.getEncoded()));   
      }
      logwrite("c:\\cms.log","errordebug6\r\n");
      return cert;
    } 
    catch(Exception e) { 
      e.printStackTrace();
      throw new CMSException(msgstr+"出错" +"   java版本为:"+System.getProperty("java.version")); 
    } 
  }

      
/**
 * Reads a ContentInfo from a stream.	
 * 
 * @param envelopedData the input stream to read from
 * @return the ContentInfo read
 */
  private static org.bouncycastle.asn1.cms.ContentInfo readContentInfo(InputStream envelopedData) throws Exception { 
    org.bouncycastle.asn1.ASN1InputStream in = new org.bouncycastle.asn1.ASN1InputStream(envelopedData); 
    // Only the first ASN.1 object in the stream is read; any trailing bytes are ignored.
    return org.bouncycastle.asn1.cms.ContentInfo.getInstance(in.readObject());
  } 
  /**
   * Returns the content embedded in an attached signature without verifying any signature. For a
   * detached signature getSignedContent yields null. The getContent call then throws, and the
   * error is reported as "得到原文数据出错".
   */
  public static byte[] getP7OriginalText(String pkcs7) throws CMSException { 
    byte[] signedContent=null;
    String msgstr=null;
    org.bouncycastle.cms.CMSSignedData csd;
    org.bouncycastle.cms.CMSProcessableByteArray cpb;
    try { 
      if(pkcs7 == null) 
          throw new CMSException("参数(pkcs7,data)不能为null"); 
      byte[] derBytes = Base64.decode(pkcs7);  
      if(derBytes == null) 
        throw new CMSException("参数(pkcs7)解码(Base64)错误");  
    	msgstr="加载p7";
    	csd=new org.bouncycastle.cms.CMSSignedData(derBytes);
      
      msgstr="取原文对象";
      // A signed content of any other class fails this cast with ClassCastException, which is
      // reported under the "取原文对象" step.
      cpb=(org.bouncycastle.cms.CMSProcessableByteArray)csd.getSignedContent();
	csd.getSignerInfos();
      msgstr="得到原文数据";
      	signedContent=(byte[])cpb.getContent();
    } 
    catch(CMSException e) { 
      // The two input checks throw inside the try. Rethrowing CMSException here keeps their
      // messages instead of replacing them with the generic step text.
      throw e;
    } 
    catch(Exception e) { 
      e.printStackTrace();
      throw new CMSException(msgstr+"出错" +"   java版本为:"+System.getProperty("java.version")); 
    } 
    return signedContent;
  } 
  
  /**
   * Extracts the first signer's certificate from the PKCS#7 alone, with no signed data needed. The
   * signature is not verified. Returns null when there are no signers.
   */
  public static java.security.cert.X509Certificate getSignerCertificate(String pkcs7) throws CMSException { 
    String msgstr="";
    org.bouncycastle.asn1.cms.ContentInfo cinfo;
    java.security.cert.X509Certificate cert = null; 
    java.security.cert.CertificateFactory cf =null; 
    boolean ver14=true;
    if(pkcs7 == null) 
      throw new CMSException("参数(pkcs7)不能为null");  
    byte[] derBytes = Base64.decode(pkcs7);  
    logwrite("c:\\cms.log","errordebug1");
    if(derBytes == null) 
      throw new CMSException("参数(pkcs7)解码(Base64)错误");  
    logwrite("c:\\cms.log","errordebug1\r\n");
    try { 
      Object certs = null;
    	
    	//得到JAVA版本，1.3用bouncy castle的CertStore，其余用JAVA自带的CertStore
    	msgstr="得到JAVA的版本";
    	if(System.getProperty("java.version").startsWith("1.3")){
    		ver14=false;
    	}

      msgstr="加载p7";
      
      java.io.ByteArrayInputStream der = new java.io.ByteArrayInputStream(derBytes); 
      cinfo = readContentInfo(der); 
      // The cast picks the constructor overload taking CMSProcessable. Null content works here
      // because only signer infos and certificates are read afterwards.
      org.bouncycastle.cms.CMSSignedData cmssigneddata = new org.bouncycastle.cms.CMSSignedData((org.bouncycastle.cms.CMSProcessable) null, cinfo);
      msgstr="获得签名数据集";
      org.bouncycastle.cms.SignerInformationStore signers = null;
      signers = cmssigneddata.getSignerInfos();

      msgstr="调用org.bouncycastle.cms.CMSSignedData的getCertificatesAndCRLs函数";
      Class cls = Class.forName("org.bouncycastle.cms.CMSSignedData");
      Method mt = cls.getMethod("getCertificatesAndCRLs", new Class[] {
        
	    String.class,
	    String.class 
    
      });
      // The store is fetched after the signer infos, but the lookup below is the same reflective
      // CertStore query used by the other methods.
      certs = mt.invoke(cmssigneddata, new Object[] {"Collection", "BC" });
      

      Collection c = signers.getSigners();
      Iterator it = c.iterator();
      org.bouncycastle.cms.SignerInformation signer = null;
      logwrite("c:\\cms.log","errordebug3\r\n");
      //签名的序号
      int i=1;
      //只取第一个签名，从证书中找到相应的证书
      //根据SID CERT ISSUER SERIAL NUMBER 找到CERT
      //根据CMS中的数据装载成cmssigneddata 对象，里面包括了多个签名数据，都保存在SignerInformationStore中
      if (it.hasNext()) {

	msgstr="得到第"+i+"签名信息";
    	Collection certCollection =null; 
        signer = (org.bouncycastle.cms.SignerInformation)it.next();
        if(ver14){
        	msgstr="调用java.security.cert.CertStore的getCertificates 得到第"+i+"证书";
        	Class cls2 = Class.forName("java.security.cert.CertStore");
    	    Class cls3 = Class.forName("java.security.cert.CertSelector");
        	Method mt2 = cls2.getMethod("getCertificates", new Class[]{cls3 });
        	certCollection = (Collection)mt2.invoke(certs, new Object[]  {
                    signer.getSID()
                }
            );
        }else{
        	msgstr="调用org.bouncycastle.jce.cert.CertStore的getCertificates 得到第"+i+"证书";
        	Class cls2 = Class.forName("org.bouncycastle.jce.cert.CertStore");
    	    Class cls3 = Class.forName("org.bouncycastle.jce.cert.CertSelector");
        	Method mt2 = cls2.getMethod("getCertificates", new Class[]{cls3 });
        	
            certCollection = (Collection)mt2.invoke(certs, new Object[] {
                    signer.getSID()
                }
            );
        }
        msgstr="得到第"+i+"签名信息中的证书";
        Iterator certIt = certCollection.iterator();
        // An empty match set throws NoSuchElementException here, reported under the "得到第1签名信息中的证书"
        // step.
        cert=(X509Certificate)certIt.next();
        
        i++;

      }
	
      logwrite("c:\\cms.log","errordebug5\r\n");
      if (cert!=null){   
    	  cf= java.security.cert.CertificateFactory.getInstance("X.509");    	  
    	  // As in the two-argument version, re-parsing returns a certificate object built by the
    	  // default X.509 CertificateFactory.
    	  cert = (java.security.cert.X509Certificate)cf.generateCertificate(new java.io.ByteArrayInputStream(cert.getEncoded()));   
      }
      logwrite("c:\\cms.log","errordebug6\r\n");
      return cert;

    } 
    catch(Exception e) { 
      e.printStackTrace();
      throw new CMSException(msgstr+"出错" +"   java版本为:"+System.getProperty("java.version")); 
    } 
  }


}
