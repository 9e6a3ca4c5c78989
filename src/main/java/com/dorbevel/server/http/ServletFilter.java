package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

/**
 * A servlet run before dispatch on every path with the given prefix and suffix (either may be
 * null); one that writes output or sets a status handles the request.
 */
public class ServletFilter
{
  public ByteString prefix;
  public ByteString suffix;
  public ServletInstanceInfo info;

  public ServletFilter(ByteString prefix, ByteString suffix, ServletInstanceInfo info)
  {
    this.prefix = prefix;
    this.suffix = suffix;
    this.info = info;
  }
}
