package com.dorbevel.server.http;

import java.io.IOException;

/**
 * The byte-level writes the JSP writers offer beside their char methods, so that bytes already
 * encoded in the page's charset (an included resource's output) are copied without decoding.
 */
public interface JspCommonExtraWriter
{
  public void write(byte[] data) throws IOException;

  public void write(byte[] data, int offset, int length) throws IOException;

  public void writeByte(int b) throws IOException;
}
