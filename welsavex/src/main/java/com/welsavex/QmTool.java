/*
 * Console tool that reads a user name line from standard input, asks for a password twice through
 * PasswordField, and prints both values, after passing them through ThreeDes.encrypt, as DB_USER
 * and DB_PASSWORD lines. The password pair gets three tries; if the two entries never match, only
 * a message is printed.
 */
package com.welsavex;

import com.sun.crypto.provider.SunJCE;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.security.Security;
import java.util.Arrays;

public class QmTool
{
	public QmTool()
	{
	}
	public static void main(String[] args)
	{
		System.out.println("======== Welcome use this tool to mask your name and password ========");
		// Login
		String strUserName = null;
		String strPassword = null;
		String strPassword2 = null;
		int times = 3;
		char[] password = null;
		char[] password2 = null;
		char[] buf;
	    try
		{
	    	System.out.print("login:");
	        int offset = 0;
	        char[] lineBuffer = new char[128];
	        buf = lineBuffer;
	        int room = buf.length;
	        InputStream in = System.in;

	        // A line ends at end of input, at a newline, or at a carriage return followed by a
	        // newline or end of input; a carriage return followed by anything else pushes that
	        // byte back and is stored in the name.
	        loop: while (true) {
	            int c = in.read();
	            switch(c) {
	                case -1:
	                case '\n':
	                    break loop;

	                case '\r':
	                {
	                    int c2 = in.read();
	                    if((c2 == '\n') || (c2 == -1)) break loop;
	                    if(!(in instanceof PushbackInputStream))
	                        in = new PushbackInputStream(in);
	                    ((PushbackInputStream)in).unread(c2);
	                    break;
	                }
	                default:
	                    break;
	            }
	            // When the buffer is full it grows to 128 past the current offset: the 129th
	            // character makes a 256-char buffer with room 127, and the old buffer is
	            // overwritten with spaces.
	            if(--room < 0) {
	                buf = new char[offset + 128];
	                room = buf.length - offset - 1;
	                System.arraycopy(lineBuffer, 0, buf, 0, offset);
	                Arrays.fill(lineBuffer, ' ');
	                lineBuffer = buf;
	            }
	            buf[offset++] = (char)c;
	        }
		}
	    catch(IOException e)
		{
	    	e.printStackTrace();
	    	return ;
		}
		// Unused slots of buf hold char 0, which trim strips along with surrounding spaces.
		strUserName = String.valueOf(buf).trim();
		while(times > 0)
		{
			try
			{
				password = PasswordField.getPassword(System.in,"Password:");
			}
			catch(IOException e)
			{
				e.printStackTrace();
				return ;
			}
			try
			{
				password2 = PasswordField.getPassword(System.in,"Retype Password:");
			}
			catch(IOException e)
			{
				e.printStackTrace();
				return ;
			}
			strPassword = String.valueOf(password);
			strPassword2 = String.valueOf(password2);
			if(strPassword.compareTo(strPassword2)==0)
			{
				break;
			}
			else
				--times;
		}
		if(times == 0)
		{
			System.out.println("Authentication information cannot be recovered");
			return;
		}
		Security.addProvider(new SunJCE());
		System.out.println("DB_USER=["+(ThreeDes.encrypt(strUserName)).trim()+"]");
		System.out.println("DB_PASSWORD=["+(ThreeDes.encrypt(strPassword)).trim()+"]");
	}
}
