/*
 * Reports HTTP server figures as a map keyed by statistic name, read from the server's and each
 * site's public fields at the moment of the call: running handlers, the connection limit, and each
 * site's hits in the last minute.
 */
package com.dorbevel.server.http.administration;

import com.dorbevel.server.http.HttpServer;
import com.dorbevel.server.http.HttpSite;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultHttpServerAdministrator implements HttpServerAdministrator {
  private HttpServer server;

  public DefaultHttpServerAdministrator(HttpServer server) {
    this.server = server;
  }

  public Map getStatistics() {
    Map statistics = new HashMap();
    statistics.put("runningHandlers", Integer.valueOf(server.runningHandlers));
    statistics.put("maxConnections", Integer.valueOf(server.maxConnections));

    List sites = server.getSites();

    for (int i = 0; i < sites.size(); i++) {
      HttpSite site = (HttpSite) sites.get(i);
      // Sites are keyed by their configured name, so a site named like another site or like a
      // fixed key overwrites that entry.
      statistics.put(site.getConfig().getName(), Integer.valueOf(site.hitsLastMinute));
    }

    return statistics;
  }
}
