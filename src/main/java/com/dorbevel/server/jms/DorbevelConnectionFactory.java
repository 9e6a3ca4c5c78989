/*
 * Builds JMS connections from one jms.xml factory entry. The constructor decides once whether the
 * factory is local (no host configured) and fixes host and port accordingly. Each open method
 * first asks getLocalServer(): a non-null server gives an in-VM connection, otherwise the host is
 * resolved and a remote connection is made to host:port. setup() then stamps the factory's cmt
 * flag and client id onto the new connection before it is returned.
 */
package com.dorbevel.server.jms;

import com.dorbevel.server.jms.deployment.ConnectionFactoryConfig;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;

import javax.jms.JMSException;

/**
 * A connection factory of jms.xml. One with a host connects to the JMS port there. One without
 * serves connections in the VM of its JMS server, and connects to that server's port from any
 * other VM (a client that looked it up).
 */
public abstract class DorbevelConnectionFactory
  implements Serializable
{
  protected boolean local;
  protected String host;
  protected int port;
  protected String username;
  protected String password;
  protected String clientID;
  protected boolean cmt;

  protected DorbevelConnectionFactory(ConnectionFactoryConfig config, boolean cmt, String serverHost, int serverPort)
  {
    // With no host in the config, the server's own host and port are used, so the factory can
    // still reach the server over the network from a VM without the local server.
    local = config.getHost() == null;
    host = local ? serverHost : config.getHost();
    port = local ? serverPort : config.getPort();
    username = config.getUsername();
    password = config.getPassword();
    this.cmt = cmt;
  }

  protected JMSServer getLocalServer()
  {
    // A remote factory never uses an in-VM server; for a local one, a null from getInstance()
    // makes the open methods connect over host:port instead.
    return local ? JMSServer.getInstance() : null;
  }

  protected InetAddress getInetAddress()
    throws JMSException
  {
    try
    {
      return InetAddress.getByName(host);
    }
    catch (IOException e)
    {
      throw JMSConnection.failure("Unknown JMS server host " + host, e);
    }
  }

  protected DorbevelConnection setup(DorbevelConnection connection)
  {
    // The client id is assigned to the field directly, so a later setClientID on a connection
    // given a non-null id here throws IllegalStateException.
    connection.cmt = cmt;
    connection.clientIDString = clientID;
    return connection;
  }

  protected DorbevelQueueConnection openQueueConnection(String username, String password)
    throws JMSException
  {
    JMSServer server = getLocalServer();
    // The host name is resolved only on the remote path; the credentials passed to the method, not
    // the configured ones, go to the remote connection.
    return (DorbevelQueueConnection) setup(server != null ? (DorbevelQueueConnection) new LocalQueueConnection(server)
                                                          : new RemoteQueueConnection(getInetAddress(), port, username, password));
  }

  protected DorbevelTopicConnection openTopicConnection(String username, String password, boolean xa)
    throws JMSException
  {
    JMSServer server = getLocalServer();
    if (server != null)
      return (DorbevelTopicConnection) setup(new LocalTopicConnection(server));
    try
    {
      InetAddress address = getInetAddress();
      // xa only selects which remote class is built; a local server always gets a
      // LocalTopicConnection whatever xa is.
      return (DorbevelTopicConnection) setup(xa ? new PointcastXATopicConnection(address, port, username, password)
                                                : new PointcastTopicConnection(address, port, username, password));
    }
    catch (IOException e)
    {
      throw JMSConnection.failure("Error connecting to the JMS server at " + host + ":" + port, e);
    }
  }
}
