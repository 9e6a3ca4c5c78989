/*
 * Loads classes and resources from a list of naming contexts, searched in the order they were
 * added; classes not found there are then sought through the friend loaders. The constructor and
 * addContext build the location list, follow manifest Class-Path entries of RelativeContext
 * contexts, and clear the negative cache `missing`. findClass first calls findLocalClass, which
 * checks already-defined and known-missing names, reads the bytes through getContent, calls
 * verifyClass, defines the package from the manifest, and then defines the class. Resources become
 * file URLs or in-memory URLs. addContext, findLocalClass, findResource(s), getMainClassName and
 * flushCache synchronize on the loader because they share locations and missing.
 */
package com.dorbevel.naming;

import com.dorbevel.util.ByteString;
import com.dorbevel.util.MemoryURLStreamHandler;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Loads classes and resources from naming contexts (directories, archives, URLs), after its
 * parent and before its friends. Friends are other class loaders; a ContextClassLoader friend is
 * only asked for its own classes. Jars named in a context's manifest Class-Path are added when
 * the context is a RelativeContext.
 */
public class ContextClassLoader
  extends SecureClassLoader
{
  /**
   * ContextLocation entries in search order; the first location that yields a class or resource
   * wins.
   */
  protected List              locations = new ArrayList();
  /**
   * May be null; findClass skips any element that is neither a ContextClassLoader nor a
   * ClassLoader.
   */
  protected List              friends;
  /**
   * Given to locations that get no code source, and used by defineClass for them.
   */
  protected ProtectionDomain  domain;
  /**
   * Class names not found in the contexts since the last flushCache.
   */
  private Set                 missing   = new HashSet();

  public ContextClassLoader(ClassLoader parent, Context[] contexts, List friends, ProtectionDomain domain)
  {
    super(parent);
    this.friends = friends;
    this.domain = domain;

    // A null array adds no locations; each context serves as its own source and gets a code source
    // derived in addContext.
    for( int i=0; (contexts != null) && (i < contexts.length); i++ )
      addContext(contexts[i], contexts[i], null);
  }

  /**
   * Without a code source the classes get the loader's protection domain, or else a code source
   * for the context's URL.
   */
  public synchronized void addContext(Context ctx, Context source, CodeSource codeSource)
  {
    ContextLocation loc = new ContextLocation();
    loc.context = ctx;
    loc.sourceContext = source;
    loc.domain = domain;

    // A URL-based code source is derived only when neither a code source nor a loader domain is
    // given; a null URL or an IOException leaves it null, so classes from this location are
    // defined with a null domain.
    if( (codeSource == null) && (domain == null) )
    {
      try
      {
        URL url = ContextUtils.getURL(ctx, false);
        if( url != null )
          codeSource = new CodeSource(url, (Certificate[]) null);
      }
      catch( IOException e ) {}
    }
    loc.codeSource = codeSource;
    locations.add(loc);
    // The new location may hold classes already recorded as missing; without clearing,
    // findLocalClass would keep returning null for them.
    missing.clear();

    // A manifest that cannot be read does not stop the context being added; only its Class-Path is
    // not followed.
    String classPath = null;
    try
    { classPath = loc.getManifestAttribute(Attributes.Name.CLASS_PATH); }
    catch( IOException e ) {}
    catch( NamingException e ) {}

    // Tokens are split on whitespace and added depth-first: for "a.jar b.jar", a.jar and its own
    // Class-Path come before b.jar. The hasContext check prevents two jars that name each other
    // from recursing without end.
    if( (classPath != null) && (ctx instanceof RelativeContext) )
      for( StringTokenizer t=new StringTokenizer(classPath); t.hasMoreTokens(); )
      {
        try
        {
          // A name that cannot be resolved is skipped silently.
          Context rel = ((RelativeContext) ctx).getRelative(t.nextToken());
          if( (rel != null) && (! hasContext(rel)) )
            addContext(rel, rel, null);
        }
        catch( NamingException e ) {}
      }
  }

  /**
   * Matching uses the contexts' equals, so two context objects for the same archive count as one
   * location if their class defines equality that way.
   */
  protected boolean hasContext(Context ctx)
  {
    for( Iterator i=locations.iterator(); i.hasNext(); )
      if( ((ContextLocation) i.next()).context.equals(ctx) )
        return true;
    return false;
  }

  /**
   * The Main-Class of the first context manifest that names one.
   */
  public synchronized String getMainClassName()
  {
    // Locations whose manifest fails to read are skipped, not reported.
    for( Iterator i=locations.iterator(); i.hasNext(); )
    {
      try
      {
        String main = ((ContextLocation) i.next()).getManifestAttribute(Attributes.Name.MAIN_CLASS);
        if( main != null )
          return main.trim();
      }
      catch( IOException e ) {}
      catch( NamingException e ) {}
    }
    return null;
  }

  /**
   * Forgets missing classes and read manifests, so changed contexts are seen again.
   */
  public synchronized void flushCache()
  {
    missing.clear();
    for( Iterator i=locations.iterator(); i.hasNext(); )
      ((ContextLocation) i.next()).cleanManifest();
  }

  /**
   * Hook to check class bytes before they are defined.
   */
  protected void verifyClass(String name, byte[] b, int off, int len)
    throws ClassFormatError, AccessControlException, IOException
  {
  }

  /**
   * A NamingException gives null, so a failed lookup looks the same as an absent entry and callers
   * move on to the next location.
   */
  protected ByteString getContent(ContextLocation loc, String path)
  {
    try
    { return ContextUtils.lookupString(new Context[] { loc.context }, path); }
    catch( NamingException e )
    { return null; }
  }

  /**
   * Friends are tried in list order. A ContextClassLoader friend is asked only through
   * findLocalClass, which never consults friends, so loaders that list each other cannot recurse;
   * a plain ClassLoader friend gets a full loadClass, and its ClassNotFoundException is swallowed.
   */
  protected Class findClass(String name)
    throws ClassNotFoundException
  {
    Class c = findLocalClass(name);

    for( int i=0; (c == null) && (friends != null) && (i < friends.size()); i++ )
    {
      Object friend = friends.get(i);
      if( friend instanceof ContextClassLoader )
        c = ((ContextClassLoader) friend).findLocalClass(name);
      else if( friend instanceof ClassLoader )
        try
        { c = ((ClassLoader) friend).loadClass(name); }
        catch( ClassNotFoundException e ) {}
    }

    if( c == null )
      throw new ClassNotFoundException(name);
    return c;
  }

  /**
   * A class defined from this loader's own contexts, or null.
   */
  protected synchronized Class findLocalClass(String name)
    throws ClassNotFoundException
  {
    // Returning a class this loader already defined avoids a second defineClass, which would fail;
    // a name in missing returns null without searching again.
    Class c = findLoadedClass(name);
    if( (c != null) || missing.contains(name) )
      return c;

    // For example "com.x.Foo" becomes "com/x/Foo.class", and "a.B$C" becomes "a/B$C.class".
    String path = name.replace('.', '/').concat(".class");

    for( Iterator i=locations.iterator(); i.hasNext(); )
    {
      ContextLocation loc = (ContextLocation) i.next();
      ByteString      bs  = getContent(loc, path);

      if( bs != null )
      {
        // ClassFormatError and AccessControlException from verifyClass propagate unchanged; only
        // an IOException becomes a ClassNotFoundException.
        try
        { verifyClass(name, bs.data, bs.offset, bs.length); }
        catch( IOException e )
        { throw new ClassNotFoundException(name+": "+e.getMessage()); }

        // The package is defined before defineClass, because defineClass would otherwise create it
        // without the manifest attributes.
        definePackage(name, loc);

        // With a code source, SecureClassLoader builds the protection domain from it; otherwise
        // loc.domain is used as is.
        if( loc.codeSource != null )
          return defineClass(name, bs.data, bs.offset, bs.length, loc.codeSource);
        else
          return defineClass(name, bs.data, bs.offset, bs.length, loc.domain);
      }
    }

    // Recorded only after every location failed; it stays until addContext or flushCache clears
    // it.
    missing.add(name);
    return null;
  }

  private void definePackage(String className, ContextLocation loc)
  {
    // Classes in the unnamed package get no package. An already defined package is kept, so the
    // first class loaded from a package decides the attributes.
    int dot = className.lastIndexOf('.');
    if( (dot < 0) || (getDefinedPackage(className.substring(0, dot)) != null) )
      return;

    Attributes a = null;
    try
    {
      Manifest m = loc.getManifest();
      if( m != null )
        a = m.getMainAttributes();
    }
    catch( IOException e ) {}
    catch( NamingException e ) {}
    // Without a readable manifest every title, version and vendor is null; the null seal base
    // leaves the package unsealed.
    if( a == null )
      a = new Attributes();

    definePackage(className.substring(0, dot),
                  a.getValue(Attributes.Name.SPECIFICATION_TITLE),
                  a.getValue(Attributes.Name.SPECIFICATION_VERSION),
                  a.getValue(Attributes.Name.SPECIFICATION_VENDOR),
                  a.getValue(Attributes.Name.IMPLEMENTATION_TITLE),
                  a.getValue(Attributes.Name.IMPLEMENTATION_VERSION),
                  a.getValue(Attributes.Name.IMPLEMENTATION_VENDOR),
                  null);
  }

  /**
   * A file URL when the context is a directory on disk, else a URL reading the bytes held by the
   * context.
   */
  protected URL getResource(ContextLocation loc, String name)
  {
    try
    {
      File file = ContextUtils.getFile(loc.context, name, false);
      // When the context maps to a file, that file alone decides; a missing file gives null
      // without trying a content lookup.
      if( file != null )
        return file.exists() ? file.toURI().toURL() : null;

      ByteString bs = getContent(loc, name);
      if( bs == null )
        bs = getListing(loc, name);
      if( bs == null )
        return null;

      byte[] b = bs.data;
      // Copies only when the ByteString is a slice: offset 10 and length 100 in a 500-byte array
      // gives a new 100-byte array. A full array is used as is.
      if( (bs.offset != 0) || (bs.length != b.length) )
      {
        b = new byte[bs.length];
        System.arraycopy(bs.data, bs.offset, b, 0, bs.length);
      }
      // Passing the handler directly means the "context" protocol needs no registered handler; for
      // example the path becomes "/META-INF/MANIFEST.MF".
      return new URL("context", null, -1, "/"+name, new MemoryURLStreamHandler(b, loc, name));
    }
    catch( MalformedURLException e )
    { return null; }
  }

  /**
   * For a directory of an in-memory context, the names it holds, one a line (as a directory URL lists them).
   */
  private ByteString getListing(ContextLocation loc, String name)
  {
    try
    {
      // Only a subcontext gets a listing; a plain entry or a failed lookup gives null.
      if( !(loc.context.lookup(name) instanceof Context) )
        return null;
      StringBuffer names = new StringBuffer();
      for( Enumeration e = loc.context.list(name); e.hasMoreElements(); )
        names.append(((javax.naming.NameClassPair) e.nextElement()).getName()).append('\n');
      // The IOException catch covers the unsupported-encoding case that getBytes declares.
      return new ByteString(names.toString().getBytes("UTF-8"));
    }
    catch( NamingException e )
    { return null; }
    catch( IOException e )
    { return null; }
  }

  protected synchronized URL findResource(String name)
  {
    // Context names are relative, so "/a/b.txt" is looked up as "a/b.txt".
    if( name.startsWith("/") )
      name = name.substring(1);

    for( Iterator i=locations.iterator(); i.hasNext(); )
    {
      URL url = getResource((ContextLocation) i.next(), name);
      if( url != null )
        return url;
    }
    return null;
  }

  protected synchronized Enumeration findResources(String name)
  {
    // One URL for each location that holds the name, in location order; the enumeration is empty
    // when none does.
    Vector urls = new Vector();
    if( name.startsWith("/") )
      name = name.substring(1);

    for( Iterator i=locations.iterator(); i.hasNext(); )
    {
      URL url = getResource((ContextLocation) i.next(), name);
      if( url != null )
        urls.add(url);
    }
    return urls.elements();
  }

  public String toString()
  {
    return "[ContextClassLoader: "+locations+"]";
  }
}
