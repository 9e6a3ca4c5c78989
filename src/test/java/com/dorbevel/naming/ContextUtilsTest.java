/*
 * Opens temporary directories and jars as JNDI contexts through ContextUtils. A directory gives a
 * file-backed context that writes straight to disk. A jar gives an in-memory archive context that
 * is cached per URL and changes the file only on flush. The same jar is also read through a
 * file-backed archive context and a jar: URL. Last, the file builds a ContextClassLoader from a
 * jar whose manifest names a main class.
 */
package com.dorbevel.naming;

import static org.junit.Assert.*;

import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.archive.ArchiveContext;
import com.dorbevel.naming.archive.ContentArchiveContext;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.naming.file.ContentFileContext;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContextUtilsTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Public and static with a no-argument constructor, so a loader built from the jar can load and
   * instantiate it. Its reply names the loader that defined it.
   */
  public static class Hello implements Supplier
  {
    public Object get() { return "hello from "+getClass().getClassLoader(); }
  }

  /**
   * TemporaryFolder.newFile fails on an existing name, so each test can call this only once.
   */
  private File jar(String mainClass, String[] names, byte[][] contents) throws Exception
  {
    Manifest man = new Manifest();
    man.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    // A null mainClass gives a manifest with only its version.
    if( mainClass != null )
      man.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
    File file = tmp.newFile("test.jar");
    JarOutputStream out = new JarOutputStream(new FileOutputStream(file), man);
    for( int i=0; i<names.length; i++ )
    {
      out.putNextEntry(new ZipEntry(names[i]));
      out.write(contents[i]);
      out.closeEntry();
    }
    out.close();
    return file;
  }

  /**
   * Collects the names of one level of a listing, ignoring their order.
   */
  private Set names(NamingEnumeration e) throws Exception
  {
    Set set = new HashSet();
    while( e.hasMore() )
      set.add(((NameClassPair) e.next()).getName());
    return set;
  }

  @Test
  public void directoryContext() throws Exception
  {
    File dir = tmp.newFolder("app");
    Context ctx = ContextUtils.getContext(dir.toURI().toURL(), true);
    assertTrue(ctx instanceof ContentFileContext);

    // Binding a path creates the missing WEB-INF directory on disk, as the check on the real file
    // shows.
    ctx.bind("WEB-INF/web.xml", "<web-app/>".getBytes());
    assertEquals("<web-app/>", new String(IOUtils.getContent(new File(dir, "WEB-INF/web.xml"))));
    Context sub = (Context) ctx.lookup("WEB-INF");
    assertEquals("<web-app/>", new String((byte[]) sub.lookup("web.xml")));
    // The root listing shows only the new directory, not the nested file.
    assertEquals(Set.of("WEB-INF"), names(ctx.list("")));
    // getFile answers with the canonical form of the directory.
    assertEquals(dir.getCanonicalFile(), ContextUtils.getFile(ctx, true));
    assertEquals(new File(dir.getCanonicalFile(), "x.jsp"), ContextUtils.getFile(ctx, "x.jsp", true));
  }

  @Test
  public void archiveContext() throws Exception
  {
    File file = jar(null, new String[] { "META-INF/ejb-jar.xml" }, new byte[][] { "<ejb-jar/>".getBytes() });
    Context ctx = ContextUtils.getContext(file.toURI().toURL(), false);
    assertTrue(ctx instanceof MemoryArchiveContext);
    // A second request for the same URL returns the cached context instance.
    assertSame(ctx, ContextUtils.getContext(file.toURI().toURL(), false));
    assertEquals(file.getCanonicalFile(), ContextUtils.getFile(ctx, true));
    assertEquals("<ejb-jar/>", new String((byte[]) ctx.lookup("META-INF/ejb-jar.xml")));
    // JarOutputStream writes the manifest as META-INF/MANIFEST.MF, so it is listed beside the
    // bound file.
    assertEquals(Set.of("MANIFEST.MF", "ejb-jar.xml"), names(((Context) ctx.lookup("META-INF")).list("")));

    // copy a directory into the archive, then write it back to the file
    File dir = tmp.newFolder("classes");
    Context dirCtx = ContextUtils.getContext(dir.toURI().toURL(), true);
    dirCtx.bind("com/x/A.txt", "a".getBytes());
    // The count is 1 for the single bound file.
    assertEquals(1, ContextUtils.copy(dirCtx, ctx));
    // copy only changes the in-memory archive, so the jar on disk lacks the entry until flush.
    assertNull(new ZipFile(file).getEntry("com/x/A.txt"));
    ContextUtils.flush(ctx);
    ZipFile zip = new ZipFile(file);
    assertNotNull(zip.getEntry("com/x/A.txt"));
    // Flush rewrites the whole archive, keeping the original entries as well as the copied one.
    assertNotNull(zip.getEntry("META-INF/ejb-jar.xml"));
    zip.close();
    assertTrue(((MemoryArchiveContext) ctx).isUpToDate());

    // the same file through the file-backed archive context
    ArchiveContext archive = new ContentArchiveContext(file, false);
    assertEquals("a", new String((byte[]) archive.lookup("com/x/A.txt")));
    archive.close();

    // and through a URL context
    Context urlCtx = ContextUtils.getContext(new URL("jar:"+file.toURI().toURL()+"!/"), false);
    assertEquals("a", new String((byte[]) urlCtx.lookup("com/x/A.txt")));
  }

  @Test
  public void classFromArchive() throws Exception
  {
    String name = Hello.class.getName();
    byte[] code = IOUtils.getContent(Hello.class.getResourceAsStream("ContextUtilsTest$Hello.class"));
    // The entry path comes from the class name with dots turned into slashes, followed by a
    // resource that is not a class.
    File file = jar(name, new String[] { name.replace('.', '/')+".class", "conf/app.properties" },
                    new byte[][] { code, "a=1".getBytes() });

    ContextClassLoader loader = ContextUtils.getClassLoader(file.toURI().toURL(), null, null);
    // The main class name comes from the manifest attribute written by jar().
    assertEquals(name, loader.getMainClassName());
    Class c = loader.loadClass(name);
    assertSame(loader, c.getClassLoader());
    // The jar's loader defines its own copy even though the test's loader has a class of the same
    // name, so the two Class objects differ.
    assertNotSame(Hello.class, c);
    assertTrue(((Supplier) c.getDeclaredConstructor().newInstance()).get().toString().startsWith("hello"));
    assertEquals("a=1", new String(IOUtils.getContent(loader.getResourceAsStream("conf/app.properties"))));
    // An entry missing from the jar gives null rather than an exception.
    assertNull(loader.getResource("conf/missing.properties"));
  }
}
