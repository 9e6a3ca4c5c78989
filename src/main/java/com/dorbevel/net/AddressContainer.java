package com.dorbevel.net;

import java.net.InetAddress;

/**
 * Something that knows the address of the remote party (a connection, a request).
 */
public interface AddressContainer
{
   public InetAddress getInetAddress();
}
