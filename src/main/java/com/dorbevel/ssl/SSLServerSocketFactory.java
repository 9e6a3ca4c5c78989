package com.dorbevel.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

/**
 * Makes the server socket of a secure web site from its ssl-config: the properties, the peer
 * secrets and the bytes of the keystore.
 */
public interface SSLServerSocketFactory
{
  public ServerSocket createServerSocket(int port, int backlog, InetAddress address, Properties properties,
    Properties peerSecrets, byte[] keyStore)
    throws IOException;
}
