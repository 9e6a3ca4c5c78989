/*
 * Writes every ORMI encoding of IOUtils into an ObjectOutputStream and reads each back in the same
 * order, so each reader must consume exactly its own bytes. It then checks the compressed int's
 * byte layout against command decoding, and checks that a truncated string fails.
 */
package com.dorbevel.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * The ORMI encodings, written into an object stream and read back from one as RMIConnection does.
 */
public class IOUtilsWireTest
{
  /**
   * These values sit on both sides of the 7-bit boundaries (127/128 and 16383/16384) and add the
   * extremes and negatives.
   */
  private static final int[] INTS = {0, 1, 22, 127, 128, 300, 16383, 16384, Integer.MAX_VALUE, -1, Integer.MIN_VALUE};

  @Test
  public void roundTripsThroughObjectStreams() throws Exception
  {
    StringBuffer longText = new StringBuffer();
    // 60000 characters at 2 and 3 UTF-8 bytes each come to about 150000 bytes, more than a 16-bit
    // length can count.
    for (int i = 0; i < 30000; i++)
      longText.append("\u00e9\u4e2d");
    // The cases are the empty string, a surrogate pair and null, and each must come back unchanged
    // through both string forms.
    String[] texts = {"", "admin", "Gr\u00fc\u00dfe \ud83d\ude00", longText.toString(), null};

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    for (int i = 0; i < INTS.length; i++)
      IOUtils.writeCompressedInt(out, INTS[i]);
    for (int i = 0; i < texts.length; i++)
    {
      IOUtils.writeUTF(out, texts[i]);
      IOUtils.writeLongUTF(out, texts[i]);
    }
    IOUtils.writeShort(out, -2);
    IOUtils.writeBoolean(out, true);
    // This long is read with the stream's own method, so any byte left over or overread by an
    // IOUtils reader would break it.
    out.writeLong(42L);
    out.close();

    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    for (int i = 0; i < INTS.length; i++)
      assertEquals(INTS[i], IOUtils.readCompressedInt(in));
    for (int i = 0; i < texts.length; i++)
    {
      assertEquals(texts[i], IOUtils.readUTF(in));
      assertEquals(texts[i], IOUtils.readLongUTF(in));
    }
    assertEquals(-2, IOUtils.readShort(in));
    assertTrue(IOUtils.readBoolean(in));
    assertEquals(42L, in.readLong());
  }

  /**
   * Replies written with writeCompressedInt are read with RMIConnection.readCommand (one byte
   * below 128, else low 7 bits | 0x80 then the rest), and a cut-off stream is an EOFException.
   */
  @Test
  public void matchesCommandFramingAndFailsAtEnd() throws Exception
  {
    // The loop steps by 7 up to 16377. For example, 300 is written as 172 (44 | 0x80) and then 2,
    // and it decodes as 44 + (2 << 7) = 300.
    for (int value = 0; value < 16384; value += 7)
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      IOUtils.writeCompressedInt(out, value);
      byte[] data = out.toByteArray();
      int command = data[0] & 0x7F;
      if ((data[0] & 0x80) != 0)
        command += (data[1] & 0xFF) << 7;
      assertEquals(value < 128 ? 1 : 2, data.length);
      assertEquals(value, command);
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    IOUtils.writeUTF(out, "disconnected");
    // Dropping the final byte leaves the length prefix promising more than is there.
    byte[] cut = new byte[out.size() - 1];
    System.arraycopy(out.toByteArray(), 0, cut, 0, cut.length);
    try
    {
      IOUtils.readUTF(new ByteArrayInputStream(cut));
      fail("read past the end");
    }
    catch (EOFException e)
    {
    }
  }
}
