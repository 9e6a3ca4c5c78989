/*
 * Keeps one servlet's class, config, file timestamps and availability state, and hands out
 * instances of it. For single-threaded use, getInstance first pops from a stack of released
 * instances in pool, then hands out the instance held in servlet, and only then creates and
 * initializes a fresh one. releaseInstance pushes an instance back onto the stack. destroy tears
 * down the held instance and every pooled one. Both of those methods and getInstance are
 * synchronized on the object.
 */
package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.Serializable;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import oracle.dms.instrument.NounIntf;

public class ServletInstanceInfo implements Serializable {

    public Servlet servlet;

    public Servlet[] pool;

    public Class type;

    /**
     * Number of idle instances, stored at pool[0] up to pool[availableCount - 1]; the top of the
     * stack is the last of these.
     */
    public int availableCount;

    public ServletConfig config;

    public File file;

    public long binaryLastModified;

    public File sourceFile;

    public long sourceLastModified;

    public long lastModifiedCheck;

    public boolean invalidated;

    public boolean autoReload;

    public HttpApplication application;

    public ByteString name;

    public boolean shared;

    public boolean singleThreaded;

    public boolean sandboxed;

    public boolean destroyed;

    public boolean active;

    public boolean unavailable;

    /**
     * Set by the dispatcher: -1 means permanently unavailable, otherwise the wall-clock
     * millisecond after which requests are served again.
     */
    public long unavailableTime;

    public String unavailableReason;

    public JSPPage page;

    public String runAsRoleName;

    public NounIntf servletNoun;

    public synchronized Servlet getInstance() throws ServletException, ClassNotFoundException {
        if (availableCount > 0) {
            return pool[--availableCount];
        } else if (servlet != null) {
            // The held instance is given out once; clearing the field keeps two callers from
            // sharing it.
            Servlet v = servlet;
            servlet = null;
            return v;
        }

        try {
            Servlet servlet = (Servlet) type.newInstance();
            servlet.init(config);
            return servlet;
        } catch (ClassCastException e) {
            throw new ClassNotFoundException(type.toString() + " does not implement Servlet", e);
        } catch (Exception e) {
            throw new ClassNotFoundException(type.toString(), e);
        }
    }

    public synchronized void releaseInstance(Servlet instance) {
        if (pool == null || availableCount >= pool.length) {
            // The first release allocates 4 slots; the fifth release with 4 idle instances doubles
            // to 8, copying the existing entries.
            Servlet[] p = new Servlet[pool == null ? 4 : pool.length * 2];
            if (pool != null) System.arraycopy(pool, 0, p, 0, availableCount);
            pool = p;
        }

        pool[availableCount++] = instance;
    }

    public void finalize() {
        destroy();
    }

    public synchronized void destroy() {
        if (servlet != null) {
            if (!destroyed) servlet.destroy();
            destroyed = true;
        }

        if (pool != null) {
            try {
                // An exception from one destroy ends the loop, but the finally still drops the
                // whole pool.
                for (int i = 0; i < availableCount; i++)
                    pool[i].destroy();
            } finally {
                pool = null;
                availableCount = 0;
            }
        }
    }
}
