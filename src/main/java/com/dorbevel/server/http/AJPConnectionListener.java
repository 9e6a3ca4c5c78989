/*
 * Accepts AJP connections and hands each one to a new AJPRequestHandler that runs on the
 * application server's thread pool. A site that matches an existing entry by equalsAjp replaces
 * that entry in place instead of being added again. The accept loop runs while alive is set. An
 * I/O error closes only the affected socket and the loop goes on, unless the error looks like an
 * SSL failure shortly after startup.
 */
package com.dorbevel.server.http;

import com.dorbevel.util.ThreadPool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

public class AJPConnectionListener
    extends HttpConnectionListener
{
    public AJPConnectionListener(HttpServer server, InetAddress address, HttpSiteConfig config)
        throws IOException, InstantiationException
    {
        super(server, address, config);
    }

    /**
     *  Replaces a site that is equal for AJP, otherwise adds the site
     */
    public void add(HttpSite site)
    {
        // A null site is ignored. Only the first entry that matches is replaced, and a site with
        // no match goes to the inherited add.
        if (site == null)
            return;

        if (sites != null)
        {
            for (int i = 0; i < sites.length; i++)
            {
                if (site.equalsAjp(sites[i]))
                {
                    sites[i] = site;
                    return;
                }
            }
        }

        super.add(site);
    }

    /**
     *  Accept new connections while the listener is alive
     */
    public void run()
    {
        // Stops without accepting anything when waitForAlive returns false.
        if (!waitForAlive())
            return;

        Thread.currentThread().setName("AJPConnectionListener " + Arrays.asList(sites));

        ThreadPool threadPool = server.getApplicationServer().getThreadPool();

        long started = System.currentTimeMillis();

        while (alive)
        {
            Socket clientSocket = null;
            try
            {
                clientSocket = socket.accept();
                // Small AJP packets go out without Nagle delay, and a timeout of 0 lets reads on
                // the connection block with no limit.
                clientSocket.setTcpNoDelay(true);
                clientSocket.setSoTimeout(0);
                AJPRequestHandler handler = new AJPRequestHandler(server);
                // The handler is bound to the socket and this listener before it is queued, so the
                // pool thread starts with a ready connection.
                handler.init(clientSocket, this);
                threadPool.launch(handler);

                handler = null;
            }
            catch(IOException e)
            {
                if (clientSocket != null)
                {
                    try
                    {
                        clientSocket.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
                //An SSL failure shortly after startup stops the listener
                if (System.currentTimeMillis()<(started +2000)
                    && e.getClass().getName().toLowerCase().indexOf("ssl")>=0)
                {
                    // The 2000 ms window is measured from the start of the loop. An exception
                    // whose class name contains "ssl" after that window, or any other I/O error,
                    // only drops the current connection.
                    alive = false;

                    server.log("Error listening to SSLServerSocket: " + e.getMessage());
                    System.err.println("Error listening to SSLServerSocket: " + e.getMessage());
                }
                // Rechecks alive after any failure so the loop exits as soon as the listener has
                // been stopped.
                if (!alive)
                    return;
            }
        }

    }

}
