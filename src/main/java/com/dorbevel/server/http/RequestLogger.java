package com.dorbevel.server.http;

import com.dorbevel.util.Logger;

import java.io.IOException;

/**
 * Writes one access-log entry per served request.
 */
public interface RequestLogger {
  public void log(DorbevelHttpServletRequest request, DorbevelHttpServletResponse response)
    throws IOException;

  public void flush();

  /**
   * Where the logger reports its own failures, such as a log file that cannot be written.
   */
  public void setErrorLogger(Logger logger);
}
