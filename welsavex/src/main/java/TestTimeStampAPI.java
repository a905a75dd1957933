import com.welsavex.security.tools.TimeStampApi;

/**
 * Console driver for TimeStampApi against a running time stamp service. args[0] is the URL,
 * args[1] the file to hash, and args[2] and args[3] replace both certificates.
 */
public class TestTimeStampAPI {
	public static void main(String[] args) {
		try
		{
			// Emulate Server
			String url = args.length > 0 ? args[0] : "http://127.0.0.1/TS/TimeStamp";
			// Base64 certificate that is loaded before verification, together with cacert. Both
			// are used unless args overrides them.
			String rootcert = "MIICUTCCAbqgAwIBAgIQAX9sy7jxRpR63WwMK6HSATANBgkqhkiG9w0BAQUFADBW"
					+ "MTEwLwYDVQQKHigAaQBUAHIAdQBzAGMAaABpAG4AYQAgAEMAbwAuACwAIABMAHQA"
					+ "ZAAuMSEwHwYDVQQDHhgAVABlAHMAdAAgAFIAbwBvAHQAIABDAEEwHhcNMDgwODIx"
					+ "MDAwMDAwWhcNMTgwODE4MjM1OTU5WjBWMTEwLwYDVQQKHigAaQBUAHIAdQBzAGMA"
					+ "aABpAG4AYQAgAEMAbwAuACwAIABMAHQAZAAuMSEwHwYDVQQDHhgAVABlAHMAdAAg"
					+ "AFIAbwBvAHQAIABDAEEwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBANJNA+mo"
					+ "R3Zg3sfMjmyWKoz6gGQFkr4i/3EclnOL/EKbJXikB2DeSpS3xPd5HlzckE1vs1Mv"
					+ "JEcsYPaTbFY2dvAnaN5IKQKFyQZr8Ir8JfIGNvBGO7FOEZDiOceyO8EQ02LfKEMG"
					+ "W/uUc1A5MyzY/xtRMVrda41GBJinvae8dfqdAgMBAAGjIDAeMAwGA1UdEwQFMAMB"
					+ "Af8wDgYDVR0PAQH/BAQDAgEGMA0GCSqGSIb3DQEBBQUAA4GBAHwFAvFRFWj1IcLV"
					+ "hdBJ4XL96Q6cWhFvkuHk+4YPRddBHKI/gabtJaUSWIjwJoGBneKq5sz5NIw2azRs"
					+ "gZT+IRbIYt6eE/0WdriFrPQ+2fhu/01177aRiRF+X5mma/qZAmLAHq+65mZksSrf"
					+ "dIQLP/FufeeuauYi7MDzPfoaTSF+";
			String cacert = "MIICojCCAgugAwIBAgIQAS7IrjYAkiXgpTSUwZHOATANBgkqhkiG9w0BAQUFADBW"
					+ "MTEwLwYDVQQKHigAaQBUAHIAdQBzAGMAaABpAG4AYQAgAEMAbwAuACwAIABMAHQA"
					+ "ZAAuMSEwHwYDVQQDHhgAVABlAHMAdAAgAFIAbwBvAHQAIABDAEEwHhcNMDgwODIx"
					+ "MDAwMDAwWhcNMTgwODE4MjM1OTU5WjCBkzExMC8GA1UECh4oAGkAVAByAHUAcwBj"
					+ "AGgAaQBuAGEAIABDAG8ALgAsACAATAB0AGQALjE7MDkGA1UECx4yAFQAZQBjAGgA"
					+ "bgBvAGwAbwBnAHkAIABTAGUAcgB2AGkAYwBlACAAQwBlAG4AdABlAHIxITAfBgNV"
					+ "BAMeGABUAGUAcwB0ACAAVQBzAGUAcgAgAEMAQTCBnzANBgkqhkiG9w0BAQEFAAOB"
					+ "jQAwgYkCgYEAzMbLbJ+n99wtjTXI/04TaTZqdGvXIKB5JccRiMrbIMk1IL0dqeD4"
					+ "QtTLi499IZpIdLbFBUy2y2J35bHByX3YF98ieiFp5miFwrjoLnqEPmgi5FCaPA92"
					+ "urBD1svkM/NrwHGbvqeLV/3dI3UVDcEf6VxPpaeHElceqMwt8l19WikCAwEAAaMz"
					+ "MDEwDwYDVR0TBAgwBgEB/wIBADALBgNVHQ8EBAMCAQYwEQYJYIZIAYb4QgEBBAQD"
					+ "AgAHMA0GCSqGSIb3DQEBBQUAA4GBAEW9e67Fa1OqAE9sjsr2wtgaCkkQJl52jiXV"
					+ "0PmcriwiuOD7IGdDkbWGW8MLr9M8UwphHrfrim+MxhnUBQ4PFCWWX7nXbbcvvuCl"
					+ "vdIKjDTctwPgSh9JjCZ4Os42mLtGcY/Uub8d/oaKF6w80g0hwkD1VHcs4YsLsaZV"
					+ "9UnVT5Y3";
			// The certificates are replaced only when at least four arguments are given. Two
			// arguments change just the file.
			if (args.length > 3) {
				rootcert = args[2];
				cacert = args[3];
			}
			String content = "abcdefghijklmnopqrstuvwxyz";
			byte[] hashData = null;
			// Get Hash value for data
			hashData = TimeStampApi.getHash(content);
			// Alternatively get HASH value for the file
			hashData = TimeStampApi.getFileHash(args.length > 1 ? args[1] : "C:\\1\\1.enc");
			// Create a instance of TimeStampApi
			TimeStampApi ica = new TimeStampApi();
			/**
			 * setTimeStampServerUrl initial the connection with the TimeStamp Server.
			 * url: the http path of TimeStamp Server.
			 * username&password: passed as null here.
			 */
			ica.setTimeStampServerUrl(url, null, null);
			// Get TimeStamp server system time
			String time = ica.getTSSystemTime();
			// Server time is fetched and printed before any stamp is requested.
			System.out.println("获取当前标准时间:" + time);
			// Get time Stamp value
			byte[] tsTokenDER = ica.addTimeStamp(hashData);
			// Load Root cert for time Stamp verification
			ica.setTimeStampB64Cert(rootcert);
			// Load CA cert for time Stamp verification
			ica.setTimeStampB64Cert(cacert);
			// Verify TimeStamp
			boolean bRtn = false;
			// Verification must get the same hash bytes that were stamped, and it runs after both
			// certificates are loaded.
			bRtn = ica.verifyTimeStamp(tsTokenDER, hashData);
			if (!bRtn) {
				System.out.println("验证时戳签名失败");
			} else {
				System.out.println("验证时戳签名成功");
			}

			// Get Time Stamp
			String strTime = ica.getTimeFromTimeStamp(tsTokenDER, null);
			// Passing null as the second argument to getTimeFromTimeStamp is what this program
			// uses to read the token's time.
			System.out.println("时间戳中的时间:" + strTime);
		} catch (Exception e) {
			// Every failure, including an unreachable server, is only printed. main then returns
			// normally.
			e.printStackTrace();
		}
	}
}
