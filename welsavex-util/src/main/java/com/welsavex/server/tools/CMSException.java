/*
 * Checked exception used by the CMS helpers, carrying only a message string.
 */
package com.welsavex.server.tools;

/**
 * CMS 签名处理出错时抛出的异常。
 */

public class CMSException extends Exception
{
  static final long serialVersionUID=-1L;
  public CMSException(String err) {
    super(err);
  }

}
