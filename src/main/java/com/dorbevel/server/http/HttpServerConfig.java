package com.dorbevel.server.http;

import com.dorbevel.server.ServerConfig;

import java.util.List;

/**
 * The HTTP part of the server configuration (server.xml).
 */
public interface HttpServerConfig extends ServerConfig {
  /**
   * The HttpSiteConfigs of the web-sites to serve.
   */
  public List getSiteConfigs();

  /**
   * The most connections served at a time.
   */
  public int getConnectionLimit();

  /**
   * Where clients are sent when the connection limit is reached, or null for a 503 reply.
   */
  public String getConnectionLimitRedirectURL();

  /**
   * Seconds to wait for a free connection slot before refusing a client.
   */
  public int getConnectionLimitWaitTimeout();

  public int getSocketBacklog();
}
