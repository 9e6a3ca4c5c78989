package com.dorbevel.servlet;

/**
 * The output of one stylesheet applied to a cached XML document, for one client and charset.
 */
public class XSLResult
{
  public String client;
  public String charset;
  public StylesheetCache stylesheet;
  public byte[] output;

  public XSLResult(String client, String charset, StylesheetCache stylesheet, byte[] output)
  {
    this.client = client;
    this.charset = charset;
    this.stylesheet = stylesheet;
    this.output = output;
  }
}
