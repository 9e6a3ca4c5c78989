/*
 * Holds the cached state of one tag library: its source file or root file, the timestamp it was
 * built with and the class loader its classes use. getArchive builds each instance while holding a
 * static lock, with the source stream published in currentIn and the thread's context class loader
 * switched to the archive's loader, then restores the caller's loader. isUpdated compares the
 * stored timestamp with the file on disk so a cache can decide when to rebuild.
 */
package com.dorbevel.server.http;

import com.dorbevel.naming.ContextClassLoader;
import com.dorbevel.naming.ContextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;

import javax.naming.Context;

import oracle.j2ee.util.SetContextClassLoaderAction;

/**
 * This is the cached state of a tag library archive.
 */
public class TagLibraryArchive extends TagLibraryInfoImplBase
{
    private static final Object lock = new Object();

    /**
     * Stream of the descriptor being built; getArchive sets it under the lock, so it refers to one
     * construction at a time.
     */
    public static InputStream currentIn;

    private ClassLoader parent;

    private ClassLoader loader;

    private File file;

    private File rootFile;

    /**
     * A value below 1 means the source had no timestamp, and isUpdated then always reports false.
     */
    private long lastModified;

    public Context context;

    private TagLibraryArchive(String prefix, String url) 
    {
        super(prefix, url);
    }

    protected String getAndSet(String id, URL urn) {
        return id;
    }


    public boolean isUpdated()
    {
        if (lastModified < 1)
            return false;
        
        // The descriptor file is checked when set, otherwise the root file.
        if (file != null)
            return (lastModified != file.lastModified());
        return lastModified != rootFile.lastModified();
    }

    public File getFile()
    {
        return file;
    }
    
    /**
     * Resolved from context on first call and cached; null when neither is available.
     */
    public File getRootFile()
    {
        if (rootFile == null)
        {
            if (context == null)
                return null;
            rootFile = ContextUtils.getFile( context, true );
        }
        return rootFile;
    }

    public long getLastModified()
    {
        return lastModified;
    }
    
    public ClassLoader getClassLoader()
    {
        return loader;
    }

    public static TagLibraryArchive getArchive(long lastModified, 
        File file, ClassLoader parent, File rootFile, 
        String prefix, String urn, InputStream is, ClassLoader css)
    throws IOException, InstantiationException
    {
        // Captured first so the finally block can restore the caller's loader even when
        // construction fails.
        ClassLoader oc = Thread.currentThread().getContextClassLoader();

        synchronized (lock)
        {
            TagLibraryArchive.currentIn = is;

            try
            {
                AccessController.doPrivileged(new SetContextClassLoaderAction(
                            Thread.currentThread(), css));

                TagLibraryArchive tla = new TagLibraryArchive(prefix, urn);
                    
                tla.rootFile = rootFile;

                tla.parent = parent;
                        
                tla.file = file;

                tla.loader = css;
            
                tla.lastModified = lastModified;

                return tla;
            }
            catch (IllegalArgumentException iae)
            {
                throw new InstantiationException(iae.getMessage());
            }
            finally
            {
                AccessController.doPrivileged(new SetContextClassLoaderAction(
                    Thread.currentThread(), oc));
            }
        }
    }
    
    public void flushCache()
    {
        // Only a ContextClassLoader has a cache to drop; other loaders are left alone.
        if (loader instanceof ContextClassLoader)
            ((ContextClassLoader) loader).flushCache();
    }
}
