/*
 * Caches tag library archives for one application, keyed by the URI or library name and again by
 * each archive's reliable URN. getTagLibContext returns a cached archive unless its source has
 * changed; otherwise it builds one from a .tld file, a URL or a library archive in the naming
 * context, then stores it in both maps. flush removes one entry from both maps, isUpdated reports
 * whether any archive in the key map changed, and flushCache tells each of them to drop its class
 * loader cache. All public methods are synchronized on the storage.
 */
package com.dorbevel.server.http;

import com.dorbevel.naming.ContextClassLoader;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.CompilingClassLoader;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.SystemUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import oracle.j2ee.util.CompilingClassLoaderAction;
import oracle.j2ee.util.ContextClassLoaderAction;

/**
 * This is a tag library cache utility. The goal of this class is to store
 * taglib infos as long as they aren't updated.
 */
public class TagLibraryStorage
{
    /**
     * classloader the taglibrary would want to use
     */
    protected ClassLoader loader;


    /**
     * Map of root context of the application libraries.
     */
    protected Map libraries;

    /**
     * cached taglibinfos
     */
    protected Map tagLibraries = new HashMap ();

    /**
     * cached taglibinfos indexed by URN
     */
    protected Map tagLibrariesByURN = new HashMap ();
    
    /**
     * The application
     */
    protected Application application;

    
    public TagLibraryStorage (ClassLoader cloader, Map libraries,
    	Application application) 
    {
        this.loader = cloader;
        this.libraries = libraries;
        this.application = application;
    }

    /**
     * Has the archive been updated?
     */
    public synchronized boolean isUpdated()
    {
        for (Iterator ci = tagLibraries.values().iterator(); ci.hasNext();)
        {
            TagLibraryArchive tai = (TagLibraryArchive) ci.next();

            if (tai.isUpdated())
                return true;
        }

        return false;
    }

