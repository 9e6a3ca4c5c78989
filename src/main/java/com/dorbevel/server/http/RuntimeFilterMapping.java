package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

import javax.servlet.Filter;

/**
 * A filter-mapping as matched per request: a URI prefix and/or suffix, or a servlet name (null
 * parts match anything). filter names the filter for HttpApplication.getFilterConfig.
 */
class RuntimeFilterMapping
{
  ByteString start;
  ByteString end;
  ByteString servletName;
  String filter;
  DorbevelFilterConfig config;
  Filter instance;

  /**
   * "/*" matches all, "/a/*" the prefix "/a", "*.ext" the suffix ".ext", any other pattern that
   * exact path.
   */
  RuntimeFilterMapping(String filter, String urlPattern, String servletName)
  {
    this.filter = filter;

    if (servletName != null)
      this.servletName = new ByteString(servletName);
    else if (urlPattern.startsWith("*."))
      end = new ByteString(urlPattern.substring(1));
    else if (urlPattern.endsWith("/*"))
      start = urlPattern.length() > 2 ? new ByteString(urlPattern.substring(0, urlPattern.length() - 2)) : null;
    else if (!urlPattern.equals("/"))
      start = end = new ByteString(urlPattern);
  }
}
