package com.dorbevel.server.http;

import com.dorbevel.server.ServerConfig;
import com.dorbevel.ssl.SSLConfig;

import java.util.List;

/**
 * The configuration of one web-site: where it listens, with which protocol, and which web
 * applications it serves under which roots.
 */
public interface HttpSiteConfig extends ServerConfig {
  public boolean isSecure();

  public SSLConfig getSSLConfig();

  /**
   * 1 for HTTP, 2 for AJP13.
   */
  public int getProtocol();

  /**
   * The lower-case host names (virtual hosts) the site answers to; empty for any.
   */
  public List getHostNameHeaders();

  public HttpApplicationReference getDefaultApplication();

  /**
   * The HttpApplicationReferences other than the default application.
   */
  public List getApplications() throws InstantiationException;

  /**
   * The web application in the home directory of the user, or null.
   */
  public HttpApplicationConfigContext getUserApplication(String username)
    throws InstantiationException;

  public RequestLogger getRequestLogger();

  /**
   * Whether connections are kept open between requests.
   */
  public boolean getUseKeepAlives();

  public String getPosingAsHostname();

  /**
   * The port clients see (a front-end's), or -1 for the site's own.
   */
  public int getPosingAsPort();

  public int getRequestMaxSize();

  /**
   * The cluster island whose servers share the sessions of distributable web-apps, or -1.
   */
  public int getIslandID();
}
