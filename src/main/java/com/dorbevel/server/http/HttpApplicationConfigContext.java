package com.dorbevel.server.http;

import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

/**
 * Where a web application's configuration comes from. The configuration is read when first asked
 * for and then kept, so a changed file is only seen by a new context.
 */
public interface HttpApplicationConfigContext {
  /**
   * The configuration, read now if it has not been read yet.
   */
  public HttpApplicationDescriptor getConfiguration()
    throws InstantiationException;

  /**
   * The configuration; with create false, null when it has not been read yet.
   */
  public HttpApplicationDescriptor getConfiguration(boolean create)
    throws InstantiationException;

  /**
   * The web module's name.
   */
  public String getId();

  /**
   * Milliseconds without requests after which the web application is unloaded; 0 or less for
   * never.
   */
  public long getIdleTimeout();
}
