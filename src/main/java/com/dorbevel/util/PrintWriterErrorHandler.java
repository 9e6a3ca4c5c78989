package com.dorbevel.util;

import java.io.PrintWriter;

/**
 * Prints each event and always lets the operation go on.
 */
public class PrintWriterErrorHandler
  implements ErrorHandler
{
  private PrintWriter out;

  public PrintWriterErrorHandler(PrintWriter out)
  {
    this.out = out;
  }

  public boolean handleEvent(String message, int severity)
  {
    out.println(message);
    out.flush();
    return true;
  }
}
