/*
 * Parses a base64-encoded certificate with X509Certificate.getInstance and prints its subject and
 * issuer names, validity window and hex serial number. It then configures CVM from a relative
 * config path and maps the status code from CVM.verifyCertificate to a printed message. Parsing
 * has to succeed first: a CertificateException prints the stack trace and returns, so CVM is never
 * configured.
 */
package com.welsavex.test;

import com.welsavex.cert.Names;
import com.welsavex.cert.X509Certificate;
import com.welsavex.cvm.CVM;
import com.welsavex.cvm.CertificateStatus;

import java.security.cert.CertificateException;

public class TestCertificate {
	
	public static void main(String[] args) {
		String cert = "MIIDZTCCAs6gAwIBAgIUQ6RYbmJRpZKBy+V1ru7dSNBmCAAwDQYJKoZIhvcNAQEFBQAwgb0xHTAbBgNVBAoTFGlUcnVzY2hpbmEgQ28uLCBMdGQuMR4wHAYDVQQLExVDaGluZXNlIFRydXN0IE5ldHdvcmsxQDA+BgNVBAsTN1Rlcm1zIG9mIHVzZSBhdCBodHRwczovL3d3dy5pdHJ1cy5jb20uY24vY3RucnBhIChjKTIwMDQxOjA4BgNVBAMTMWlUcnVzY2hpbmEgQ04gQ29uc3VtZXIgSW5kaXZpZHVhbCBTdWJzY3JpYmVyIENBLTEwHhcNMDgwOTI3MDAwMDAwWhcNMDgxMTI1MjM1OTU5WjCBkDEdMBsGA1UECgwUaVRydXNjaGluYSBDby4sIEx0ZC4xLDAqBgNVBAsMI0NvbnN1bWVyIFNlcnZpY2VzIENlbnRlciBGcmVlIEVtYWlsMRwwGgYDVQQDDBPkuZ3mgZLmmJ/mtYvor5UtMDAxMSMwIQYJKoZIhvcNAQkBFhR4dV9taW5nQGl0cnVzLmNvbS5jbjCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAqgTGbjyt/UWPiVQ9p/ahQ4W5LiQAJsX26vj638xxZqEJn9sv48hfKPiwmG/Gv+PTY7XOfDpJ0pJQWN3DE6Mvgy8qosfgqYojZqhgMbpFcK8fwGXU6Iadgw8Qhg+MpIQ3KaNmNhMUH8oKJSrg55/1LrcDVjmvbZlacqElrCU7RNUCAwEAAaOBjDCBiTAJBgNVHRMEAjAAMAsGA1UdDwQEAwIFoDBvBgNVHR8EaDBmMGSgYqBghl5odHRwOi8vaWNhLXB1YmxpYy5pdHJ1cy5jb20uY24vY2dpLWJpbi9pdHJ1c2NybC5wbD9DQT1BRjgzQjk2M0NFQzRGQTQ3NjM3NDQyNTk0RjA1Q0Y2MDVFNTBBNENDMA0GCSqGSIb3DQEBBQUAA4GBAGoKlVy9o3UZic6H+rSHA0Qq6HUe3zmZFmBXSb80UWq/39nURGW27Nh7dnOCCK5HLOdpE/0SdoROITJL7GTe+54veKBtcUL+5dg7iRtfWqk9L86hAHZYBBl0JM4VwrrC7fnMZOXS7cRfUa0AKMY1/4djfrOhxmnx1iqwtb2c/oyW";
		X509Certificate x509 = null;
		try {
			x509 = X509Certificate.getInstance(cert);
			
			System.out.println("Subject DN = " + x509.getSubjectDNString());
			// Subject attributes are read through the Names object by their short keys, here CN
			// and E.
			Names certNames = x509.getSubjectNames();
			System.out.println("CN = " + certNames.getItem("CN"));
			System.out.println("E = " + certNames.getItem("E"));
			System.out.println("Issuer DN = " + x509.getIssuerDNString());
			// Both validity dates are formatted with the default locale's conventions, so the
			// output differs between machines.
			System.out.println("Not Before = " + x509.getNotBefore().toLocaleString());
			System.out.println("Not After = " + x509.getNotAfter().toLocaleString());
			System.out.println("SerialNumber = " + x509.getHexSerialNumber());
		} catch (CertificateException e) {
			e.printStackTrace();
			return;
		}
		//init CVM
		String config ="./config.xml";
		// CVM.config must run before verifyCertificate. The relative path resolves against the
		// process working directory, so the program has to be started where config.xml sits.
		CVM.config(config);
		
		int status = CVM.verifyCertificate(x509);
		// Only the eight CertificateStatus codes listed here are handled. Any other value falls
		// through the switch and prints nothing.
		switch(status) {
		case CertificateStatus.VALID:
			System.out.println("证书状态有效。");
			break;
		case CertificateStatus.REVOKED:
			System.out.println("证书已吊销。");
			break;
		case CertificateStatus.EXPIRED:
			System.out.println("证书已过期。");
			break;
		case CertificateStatus.REVOKED_AND_EXPIRED:
			System.out.println("证书被吊销且已过期。");
			break;
		case CertificateStatus.CRL_UNAVAILABLE:
			System.out.println("CRL不可用，未知状态。");
			break;
		case CertificateStatus.ILLEGAL_ISSUER:
			System.out.println("非法颁发者。");
			break;
		case CertificateStatus.UNKNOWN_ISSUER:
			System.out.println("不支持的颁发者。");
			break;
		// This message sends the user to the configuration file or to adding a supported CA.
		case CertificateStatus.CVM_INIT_ERROR:
			System.out.println("CVM初始化错误，请检查配置文件或给CVM增加支持的CA。");
			break;
		}

 
	}
}
