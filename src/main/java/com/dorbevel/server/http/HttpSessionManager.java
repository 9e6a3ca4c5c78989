package com.dorbevel.server.http;

import javax.servlet.http.HttpSession;

/**
 * An outside store of sessions that a web application can use in place of its own.
 */
public interface HttpSessionManager
{
  public boolean isValid(HttpSession session);

  /**
   * The session of that id, or null.
   */
  public HttpSession getSession(String id);

  public HttpSession createSession();
}
