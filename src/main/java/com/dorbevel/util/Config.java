package com.dorbevel.util;

import java.io.IOException;
import java.net.URL;

/**
 * A configuration read from and stored to a URL.
 */
public interface Config
{
  public void store()
    throws IOException;

  public void create(URL url)
    throws IOException;

  public void invalidate();

  public void update()
    throws InstantiationException;

  public boolean isUpdated();
}
