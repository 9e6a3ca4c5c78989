package com.dorbevel.server.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The response of an AJP13 connection: the status and headers go to the web server as one
 * SEND_HEADERS packet, the body through the AJPOutputStream given to preset. The web server does
 * the transfer coding and keeps its own client connection.
 */
public class AJPHttpServletResponse extends DorbevelHttpServletResponse
{
  AJPHttpServletRequest ajpRequest;
  OutputStream socketOut;
  AJPOutputStream ajpOut;

  private final ByteArrayOutputStream packet = new ByteArrayOutputStream(512);

  public void setCloseBuffer(boolean closeBuffer)
  {
    ajpOut.setCloseBuffer(closeBuffer);
  }

  /**
   * SEND_HEADERS: 4, status, message, header count, then name and value strings.
   */
  protected void writeHeaders(int code, boolean noBody)
    throws IOException
  {
    keepAlive = false;
    head.reset();
    int count = 0;
    String type = getContentTypeValue();
    if (type != null)
      count += addHeader(head, "Content-Type", type);
    if (contentLength >= 0 && (!noBody || request.method == "HEAD"))
      count += addHeader(head, "Content-Length", String.valueOf(contentLength));
    if (contentLocation != null)
      count += addHeader(head, "Content-Location", contentLocation.toString());
    String cookie = getSessionCookie();
    if (cookie != null)
      count += addHeader(head, "Set-Cookie", cookie);
    for (int i = 0; i < headerNames.size(); i++)
      count += addHeader(head, (String) headerNames.get(i), (String) headerValues.get(i));

    packet.reset();
    packet.write('A');
    packet.write('B');
    packet.write(0);
    packet.write(0);
    packet.write(4);
    writeInt(packet, code);
    writeString(packet, getReason(code));
    writeInt(packet, count);
    head.writeTo(packet);
    head.reset();
    byte[] data = packet.toByteArray();
    data[2] = (byte) ((data.length - 4) >> 8);
    data[3] = (byte) (data.length - 4);
    try
    {
      socketOut.write(data);
    }
    catch (IOException e)
    {
      throw new HttpIOException(e.getMessage());
    }
  }

  private static int addHeader(ByteArrayOutputStream out, String name, String value)
  {
    writeString(out, name);
    writeString(out, value);
    return 1;
  }

  private static void writeInt(ByteArrayOutputStream out, int value)
  {
    out.write(value >> 8);
    out.write(value);
  }

  private static void writeString(ByteArrayOutputStream out, String text)
  {
    writeInt(out, text.length());
    for (int i = 0; i < text.length(); i++)
      out.write(text.charAt(i));
    out.write(0);
  }
}
