/*
 * Loads a private key and its certificate chain from a PKCS#12 or JKS key store and makes
 * base64-encoded PKCS#7 (CMS) signatures with SHA-1. One of the Init methods must run first. It
 * fills the instance fields the signing code reads: key store, alias, private key, signer
 * certificate and a certificate store built from the chain. SignFile hashes file bytes with MD5,
 * appends a message to the base64 digest and signs that text through SignMsg. The static
 * VerifySignfile methods rebuild the same text and pass it, with a signature, to
 * CMS.verifySignature. Failures inside each step become a MessageSignException with a step code:
 * 1001–1010 loading, 2001–2007 signing, 3001–3004 file hashing, 4001–4004 verify hashing, and 6001
 * for a length argument past the array.
 */
package com.welsavex.server.tools;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class MessageSign {
	     KeyStore ksin=null;                //keystore的实例
	     String m_alias=null;               //key的描述
	     String m_password=null;            //密码
	     PrivateKey priv=null;              //私钥
	     Certificate storecert=null;        //签名书数据
	     Certificate[] certChain=null;      //存放key中的证书链
	     /**
	      * The Init methods append to this list and nothing clears it, so calling an Init method
	      * twice on one instance also keeps the certificates of the first store.
	      */
	     ArrayList certList=new ArrayList();//证书链的arraylist
	     CertStore certs=null;              //证书库
	     PublicKey pub=null;                //公钥
	     static int lenerror=6001 ;         //长度太长的错误码             
	     static int initerror=1000 ;        //初始化的错误码起始值
	     static int SignError=2000 ;        //签名的错误码起始值
	    //java的安全框架中加入bouncycastle的依赖
	    static{
	     // Registers Bouncy Castle only when no provider named BC is present. The PKCS12 key
	     // store, the Collection CertStore and CMS signing below all ask for the BC provider by
	     // name.
	     if (Security.getProvider("BC")==null)
	   	  Security.addProvider(new BouncyCastleProvider());
	  }
	  
	  /*
	   * InitP12函数
	   * 输入:
	   *   pkcs12 pkcs12的字符串
	   *   pkcs12len  pkcs12字符串的长度,
	   *   password pkcs12字符串的密码
	   * 注意
	   *   当前版本支持的pkcs12为二进制数据或者以base64编码的character数据
	   * */      
	  public void InitP12(byte[] pkcs12,int pkcs12len,String password)
	  throws MessageSignException{
	  	// Only the first pkcs12len bytes are used, so a larger buffer is allowed. A length beyond
	  	// the array gives code 6001. A null array throws NullPointerException here, before the
	  	// try, and is not wrapped.
	  	if (pkcs12.length<pkcs12len)
	  	{
	  		int ErrorCode=MessageSign.lenerror;
	  		String errormsg="长度参数太长";
	      throw new MessageSignException(errormsg+"出错",ErrorCode);  		
	  	}
	     // Each step increments ErrorCode and sets errormsg before it runs, so the catch reports
	     // the step that failed: 1001 decode, 1002 key store instance, 1003 load (such as a wrong
	     // password), 1004 aliases, 1005 no key entry, 1006 chain, 1007 certificate store, 1008
	     // private key, 1009 signer certificate, 1010 public key.
	     int ErrorCode= MessageSign.initerror;
	     String errormsg="";
	     byte[] p12=null;
	     try
	    {
	      // Decode base64 data if input is in PEM format
	      ErrorCode++;
	      errormsg="p12数据base64解码";
	      int p12len=0;      
	      // Input whose first byte is 'M' is taken as base64 text and decoded; anything else is
	      // used as raw PKCS#12 bytes. An empty array fails on this index and is reported as 1001.
	      if (pkcs12[0]=='M'){
	      ByteArrayInputStream tmp1=
	   	   new ByteArrayInputStream(pkcs12,0,pkcs12len);
	      // Copies only the first pkcs12len bytes, so trailing bytes in the buffer never reach the
	      // decoder.
	      byte[] tmp2=new byte[pkcs12len];
          tmp1.read(tmp2,0,pkcs12len);
	      p12=Base64.decode(tmp2);      
	      p12len=p12.length;
	     }
	     else{
	   	  p12=pkcs12;
          p12len=pkcs12len;
	     }
	      // Get P12 key
	      ErrorCode++;
	      errormsg="keystore得到实例";
	      ksin = KeyStore.getInstance("PKCS12", "BC");
	      ErrorCode++;
	      errormsg="装入keystore";
	      ksin.load(new ByteArrayInputStream(p12,0,p12len),
	   		   password.toCharArray());
	      
	      ErrorCode++;
	      errormsg="得到key的描述";
	      // Takes the first alias, in enumeration order, that holds a key; certificate-only
	      // entries are skipped.
	      for (Enumeration en = ksin.aliases(); en.hasMoreElements();){
	           String alias = (String)en.nextElement();
	           if (ksin.isKeyEntry(alias)){
	   	           m_alias = alias; 
	   	           break; 
	   	        }
	      }  
	      ErrorCode++;
	      errormsg="查找密钥";
	      // This exception is thrown inside the try, so the catch wraps it again and the caller
	      // sees code 1005 with '出错' appended to the message.
	      if (null == m_alias) throw new MessageSignException(errormsg,ErrorCode);
	      ErrorCode++;
	      errormsg="得到证书链";
	      certChain = ksin.getCertificateChain(m_alias);
	       // Keeps only certificates whose issuer differs from their subject, dropping self-issued
	       // ones such as a root. For a chain of signer, intermediate and root, certList gets the
	       // signer and the intermediate, and these are what the signature later carries.
	       for (int i = 0; i < certChain.length; i++){
	           if (! ((X509Certificate)certChain[i]).getIssuerDN()
	   .equals(((X509Certificate)certChain[i]).getSubjectDN()) ){
	             certList.add(certChain[i]);
	           }
	       }
	       ErrorCode++;
		      errormsg="得到证书库";
	       certs = CertStore.getInstance("Collection",
	   		                       new CollectionCertStoreParameters(certList), 
	   		                        "BC");
	      ErrorCode++;
	      errormsg="得到"+m_alias+"私钥";
	      // The entry key is read with the same password that opened the store.
	      priv = (PrivateKey)ksin.getKey(m_alias, password.toCharArray());
	      ErrorCode++;
	      errormsg="得到"+m_alias+"签名证书";
	      storecert = ksin.getCertificate(m_alias);
	      ErrorCode++;
	      errormsg="得到"+m_alias+"公钥";
	      pub=ksin.getCertificate(m_alias).getPublicKey();
	    }
	  catch (Exception e)
	    {
	      e.printStackTrace();
	      throw new MessageSignException(errormsg+"出错",ErrorCode);
	    }
	  }
	  
	  /*
	   * InitP12函数
	   * 输入:
	   *   pkcs12 pkcs12的字符串
	   *   password pkcs12字符串的密码
	   * 注意
	   *   当前版本支持的pkcs12为二进制数据或者以base64编码的character数据
	   * */      
	  public void InitP12(byte[] pkcs12,String password )
	  throws MessageSignException{
	   
	     // Same steps and codes as the length-checked InitP12, but the whole array is used and
	     // there is no 6001 check. A null or empty array fails at the index below and is reported
	     // as 1001.
	     int ErrorCode= MessageSign.initerror;
	     String errormsg="";
	     byte[] p12=null;
	     try
	    {
	      // Decode base64 data if input is in PEM format
	      ErrorCode++;
	      errormsg="p12数据base64解码";
	      if (pkcs12[0]=='M'){
		      p12=Base64.decode(pkcs12);      
	     }
	     else{
	   	  p12=pkcs12;
	     }
	      // Get P12 key
	      ErrorCode++;
	      errormsg="keystore得到实例";
	      ksin = KeyStore.getInstance("PKCS12", "BC");
	      ErrorCode++;
	      errormsg="装入keystore";
	      ksin.load(new ByteArrayInputStream(p12),
	   		   password.toCharArray());
	      
	      ErrorCode++;
	      errormsg="得到key的描述";
	      for (Enumeration en = ksin.aliases(); en.hasMoreElements();){
	           String alias = (String)en.nextElement();
	           if (ksin.isKeyEntry(alias)){
	   	           m_alias = alias; 
	   	           break; 
	   	        }
	      }  
	      ErrorCode++;
	      errormsg="查找密钥";
	      if (null == m_alias) throw new MessageSignException(errormsg,ErrorCode);
	      ErrorCode++;
	      errormsg="得到证书链";
	      certChain = ksin.getCertificateChain(m_alias);
	       for (int i = 0; i < certChain.length; i++){
	           if (! ((X509Certificate)certChain[i]).getIssuerDN()
	   .equals(((X509Certificate)certChain[i]).getSubjectDN()) ){
	             certList.add(certChain[i]);
	           }
	       }
	       ErrorCode++;
		      errormsg="得到证书库";
	       certs = CertStore.getInstance("Collection",
	   		                       new CollectionCertStoreParameters(certList), 
	   		                        "BC");
	      ErrorCode++;
	      errormsg="得到"+m_alias+"私钥";
	      priv = (PrivateKey)ksin.getKey(m_alias, password.toCharArray());
	      ErrorCode++;
	      errormsg="得到"+m_alias+"签名证书";
	      storecert = ksin.getCertificate(m_alias);
	      ErrorCode++;
	      errormsg="得到"+m_alias+"公钥";
	      pub=ksin.getCertificate(m_alias).getPublicKey();
	    }
	  catch (Exception e)
	    {
	      e.printStackTrace();
	      throw new MessageSignException(errormsg+"出错",ErrorCode);
	    }
	  }
	  /*
	   * InitKeyStore函数
	   * 输入:
	   *   KeyString keystore的字符串
	   *   keyalias key的别名
	   *   password keystore字符串的密码
	   * 注意
	   *   当前版本支持的为二进制数据或者以base64编码的character数据的
	   *   jks文件
	   * */      
	  public void InitKeyStore(byte[] KeyString,String keyalias,String password)
	  throws MessageSignException{
	   
	     int ErrorCode= MessageSign.initerror;
	     String errormsg="";
	     byte[] p12=null;
	     try
	    {
	      // Decode base64 data if input is in PEM format
	      ErrorCode++;
	      errormsg="p12数据base64解码";
	      if (KeyString[0]=='M'){
		      p12=Base64.decode(KeyString);      
	     }
	     else{
	   	  p12=KeyString;
	     }
	      // Get JKS key
	      ErrorCode++;
	      errormsg="keystore得到实例";
	      ksin = KeyStore.getInstance("jks");
	      ErrorCode++;
	      errormsg="装入keystore";
	      ksin.load(new ByteArrayInputStream(p12),
	   		    password.toCharArray());
	      
	      // Skips 1004 and 1005, which InitP12 uses for the alias search, so the later steps keep
	      // the same codes, 1006 to 1010.
	      ErrorCode++;
	      ErrorCode++;
    	  m_alias=keyalias; 
    	  
	      ErrorCode++;
	      errormsg="得到证书链";
	      // An alias that does not exist, or has no chain, makes getCertificateChain return null,
	      // so the loop below fails and is reported as 1006.
	      certChain = ksin.getCertificateChain(m_alias);
	       // Unlike InitP12, every certificate in the chain is kept, self-issued ones included.
	       for (int i = 0; i < certChain.length; i++){
	             certList.add(certChain[i]);
	           
	       }
	       ErrorCode++;
		      errormsg="得到证书库";
	       certs = CertStore.getInstance("Collection",
	   		                       new CollectionCertStoreParameters(certList), 
	   		                        "BC");
	      ErrorCode++;
	      errormsg="得到"+m_alias+"私钥";
	      priv = (PrivateKey)ksin.getKey(m_alias, password.toCharArray());
	      ErrorCode++;
	      errormsg="得到"+m_alias+"签名证书";
	      storecert = ksin.getCertificate(m_alias);
	      ErrorCode++;
	      errormsg="得到"+m_alias+"公钥";
	      pub=ksin.getCertificate(m_alias).getPublicKey();
	    }
	  catch (Exception e)
	    {
	      // Unlike the InitP12 methods, no stack trace is printed; only the code and the step
	      // message reach the caller.
	      throw new MessageSignException(errormsg+"出错",ErrorCode);
	    }
	  }

	  /*
	   * 用于对Msg进行签名，并生成标准的p7格式的签名数据
	   * 这个函数可以用于不要求append数据的签名生成
	   * 返回:字符串，签名
	   * 类型application/pkcs7
	   * base64的p7数据
	   * */
	  public String SignMsg(byte[] Msg)throws MessageSignException {
	  	// Needs a prior Init call for priv, storecert and certs. Codes run 2001 generator, 2002
	  	// signer, 2003 certificates, 2004 content, 2005 signing, 2006 encoding and 2007 base64.
	  	int ErrorCode=MessageSign.SignError;
	  	String errormsg="";
	  	try
	  	{
	    //将私钥和签名证书放入CMSSignedDataGenerator然后产生签名数据
	    ErrorCode++;
	    errormsg="产生签名对象";
	    CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
	    
		ErrorCode++;
		errormsg="增加私钥和证书";
	    // Adds one signer with SHA-1 as digest. The stored certificate is cast to X509Certificate,
	    // so a non-X.509 entry fails as 2002.
	    signGen.addSigner(priv,(X509Certificate)storecert,
	    		CMSSignedDataGenerator.DIGEST_SHA1);
	 	ErrorCode++;
		errormsg="增加证书组";
	    signGen.addCertificatesAndCRLs(certs);
	 	ErrorCode++;
		errormsg="处理被签名数据";
	    CMSProcessable content = new CMSProcessableByteArray(Msg);
	  	ErrorCode++;
		errormsg="签名数据产生";
	    // With this two-argument generate the message is not embedded in the result, so a verifier
	    // must be given the same bytes again, as VerifySignfile does.
	    CMSSignedData signedData = signGen.generate(content, "BC");
	  	ErrorCode++;
		errormsg="得到签名数据";
	    byte[] signeddata = signedData.getEncoded();
	  	ErrorCode++;
		errormsg="签名数据base64编码";
	    // Base64 output is ASCII, so the default charset does not change the returned text.
	    return new String(Base64.encode(signeddata));
	  	}
		 catch (Exception ex){
		 	ex.printStackTrace();
		 	throw new MessageSignException(errormsg+"出错",ErrorCode);
		 }
	 }
	  /*
	   * 用于对filedata进行签名，并生成标准的p7格式的签名数据
	   * filedata经过md5后,base64编码,再加上msg作为签名原文
	   * 类型application/pkcs7
	   * base64的p7数据
	   * */
	  public String SignFile(byte[] filedata,int filedatalen,String msg) 
	  throws MessageSignException{
  	// Same length rule as InitP12: code 6001 when filedatalen exceeds the array, and only the
  	// first filedatalen bytes are hashed.
  	if (filedata.length<filedatalen)
  	{
  		int ErrorCode=MessageSign.lenerror;
  		String errormsg="长度参数太长";
      throw new MessageSignException(errormsg+"出错",ErrorCode);  		
  	}
  	  String tmpbuf=null;
  	  // File codes start at 3000: 3001 digest, 3002 update, 3003 doFinal and 3004 base64. A later
  	  // failure inside SignMsg reports 2001 to 2007 instead.
  	  int ErrorCode=SignError+1000;
  	  String errormsg="";
  	try{
  	   ErrorCode++;
  	   errormsg="创建md5hash";
       MD5Digest Digest =  new  MD5Digest(); 
  	   ErrorCode++;
  	   errormsg="md5更新数据";
       Digest.update(  filedata,  0,  filedatalen);  
       // MD5 yields 16 bytes, which base64 turns into 24 characters ending in '=='. That prefix
       // plus msg is the text that gets signed.
       byte[] t = new byte[16];           
  	   ErrorCode++;
  	   errormsg="doFinal";
       Digest.doFinal(t, 0); 
  	   ErrorCode++;
  	   errormsg="Base64编码";
       byte[] dataencode=Base64.encode(t);
       // For example, with msg "A" the signed text is 25 characters: the 24-character digest, then
       // "A".
       tmpbuf=new String(dataencode)+msg;
       // Prints the text to be signed on standard output on every call.
       System.out.println("hashdata="+tmpbuf);
       }
	  	 catch(Exception ex)
	  	 {
	  	 	throw new MessageSignException(errormsg+"出错",ErrorCode);
	  	 }
	    // getBytes uses the platform default charset, so a non-ASCII msg must be verified under
	    // the same default to give the same bytes.
	    return SignMsg(tmpbuf.getBytes());
	   }
	   /*
	    * 用于对filedata进行签名，并生成标准的p7格式的签名数据
	    * filedata经过md5后,base64编码,再加上msg作为签名原文
	    * 类型application/pkcs7
	    * base64的p7数据
	    * */
	   public String SignFile(byte[] filedata,String msg) 
	   throws MessageSignException{
	   	  // Same as the length-checked SignFile, but hashes the whole array with no length check.
	   	  String tmpbuf=null;
	   	  int ErrorCode=SignError+1000;
	   	  String errormsg="";
	   	try{
	   	   ErrorCode++;
	   	   errormsg="创建md5hash";
	        MD5Digest Digest =  new  MD5Digest(); 
	   	   ErrorCode++;
	   	   errormsg="md5更新数据";
	        Digest.update(  filedata,  0,  filedata.length);  
	        byte[] t = new byte[16];           
	   	   ErrorCode++;
	   	   errormsg="doFinal";
	        Digest.doFinal(t, 0); 
	   	   ErrorCode++;
	   	   errormsg="Base64编码";
	        byte[] dataencode=Base64.encode(t);
	        tmpbuf=new String(dataencode)+msg;
	        System.out.println("hashdata+"+tmpbuf);
	        }
		  	 catch(Exception ex)
		  	 {
		  	 	throw new MessageSignException(errormsg+"出错",ErrorCode);
		  	 }
		    return SignMsg(tmpbuf.getBytes());
		   
	   }
	/*
	 * 用于校验p7格式的签名数据
	 * filedata经过md5后,base64编码,再加上msg作为签名原文
	 * 返回:布尔,校验结果
	 * p7:以base64编码格式的签名数据
	 * p7len:签名数据的长度
	 * 类型application/pkcs7
	 * */
	 public static boolean VerifySignfile(byte[] p7,int p7len,
			 	         byte[] filedata,int filedatalen,
                       String  msg)
       throws MessageSignException,CMSException{
  	// Both lengths are checked before anything else; either one too large gives 6001.
  	if (p7.length<p7len || filedata.length<filedatalen)
  	{
  		int ErrorCode=MessageSign.lenerror;
  		String errormsg="长度参数太长";
      throw new MessageSignException(errormsg+"出错",ErrorCode);  		
  	}
	 	String tmpbuf=null;
  	  // Verification codes start at 4000 and cover only hashing, 4001 to 4004. Exceptions from
  	  // CMS.verifySignature are outside the try and reach the caller as they are.
  	  int ErrorCode=4000;
  	  String errormsg="";
  	try{
  	   ErrorCode++;
  	   errormsg="创建md5hash";
       MD5Digest Digest =  new  MD5Digest(); 
  	   ErrorCode++;
  	   errormsg="md5更新数据";
       Digest.update(  filedata,  0,  filedatalen);  
       byte[] t = new byte[16];           
  	   ErrorCode++;
  	   errormsg="doFinal";
       Digest.doFinal(t, 0); 
  	   ErrorCode++;
  	   errormsg="Base64编码";
       byte[] dataencode=Base64.encode(t);
       // Must build exactly the text SignFile signed: base64 of the MD5 of the same file bytes,
       // then the same msg.
       tmpbuf=new String(dataencode)+msg;
       }
	  	 catch(Exception ex)
	  	 {
	  	 	throw new MessageSignException(errormsg+"出错",ErrorCode);
	  	 }	 	 		   	
	 	 System.out.println("signsource="+tmpbuf);
	 	// Only the first p7len bytes of p7 are turned into the signature text, using the default
	 	// charset.
	 	return CMS.verifySignature(new String(p7,0,p7len),tmpbuf.getBytes());
	 }
	 /*
	  * 用于校验p7格式的签名数据
	  * filedata经过md5后,base64编码,再加上msg作为签名原文
	  * 返回:布尔,校验结果
	  * p7:以base64编码格式的签名数据
	  * 类型application/pkcs7
	  * */
	  public static boolean VerifySignfile(byte[] p7,byte[] filedata,
	  	                                   String msg)
		throws MessageSignException,CMSException{
	 	 // Same as the length-checked VerifySignfile, but uses all of p7 and filedata.
	 	 String tmpbuf=null;
	  	 int ErrorCode=4000;
	  	 String errormsg="";
	  	try{
	  	   ErrorCode++;
	  	   errormsg="创建md5hash";
	       MD5Digest Digest =  new  MD5Digest(); 
	  	   ErrorCode++;
	  	   errormsg="md5更新数据";
	       Digest.update(  filedata,  0,  filedata.length);  
	       byte[] t = new byte[16];           
	  	   ErrorCode++;
	  	   errormsg="doFinal";
	       Digest.doFinal(t, 0); 
	  	   ErrorCode++;
	  	   errormsg="Base64编码";
	       byte[] dataencode=Base64.encode(t);
	       tmpbuf=new String(dataencode)+msg;
	       }
		  	 catch(Exception ex)
		  	 {
		  	 	throw new MessageSignException(errormsg+"出错",ErrorCode);
		  	 }	 	 		   	
		 	 System.out.println("signsource="+tmpbuf);
		 	return CMS.verifySignature(new String(p7),tmpbuf.getBytes());
		 }

}
