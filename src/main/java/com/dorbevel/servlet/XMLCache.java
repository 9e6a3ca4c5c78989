package com.dorbevel.servlet;

import javax.xml.transform.Source;

/**
 * A posted XML document kept by XSLServlet: its bytes, the parsed source, and the transformation
 * results made from it, one per client and charset. At most MAX_RESULTS results are kept; the
 * oldest goes first.
 */
public class XMLCache
{
  static final int MAX_RESULTS = 32;

  public byte[] data;
  public Source source;
  public XSLResult[] results = new XSLResult[4];
  public int resultCount;

  public XMLCache(byte[] data)
  {
    this.data = data;
  }

  public synchronized void addResult(XSLResult result)
  {
    if (resultCount >= MAX_RESULTS)
      removeResult(0);
    if (resultCount >= results.length)
    {
      XSLResult[] newResults = new XSLResult[results.length * 2];
      System.arraycopy(results, 0, newResults, 0, resultCount);
      results = newResults;
    }
    results[resultCount++] = result;
  }

  public synchronized void removeResult(int index)
  {
    System.arraycopy(results, index + 1, results, index, resultCount - index - 1);
    results[--resultCount] = null;
  }
}
