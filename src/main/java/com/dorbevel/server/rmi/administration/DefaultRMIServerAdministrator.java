/*
 * Answers remote administration requests by reading the connection handlers of one RMIServer.
 * getClientInfo builds a Map for each handler that still has a network connection.
 * disconnectClients takes such maps back and matches them to live handlers by host address and
 * port, so the maps from one call can be passed to the other. getStatistics sums call counts over
 * every handler.
 */
package com.dorbevel.server.rmi.administration;

import com.dorbevel.net.NetworkConnection;
import com.dorbevel.server.administration.DefaultServerAdministrator;
import com.dorbevel.server.rmi.RMIConnection;
import com.dorbevel.server.rmi.RMIServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DefaultRMIServerAdministrator
  extends DefaultServerAdministrator
  implements RMIServerAdministrator
{
  /**
   * The same server passed to the superclass, kept with its RMI type so getHandlers, address and
   * port can be reached.
   */
  protected RMIServer rmiServer;

  public DefaultRMIServerAdministrator(RMIServer server)
  {
    super(server);
    this.rmiServer = server;
  }

  public List getClientInfo()
  {
    List result = new ArrayList();

    for (Iterator i = rmiServer.getHandlers().iterator(); i.hasNext(); )
    {
      RMIConnection connection = (RMIConnection) i.next();
      NetworkConnection network = connection.getConnection();

      // A handler whose network connection is gone is skipped, so the list can hold fewer maps
      // than getHandlers has entries.
      if (network == null)
        continue;

      Map info = new HashMap();
      info.put("host", network.getInetAddress().getHostAddress());
      info.put("port", Integer.valueOf(network.getPort()));
      info.put("user", connection.getUser());
      info.put("type", connection.getConnectionType());
      info.put("calls", Integer.valueOf(connection.getCallsMade()));
      info.put("application", connection.getLastUsedApplication());
      info.put("cluster", Boolean.valueOf(connection.isCluster()));
      result.add(info);
    }

    return result;
  }

  public Map getStatistics()
  {
    Map result = new HashMap();
    List handlers = rmiServer.getHandlers();
    int calls = 0;

    // Handlers without a network connection are counted here, unlike in getClientInfo.
    for (int i = 0; i < handlers.size(); i++)
      calls += ((RMIConnection) handlers.get(i)).getCallsMade();

    result.put("host", rmiServer.address == null ? null : rmiServer.address.getHostAddress());
    result.put("port", Integer.valueOf(rmiServer.port));
    result.put("connections", Integer.valueOf(handlers.size()));
    result.put("calls", Integer.valueOf(calls));
    return result;
  }

  public void disconnectClients(List clients, String adminName)
  {
    for (Iterator i = rmiServer.getHandlers().iterator(); i.hasNext(); )
    {
      RMIConnection connection = (RMIConnection) i.next();
      NetworkConnection network = connection.getConnection();

      for (int j = 0; network != null && j < clients.size(); j++)
      {
        Map info = (Map) clients.get(j);

        // A map matches only if its host equals the handler's address text and its port is a
        // Number with the same int value; the break stops the search once a handler is
        // disconnected, so each handler is disconnected at most once.
        if (network.getInetAddress().getHostAddress().equals(info.get("host")) &&
            info.get("port") instanceof Number && ((Number) info.get("port")).intValue() == network.getPort())
        {
          connection.disconnect("Disconnected by " + adminName, false);
          break;
        }
      }
    }
  }
}
