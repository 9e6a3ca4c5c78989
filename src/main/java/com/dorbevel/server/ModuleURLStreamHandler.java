/*
 * Serves URL connections for resources held in the current thread's assembly naming context. The
 * URL's file part, with leading slashes removed, is looked up there. A byte-array result is
 * returned as an in-memory connection, and anything else ends in an IOException.
 */
package com.dorbevel.server;

import com.dorbevel.util.MemoryURLConnection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.naming.NamingException;

public class ModuleURLStreamHandler extends URLStreamHandler
{

    @Override
    public URLConnection openConnection(URL u) throws IOException
    {
        String file = u.getFile();

        // Strips every leading slash, so "//lib/a.jar" is looked up as "lib/a.jar".
        while(file.startsWith("/"))
            file = file.substring(1);

        ContextContainer contextContainer = ThreadState.getCurrentState().contextContainer;

        try
        {
            if (contextContainer!=null && contextContainer.getAssemblyContext()!=null)
            {
                Object res = contextContainer.getAssemblyContext().lookup(file);

                if (res instanceof byte[])
                {
                    return new MemoryURLConnection(u,(byte[])res,0,((byte[])res).length);
                }
            }
        }
        catch (NamingException e)
        {
        }

        throw new IOException("Resource not found");
    }
}
