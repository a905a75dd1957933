/*
 * Checked exception carrying a numeric step code beside the message; the code is -1 unless given.
 */
package com.welsavex.server.tools;

public class MessageSignException extends Exception
{
  int errorcode=-1;
  static final long serialVersionUID=-1;

  public MessageSignException()
  {
  
  }

  public MessageSignException(String err,int ret)
  {
     super(err);

     errorcode=ret;
  }
}
