/*
 * Carries one cluster member's address, port and id, and turns them into bytes and back in a fixed
 * order: address, port, then the id as eight bytes, most significant first. read must mirror write
 * step for step.
 */
package com.dorbevel.server.cluster;

import com.dorbevel.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * One server of a cluster as its peers and clients know it: the host address and ORMI port it
 * listens on, and its cluster id.
 */
public class ServerIdentification
  implements Serializable
{
  protected String address;
  protected int port;
  protected long id;

  public ServerIdentification(String address, int port, long id)
  {
    this.address = address;
    this.port = port;
    this.id = id;
  }

  public String getAddress()
  {
    return address;
  }

  public int getPort()
  {
    return port;
  }

  public long getID()
  {
    return id;
  }

  public void write(OutputStream out)
    throws IOException
  {
    IOUtils.writeUTF(out, address);
    IOUtils.writeCompressedInt(out, port);
    // Writes the id high byte first; out.write keeps only the low eight bits of each shifted
    // value.
    for (int shift = 56; shift >= 0; shift -= 8)
      out.write((int) (id >>> shift));
  }

  public static ServerIdentification read(InputStream in)
    throws IOException
  {
    String address = IOUtils.readUTF(in);
    int port = IOUtils.readCompressedInt(in);
    byte[] bytes = new byte[8];
    IOUtils.readFully(in, bytes, 0, 8);
    long id = 0;
    // The 0xff mask stops a byte such as 0x80 from sign-extending to -128 and filling the upper
    // bits of id.
    for (int i = 0; i < 8; i++)
      id = (id << 8) | (bytes[i] & 0xff);
    return new ServerIdentification(address, port, id);
  }

  public String toString()
  {
    return address + ":" + port + " (" + id + ")";
  }
}
