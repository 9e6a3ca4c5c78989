/*
 * Builds JNDI contexts over directories, archive files, entries nested inside archives and other
 * URLs, maps contexts back to files or URLs, and flushes, copies, binds and lists their contents.
 * getContext(URL) and getContext(Context, String) pick a context type from the protocol or from
 * the parent context's type. The memory archives they create pass through cached(), which keeps
 * one weakly held instance per key in a shared synchronized map. getFile and getURL recurse
 * through parent and wrapped contexts until they reach a real file, and the force flag decides
 * between returning null and throwing InternalError. flush walks the same parent chain outward,
 * and copy holds back the target's automatic flushing until a single save at the end.
 */
package com.dorbevel.naming;

import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.naming.archive.ArchiveContext;
import com.dorbevel.naming.archive.ContentArchiveContext;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.naming.file.ContentFileContext;
import com.dorbevel.naming.file.FileContext;
import com.dorbevel.naming.url.ContentURLContext;
import com.dorbevel.naming.url.URLContext;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.NameFilter;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.lang.ref.WeakReference;
import java.security.AccessController;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import oracle.j2ee.util.ContextClassLoaderAction;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContextUtils
{
  /***************************************************************************
   * Environment Properties
   */

  private static boolean DONT_USE_MEMORY_ARCHIVE =
    Boolean.getBoolean("oracle.j2ee.dont.use.memory.archive");

  /***************************************************************************
   * Context Cache
   */

  private static Map    contextCache = Collections.synchronizedMap(new WeakHashMap());

  /***************************************************************************
   * Context Instanciation
   */

  /*
   * getContext(URL, boolean) -----------------------------------------------
   */

  public static Context getContext(URL url, boolean autoFlush)
  throws IOException
  {
    if( url == null )
      throw new NullPointerException("url was null");

    // Only file: URLs are mapped to files; every other protocol gets a ContentURLContext.
    if( url.getProtocol().equals("file") )
    {
      // Canonicalizing resolves relative segments, so different URLs for one file give equal
      // parent paths and names.
      File file = new File(url.getFile()).getCanonicalFile();

      // An existing directory becomes a plain file context; anything else, including a path that
      // does not exist, is opened as an archive.
      if( file.isDirectory() )
        return new ContentFileContext(file, null);
      else {
        try
        {
          // The second argument is the inverse of autoFlush, so autoFlush=true passes false.
          if( DONT_USE_MEMORY_ARCHIVE )
            return new ContentArchiveContext(file, ! autoFlush);
          else
          {
            // The archive is addressed as an entry name inside a context over its parent
            // directory, with no preloaded bytes (null, offset 0, length 0); purgeCache(File)
            // rebuilds this same shape to find the cache entry.
            Context  parent = new ContentFileContext(file.getParentFile(), null);
            Context  ctx    = new MemoryArchiveContext(parent,
                                                       file.getName(),
                                                       null,
                                                       0, 0,
                                                       autoFlush);

            // Returns an earlier cached instance for the same archive while one is still
            // reachable, so callers can share one context.
            return  cached(ctx);
          }
        }
        catch( NamingException e )
          { throw  new IOException(e.getMessage()); }
      }
    }
    else
      return new ContentURLContext(url);
  }

  /*
   * getURL(Context, boolean) -----------------------------------------------
   */

  public static URL getURL(Context ctx, boolean force)
  throws IOException
  {
    if( ctx == null )
      throw new IllegalArgumentException("context was null");

    // FileContext and ArchiveContext expose their file directly; a memory archive is resolved
    // through its parent context and entry name.
    if( ctx instanceof FileContext )
      return ((FileContext) ctx).getFile().toURL();
    else if( ctx instanceof ArchiveContext )
      return ((ArchiveContext) ctx).getFile().toURL();
    else if( ctx instanceof MemoryArchiveContext )
    {
      MemoryArchiveContext  ctxMem = (MemoryArchiveContext) ctx;
      File                  file   = null;

      // A memory archive without a parent has no location to resolve, so file stays null.
      if( ctxMem.getParent() != null )
        file = getFile(ctxMem.getParent(), ctxMem.getName(), force);

      if( file != null )
        return  file.toURL();
      else if( force )
        throw  new InternalError("Context copy not implemented (1)");
      else
        return  null;
    }
    else if( ctx instanceof URLContext )
    {
      final URL url = ((URLContext) ctx).getURL();
      return  url;
    }
    else if( force )
      throw  new InternalError("Unsupported context type: "+ctx.getClass().getName());
    else
      return  null;
  }

  /*
   * getFile(Context, String, boolean) --------------------------------------
   */

  public static File getFile(Context ctx, String name, boolean force)
  {
    // Joins the directory path and the name with the platform separator, with no check on the
    // name, so a nested name such as a/b passes through unchanged.
    if( ctx instanceof FileContext )
      return  new File(((FileContext) ctx).getFile().getPath() + File.separatorChar + name);
    else if( ctx instanceof ArchiveContext )
    {
      // ArchiveContext entries never map to a file here: the result is null, or InternalError
      // under force.
      if( force )
        throw  new InternalError("Context copy not implemented (3)");
      else
        return  null;
    }
    else if( ctx instanceof MemoryArchiveContext )
      if( force )
        throw  new InternalError("Context copy not implemented (4)");
      else
        return  null;
    else if( ctx instanceof URLContext )
    {
      final URL url = ((URLContext) ctx).getURL();

      // For a file: URL the entry is appended with '/'; for example, file:/srv/app plus x.xml
      // gives /srv/app/x.xml. Other protocols cannot map to a file.
      if( url.getProtocol().equals("file") )
        return  new File(url.getFile()+"/"+name);
      else if( force )
        throw  new InternalError("Context copy not implemented (5)");
      else
        return  null;
    }
    else if( ctx instanceof SubContext )
    {
      SubContext  subCtx  = (SubContext) ctx;
      // The wrapped context is resolved first, possibly recursing, and the sub path and name are
      // joined onto it only when that base is an existing directory; for example, base /srv, path
      // conf and name a.xml give /srv/conf/a.xml.
      File        baseDir = getFile(subCtx.getContext(), force);

      if( (baseDir != null) && baseDir.isDirectory() )
        return  new File(baseDir.getPath()+File.separatorChar+
                                           subCtx.getPath()+File.separatorChar+
                                           name);
    }

    // Reached by unmatched types, by a SubContext whose base is missing or not a directory, and by
    // a null ctx; without force all of these give null.
    if( ! force )
      return  null;
    else
      throw  new InternalError("Unsupported context type: "+ctx.getClass().getName());
  }

  /*
   * getFile(Context, boolean) --------------------------------------------
   */

  public static File getFile(Context ctx, boolean force)
  {
    if( ctx instanceof FileContext )
      return  ((FileContext) ctx).getFile();
    else if( ctx instanceof ArchiveContext )
      return  ((ArchiveContext) ctx).getFile();
    else if( ctx instanceof MemoryArchiveContext )
    {
      MemoryArchiveContext  ctxMem = (MemoryArchiveContext) ctx;

      // Returns the file directly; for example, a memory archive named lib.jar under FileContext
      // /srv gives /srv/lib.jar.
      if( ctxMem.getParent() != null )
        return  getFile(ctxMem.getParent(), ctxMem.getName(), force);
      else if( force )
        throw  new InternalError("Context copy not implemented (1)");
      else
        return  null;
    }
    else if( ctx instanceof SubContext )
    {
      SubContext  ctxSub  = (SubContext) ctx;
      File        baseDir = getFile(ctxSub.getContext(), force);

      // If the base is not a directory, control falls through to the URL-based attempt below.
      if( (baseDir != null) && baseDir.isDirectory() )
        return  new File(baseDir.getPath() + File.separatorChar + ctxSub.getPath());
    }

    // Last resort for the remaining types: ask getURL and accept only file: URLs, made absolute.
    // An IOException from getURL is dropped so that the force rule below decides the outcome.
    try
    {
      URL url = getURL(ctx, force);

      if( url != null )
        if( url.getProtocol().equals("file") )
          return  new File(url.getFile()).getAbsoluteFile();
        else if( force )
          throw  new InternalError("URL was not a file: "+url);
        else
          return  null;
    }
    catch( IOException e ) {}


    if( force )
      throw  new InternalError("Context copy not implemented (2)");
    else
      return  null;
  }

  /*
   * getClassLoader(URL, ClassLoader, List) -------------------------------
   */

  public static ContextClassLoader getClassLoader(URL url, ClassLoader parent, List nameFilter)
  throws IOException
  {
    // The class loader takes an array of contexts; here it holds the single context opened with
    // autoFlush on.
    final Context[]               ctx = new Context[1];

    ctx[0] = getContext(url, true);

    // Runs inside doPrivileged, so building the loader uses this code's own permissions rather
    // than those of its callers.
    return (ContextClassLoader) AccessController.doPrivileged(
      new ContextClassLoaderAction(
        parent, ctx, nameFilter, null
      )
    );
  }

  /*
   * getContext(Context, String, boolean) ---------------------------------
   */

  public static Context getContext(Context ctx, String path, boolean autoFlush)
  throws NamingException, IOException
  {
    if( ctx == null )
      throw new NullPointerException("parent was null");

    if( path == null )
      throw new NullPointerException("name was null");

    // A directory entry is turned into a URL and handed to getContext(URL), so it becomes a
    // directory context or an archive depending on what exists on disk.
    if( ctx instanceof FileContext )
    {
      return  getContext(
                new URL(
                  ((FileContext) ctx).getFile().toURL()+"/"+path
                ),
                autoFlush
              );
    }
    else if( ctx instanceof MemoryArchiveContext )
    {
      // For a nested archive, the entry's bytes come back as a ByteString slice (data, offset,
      // length) and a child memory archive is built over that range. A null result falls through
      // to the generic lookup below.
      ByteString lookupData = ((MemoryArchiveContext) ctx).lookupString(path);

      if( lookupData != null )
      {
        ctx = new MemoryArchiveContext(
                ctx, path,
                lookupData.data,
                lookupData.offset, lookupData.length,
                autoFlush
              );

        // Cached like top-level archives, so repeated lookups of the same path can return the same
        // child.
        return  cached(ctx);
      }
    }

    // Generic path: a Context result is returned as is, and any other result is used as the raw
    // bytes of a nested archive, covering the whole array from offset 0.
    Object    o                = ctx.lookup(path);

    if( o instanceof Context )
      return (Context) o;

    byte      b[]              = (byte[]) o;

    ctx = new MemoryArchiveContext(ctx, path, b, 0, b.length, autoFlush);

    return  cached(ctx);
  }

  /***************************************************************************
   * Context flushing
   */

  /*
   * flush(Context) ---------------------------------------------------------
   */

  public static void flush(Context ctx)
  throws IOException
  {
    try
    {
      // Types not matched here are left alone; a NamingException from any step is rethrown as an
      // IOException carrying only its message.
      if( ctx instanceof ArchiveContext )
        ((ArchiveContext) ctx).setBurstMode(false);
      else if( ctx instanceof MemoryArchiveContext )
      {
        ((MemoryArchiveContext) ctx).flush();

        // After a nested archive is flushed, its parent is flushed too, recursively, so the change
        // moves outward through each enclosing context in turn.
        if( ((MemoryArchiveContext) ctx).getParent() != null )
          flush(((MemoryArchiveContext) ctx).getParent());
      }
      else if( ctx instanceof RemoteContext )
        ((RemoteContext) ctx).storeToParent();
      else if( ctx instanceof SubContext )
        flush(((SubContext) ctx).getContext());
    }
    catch( NamingException e )
      { throw new IOException(e.getMessage()); }
  }

  /***************************************************************************
   * OC4J specific Tools
   */

  public static Map parseContextBindingNode(Node contextBindingNode)
  throws  InstantiationException
  {
    // Example: location="x" with one property a=1 yields {<object-name>=x, a=1}; a repeated
    // property name keeps its last value.
    Map     bindings = new HashMap();
    String  location = XMLUtils.getNodeAttribute(contextBindingNode, "location");

    if( location != null )
      bindings.put("<object-name>", location);

    NodeList    childs    = contextBindingNode.getChildNodes();
    if( childs != null )
      for( int i=0; i<childs.getLength(); i++ )
      {
        Node      child     = childs.item(i);
        String    tagName   = child.getNodeName();

        // Node names starting with '#' (DOM text, comment and similar nodes) are skipped, so
        // whitespace between tags is allowed; any element other than property aborts with
        // InstantiationException.
        if( tagName.startsWith("#") )
        {}
        else if( tagName.equals("property") )
        {
          String  propName  = XMLUtils.getNodeAttribute(child, "name");
          String  propValue = XMLUtils.getNodeAttribute(child, "value");

          if( propName == null )
            throw new InstantiationException("property tag with missing name attribute");
          else if( propValue == null )
            throw new InstantiationException("property tag with missing value attribute");
          else
            bindings.put(propName, propValue);
        }
        else
          throw  new InstantiationException("Unknown context-binding subtag: "+tagName);
      }

    return  bindings;
  }

  public static void writeContextBindingXML(PrintWriter out, String indent, Map bindings)
  {
    // Reverses parseContextBindingNode: the reserved key becomes the location attribute and every
    // other entry a property element, with names and values passed through toString and
    // XMLUtils.encode. Properties appear in the map's iteration order.
    String location = (String) bindings.get("<object-name>");
    out.print(indent+"<context-binding");
    if( location != null )
      out.print(" location=\""+XMLUtils.encode(location)+"\"");
    out.println(">");

    for(Iterator i=bindings.entrySet().iterator();i.hasNext();)
    {
      Map.Entry entry = (Map.Entry) i.next();

      // Skips the reserved key, which was already written as the attribute.
      if( entry.getKey().equals("<object-name>") )
      {}
      else
        out.println(indent+"\t<property name=\""
          +XMLUtils.encode(entry.getKey().toString())+"\" value=\""
          +XMLUtils.encode(entry.getValue().toString())+"\" />");
    }

    out.println(indent+"</context-binding>");
  }

  public static ByteString lookupString(Context[] c, String name)
  throws NamingException
  {
    // Only the first failure is kept, and it is thrown only if no context yields a hit.
    NamingException eAll = null;

    // Contexts are tried in array order and the first hit wins; for example, if c[0] throws and
    // c[1] holds bytes, c[1]'s bytes are returned.
    for( int i=0; i<c.length; i++ )
    {
      try
      {
        if( c[i] instanceof MemoryArchiveContext )
        {
          // A null from a memory archive means the name is not there, and the search moves on.
          ByteString bs = ((MemoryArchiveContext) c[i]).lookupString(name);

          if( bs != null )
            return  bs;
        }
        else
        {
          // Results that are not bytes, a ByteString or a Context, including null, are passed over
          // without recording an error.
          Object o = c[i].lookup(name);

          if( o instanceof byte[] )
            return new ByteString((byte[]) o);
          else if( o instanceof ByteString )
            return (ByteString) o;
          else if( o instanceof Context )
            throw new NamingException(name+" was a directory, not a file");
        }
      }
      catch( NamingException e )
      { if( eAll == null ) eAll = e; }
    }

    // With an empty array, or when every context missed without throwing, the caller gets
    // NameNotFoundException.
    if( eAll != null )
      throw eAll;
    else
      throw new NameNotFoundException(name);
  }

  /***************************************************************************
   * Support Stuff
   */

  public static void    listContent(Context root, String prePath, PrintWriter out)
  throws  IOException, NamingException
  {
    try
    {
      // Depth-first: each name is printed before its children, which are listed with prePath
      // extended by the name and '/'. For example, a root with directory a holding b prints a,
      // then a/b.
      for( NamingEnumeration e=root.listBindings(""); e.hasMore(); )
      {
        Binding     nc = (Binding) e.next();

        out.println(prePath+nc.getName());

        if( nc.getObject() instanceof Context )
          listContent((Context) nc.getObject(), prePath+nc.getName()+"/", out);
      }
    }
    finally
    { out.flush(); }
  }

  public static void    unbind(Context p, Collection names)
  {
    // Failures for single names are ignored, so one missing name does not stop the rest; every
    // element must be a String.
    for( Iterator i=names.iterator(); i.hasNext(); )
    {
      try
      { p.unbind((String) i.next()); }
      catch( NamingException e )
      {}
    }
  }

  public static void    bind(Context p, Map m, boolean overwrite)
  throws NamingException
  {
    // With overwrite, rebind replaces existing bindings; otherwise bind is used, and the first
    // NamingException ends the loop with earlier entries already bound.
    for( Iterator i=m.entrySet().iterator(); i.hasNext(); )
    {
      final Map.Entry e = (Map.Entry) i.next();

      if( overwrite )
        p.rebind((String) e.getKey(), e.getValue());
      else
        p.bind(((String) e.getKey()), e.getValue());
    }
  }

  public static int copy(Context fromCtx, Context toCtx)
  throws  NamingException
  {
    return copy(fromCtx, toCtx, null, false);
  }

  public static int copy(Context fromCtx, Context toCtx, NameFilter filter, boolean checkForPreexisting)
  throws  NamingException
  {
    // Counts leaf objects that pass the filter, summed across recursive calls; a leaf skipped
    // below as unchanged is still counted.
    int   copiedItems = 0;

    NamingEnumeration ne = fromCtx.list("");
    // Holds the target's original setting so the finally block can restore it.
    boolean autoFlush = false;

    // suspend auto flushing of the target while copying, save once at the end
    if( toCtx instanceof MemoryArchiveContext )
    {
      autoFlush = ((MemoryArchiveContext) toCtx).getAutoFlush();
      ((MemoryArchiveContext) toCtx).setAutoFlush(false);
    }

    try
    {
      while( ne.hasMore() )
      {
        NameClassPair ncp = (NameClassPair) ne.next();

        // Byte-array entries rejected by the filter are skipped here without a lookup; subcontexts
        // are never filtered by name and are always recursed into.
        if( (filter != null)
          && ncp.getClassName().equals("[B")
          && (! filter.implies(ncp.getName())) )
        {
        }
        else
        {
          Object fromObj = fromCtx.lookup(ncp.getName());

          if( fromObj instanceof Context )
          {
            try
            {
              // An existing target entry makes createSubcontext throw NameAlreadyBoundException,
              // which is handled below by merging into that entry when it is a context.
              Context toSubCtx = toCtx.createSubcontext(ncp.getName());
              copiedItems += copy((Context) fromObj, toSubCtx, filter, checkForPreexisting);
            }
            catch( NameAlreadyBoundException e )
            {
              Object toObj = toCtx.lookup(ncp.getName());

              if( toObj instanceof Context )
                copiedItems += copy((Context) fromObj, (Context) toObj, filter, checkForPreexisting);
              else
                throw new NamingException("Incompatible existing entry at target: "+ncp.getName());
            }
          }
          else
          {
            // The filter is checked again for leaves that are not byte arrays, which the list-time
            // check did not cover.
            if( (filter == null)
              || filter.implies(ncp.getName()) )
            {
              copiedItems++;

              long fromLastModified;

              try
              {
                // Timestamps are read only from sources that implement LastModifiedContainer; a
                // value of 0 means none, which turns off both the skip and the timestamp copy.
                fromLastModified =
                  (fromCtx instanceof LastModifiedContainer)
                    ? ((LastModifiedContainer) fromCtx).getLastModified(ncp.getName())
                    : 0;

                // Example: with checkForPreexisting, source 1000 and target 1000 skips the entry;
                // a target of 900 gets rebound and its timestamp set to 1000.
                if( checkForPreexisting
                 && (fromLastModified > 0)
                 && (toCtx instanceof LastModifiedContainer))
                {
                  long toLastModified = ((LastModifiedContainer) toCtx).getLastModified(ncp.getName());

                  if( toLastModified == fromLastModified )
                    continue;
                }
              }
              catch( IOException e )
                { throw new NamingException("Error getting lastModified: "+e.getMessage()); }

              // Uses rebind rather than bind so that an existing target entry is replaced.
              toCtx.rebind(ncp.getName(), fromObj);

              if( fromLastModified > 0 )
                if( toCtx instanceof LastModifiedContainer )
                {
                  try
                  { ((LastModifiedContainer) toCtx).setLastModified(ncp.getName(), fromLastModified); }
                  catch( IOException e )
                    { throw new NamingException("Error setting lastModified: "+e.getMessage()); }
                }
            }
          }
        }
      }
    }
    finally
    {
      // Runs even when copying fails: the original autoFlush is restored and save is called once
      // for everything copied so far.
      if( toCtx instanceof MemoryArchiveContext )
      {
        MemoryArchiveContext mc = (MemoryArchiveContext) toCtx;

        mc.setAutoFlush(autoFlush);
        mc.save();
      }
    }

    return  copiedItems;
  }

  public static void main(String[] arg)
  throws InvalidNameException
  {
    // Prints how many components CompositeName parses from a string with a leading slash and a
    // doubled slash.
    System.out.println("Size: "+new CompositeName("/abc//def").size());
  }

  public static void cleanCache()
  {
    // Drops every entry, so the next archive request creates and caches a fresh instance.
    if( contextCache != null )
      contextCache.clear();
  }

  public static Object purgeCache(Context ctx)
  {
    // Returns the removed context if it is still reachable; otherwise returns null, including when
    // ctx was never cached.
    return unwrap(contextCache.remove(ctx));
  }

  /**
   * The context cached under ctx's key, unloaded first if stale, or ctx itself, then cached.
   */
  private static Context cached(Context ctx)
  {
    synchronized( contextCache )
    {
      // A memory archive that is not up to date is unloaded but still returned, so the cached
      // instance is kept.
      Context oldCtx = (Context) unwrap(contextCache.get(ctx));

      if( (oldCtx instanceof MemoryArchiveContext)
        && (! ((MemoryArchiveContext) oldCtx).isUpToDate()) )
        ((MemoryArchiveContext) oldCtx).unload();

      if( oldCtx != null )
        return  oldCtx;
      else
      {
        // The value is a WeakReference to the key itself, so the map's value does not keep the
        // context alive.
        contextCache.put(ctx, new WeakReference(ctx));
        return  ctx;
      }
    }
  }

  private static Object unwrap(Object ref)
  {
    // Yields null for a missing entry, a value that is not a reference, or a reference whose
    // context has been collected.
    return (ref instanceof WeakReference) ? ((WeakReference) ref).get() : null;
  }

  public static Object purgeCache(File file)
  {
    try
    {
      // Builds a context with the same parent, name and empty data that getContext(URL) uses for
      // an archive, only to serve as the removal key; any failure gives null.
      Context ctx = new MemoryArchiveContext(
                          new ContentFileContext(file.getParentFile(), null),
                          file.getName(),
                          null, 0, 0,
                          false
                    );
      return unwrap(contextCache.remove(ctx));
    }
    catch (Exception e)
    {}

    return null;
  }
}
