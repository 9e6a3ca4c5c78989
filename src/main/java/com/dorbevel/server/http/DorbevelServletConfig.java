/*
 * Servlet configuration that adds a servlet name to the shared web component configuration built
 * from a context and properties, returning the stored ByteString name as a string.
 */
package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

class DorbevelServletConfig
    extends DorbevelWebComponentConfig
    implements ServletConfig
{
        ByteString servletName;

	public
	DorbevelServletConfig (ServletContext context, Properties properties, ByteString servletName)
	{
		super(context, properties);
                this.servletName = servletName;
	}

    public
    String getServletName()
    {
	return servletName.toString();
    }
}
