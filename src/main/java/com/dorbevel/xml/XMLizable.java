package com.dorbevel.xml;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * An object that writes itself back as an XML element, one indention level per tab.
 */
public interface XMLizable
{
  public void writeXML( PrintWriter out, String indention ) throws IOException;
}