    public synchronized TagLibraryArchive getTagLibContext (String taglibname,
        Context root, String uri, Object applicationInstance) 
    throws InstantiationException
    {
        try
        {
            // Cache key: the uri when given, else the name without a leading slash; e.g. name
            // "/WEB-INF/lib/tags.jar" with no uri gives "WEB-INF/lib/tags.jar".
            String key = uri != null ? uri
                : (taglibname != null && taglibname.startsWith("/")
                   ? taglibname.substring(1) : taglibname);
            TagLibraryArchive taglibinfo =
                (TagLibraryArchive) tagLibraries.get(key);

            // Falls back to the URN map, so a library stored under its URN is also found by that
            // URI.
            if (taglibinfo == null)
                taglibinfo = (TagLibraryArchive)
                    tagLibrariesByURN.get(uri);

            // A changed source removes the entry from both maps and forces a rebuild below.
            if (taglibinfo != null && taglibinfo.isUpdated() )
            {
                flush (key);
                taglibinfo = null;
            }


            if (taglibinfo != null)
                return taglibinfo;

            // we don't have this code in the cache or the cache
            // was flushed.


	    Context ctx = null;

            // The libraries map is keyed by names without the leading slash.
            if (taglibname != null && libraries != null
                && taglibname.startsWith("/"))
            {
                ctx = (Context)
                    libraries.get(taglibname.substring(1));
            }

            // id, taken before the slash is stripped, decides between a bare descriptor and an
            // archive.
            String id = taglibname == null ? uri : taglibname;

            // Stripped only when uri is null, so the name matches the key used when the result is
            // stored.
            if (taglibname != null && taglibname.startsWith("/")
                && uri == null)
            {
                taglibname = taglibname.substring (1);
            }

	    // A bare descriptor is read from a file: URL, from any other URL, or from bytes bound
	    // under the name in root.
	    if (id.endsWith (".tld"))
	    {
	        if (uri != null && uri.startsWith ("file:/"))
	        {
	            // Only the file: case records the file's timestamp, so only it can later report an
	            // update; the other two pass 0.
	            File tmpfile = new File (new URL (uri).getFile()); 
		    taglibinfo = TagLibraryArchive.getArchive(
                        tmpfile.lastModified(),
			tmpfile, loader, null, null, uri,
		    	new FileInputStream (tmpfile), loader);
	        }
	        else if (uri != null)
	        {
		    taglibinfo = TagLibraryArchive.getArchive (0, 
		    	null, loader, null, null, uri,
		        new URL (uri).openStream(), loader);
	        }
	        else
	        {
		   try
		   {
		      taglibinfo = TagLibraryArchive.getArchive (0,
		         null, loader, null, null,
		         "webApp://" + taglibname, new ByteArrayInputStream (
		            (byte []) root.lookup (taglibname)), loader);
		   }
		   catch (ClassCastException e)
		   {
		       // A lookup that returns something other than bytes fails the cast and is reported
		       // as a directory.
		       throw new InstantiationException (taglibname +
                           " was a directory, not a file as expected");
		   }
                      
	        }
	    }
            else
            {
		// Otherwise the name is a library archive whose context comes from the libraries map, the
		// uri, or a lookup of the name in root.
		if (ctx == null)
		{
                    if (uri != null)
                        ctx = ContextUtils.getContext (new URL (uri), false);
                    else
        		ctx = ContextUtils.getContext (root, taglibname, false);
		}

                try
                {
                    if (ctx == null && uri != null)
                        ctx = ContextUtils.getContext (new URL (uri), false);
                    else if (ctx == null)
                    ctx = ContextUtils.getContext (root, taglibname, false);
	    
                    File zip_file = ContextUtils.getFile (ctx, false);
                    File ifile = ContextUtils.getFile (ctx, 
                        "META-INF/taglib.tld", false);

                    // The archive and its META-INF/taglib.tld must exist when the context maps
                    // them to files; a null file skips its check.
                    if (zip_file != null && !zip_file.exists ())
                    {
                        throw new InstantiationException(
                            "Unable to find taglib archive at file at " + 
                            zip_file.getPath());
                    }
                    else if (ifile != null && !ifile.exists ())
                    {
                        throw new InstantiationException(
                            "Unable find META-INF/taglib.tld (" 
                            + ifile.getPath() 
                            + ") descriptor file for taglib archive at file at "
                            + zip_file.getPath());
                    }

                    try
                    {
                        byte[] contents;

                        try
                        {
                            // A non-byte result for the descriptor means the entry is a directory.
                            contents = 
			        (byte []) ctx.lookup ("META-INF/taglib.tld");
                        }
                        catch (ClassCastException e)
                        {
    		            throw new InstantiationException 
                                ("META-INF/taglib.tld was a directory, not a file");
                        }

                        ClassLoader cloader;

                        Context [] ctxlist = new Context [] { ctx };

                        // the URL is only used to select the protection domain
                        URL res;
                        // The URL only picks the protection domain: the uri, else the root
                        // context's URL, else the application's configured URL.
                        if (uri != null)
                            res = new URL (uri);
                        else
                        {
	                    if (root != null)
                                res = ContextUtils.getURL (root, false);
                            else
                                res = null;
                                        
                            if (res == null)
                                res = application.getConfig().getURL();
                        }


                        File rootFile = zip_file;
                        // Without an application instance the archive gets a plain context class
                        // loader over its context; with one it gets a compiling loader that also
                        // uses the context as source, restricts server packages on a secure
                        // server, and adds the archive file to its extra classpath.
                        if (applicationInstance == null)
                        {
                            cloader = (ContextClassLoader) AccessController.doPrivileged (
                                new ContextClassLoaderAction (loader, 
                                ctxlist, null, 
                                application.getProtectionDomain (res)));
                        }
                        else 
                        {
                            ByteString [] restrictedPackages =
                                application.getServer().isSecure()
                                ? ApplicationServer.RESTRICTED_ORION_PACKAGES : null;
                        
                            cloader =
                                (ContextClassLoader) AccessController.doPrivileged(
                                    new CompilingClassLoaderAction (
                                        loader, ctxlist, ctxlist, null,
                                        application.getProtectionDomain(res),
                                        restrictedPackages,
                                        ((HttpApplication) applicationInstance).getApplication()
                                        .getServer().getCompiler(),
                                        applicationInstance));
                            if (rootFile != null)
                                ((CompilingClassLoader) cloader).setExtraClasspath(
                                    rootFile.getPath());
                        }

                        // Timestamp is the archive file's, or 0 when there is no file, which turns
                        // off isUpdated for it.
                        taglibinfo = TagLibraryArchive.getArchive(
                            (rootFile == null ? 0 : rootFile.lastModified()),
                            ifile, loader, rootFile, null, 
                            uri != null ? uri : "webApp://" + taglibname,
                            new ByteArrayInputStream (contents),
                                 cloader);
                    }
                    catch (NamingException e)
                    {
                        throw new InstantiationException (
                            "Error loading taglib at " + uri + 
                            ": " + e.getMessage());
                    }

                    // If an unchanged archive with the same reliable URN is already cached, it is
                    // reused and the new one dropped, so a library reached by two paths shares one
                    // instance and class loader.
                    if (tagLibrariesByURN
                        .get(taglibinfo.getReliableURN()) != null)
                    {
                        TagLibraryArchive tmpAI = (TagLibraryArchive)
                            tagLibrariesByURN
                                .get(taglibinfo.getReliableURN());
                        if (!tmpAI.isUpdated())
                        {
                            taglibinfo = tmpAI;
                        }
                    }
                }
                catch (IllegalArgumentException e)
                {
                    throw new InstantiationException (e.getMessage());
                }
	    }
	    // Stored under the same key computed at the top, and under its URN when it has one,
	    // replacing any older entry.
	    tagLibraries.put ((uri == null ? taglibname : uri), taglibinfo);
            if (taglibinfo.getReliableURN() != null)
                tagLibrariesByURN.put(taglibinfo.getReliableURN(),
                    taglibinfo);

	    return taglibinfo;
        }
        catch (IOException e)
        {
            // Stack traces are printed only when the system property tag.library.loading.debug is
            // true.
            if (SystemUtils.getSystemBoolean ("tag.library.loading.debug", false))
	      e.printStackTrace();
            throw new InstantiationException(
                "IO error while loading tag-library '"
                + taglibname + "': " + e.getMessage());
        }
        catch (NameNotFoundException e)
        {
            // Caught before the handler for NamingException, its parent type, so a missing library
            // gets its own message.
            throw new InstantiationException(
                "Could not find tag-library at "
                + taglibname);
        }
        catch (NamingException e)
        {
            throw new InstantiationException(
                "IO error: " + e.getMessage());
        }
    }

    /**
     * Removes the entry under the given key and, when it has a URN, whatever is mapped to that
     * URN, which may be an archive stored under another key.
     */
    public synchronized void flush (String uri)
    {
        TagLibraryArchive ctx = (TagLibraryArchive)
            tagLibraries.remove(uri);
        
        if (ctx != null && ctx.getReliableURN() != null)
            tagLibrariesByURN.remove(ctx.getReliableURN());
    }

    /**
     * Only archives in the key map are visited.
     */
    public synchronized void flushCache()
    {
        for (Iterator ci = tagLibraries.values().iterator(); ci.hasNext();)
        {
            ((TagLibraryArchive) ci.next()).flushCache();
        }
    }
}
