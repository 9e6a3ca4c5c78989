/*
 * A JMS text message whose body is a single string. setText and getText hold it, clearBody sets it
 * to null, and writeBody and readBody carry it over the data streams with the base class's string
 * helpers.
 */
package com.dorbevel.server.jms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.jms.TextMessage;

public class DorbevelTextMessage
  extends DorbevelMessage
  implements TextMessage
{
  protected String text;

  public int getTypeID()
  {
    return 2;
  }

  public String getText()
  {
    return text;
  }

  public void setText(String text)
  {
    this.text = text;
  }

  public void clearBody()
  {
    text = null;
  }

  protected void writeBody(DataOutputStream out)
    throws IOException
  {
    writeString(out, text);
  }

  protected void readBody(DataInputStream in)
    throws IOException
  {
    // Reads the body back in the same form writeBody wrote it.
    text = readString(in);
  }
}
