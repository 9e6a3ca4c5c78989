/*
 * Compiles Java sources in memory with the JDK's compiler. compile decodes each Compilable into a
 * SourceFile and builds the class path. It runs the compiler through a MemoryFileManager, then
 * wraps every class the compiler wrote into a CompiledObject. MemoryFileManager keeps class output
 * in ClassFile buffers and adds LoaderClass entries, found through the class loader, to class path
 * listings. Its classPath set must be filled before the task runs, so that addClasses can skip
 * locations the standard manager already lists.
 */
package com.dorbevel.compiler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

/**
 * The in-process compiler: compiles sources in memory with the JDK's compiler (javax.tools) and
 * returns the class files as CompiledObjects. Referenced classes are looked up on the class path
 * (the server's, the "classpath" property, the loader's URLClassLoaders) and then through the
 * class loader itself: for a package, loader.getResources(package path) is asked, a jar: URL is
 * listed through its jar file, any other URL (file: directories, in-memory contexts) is read as a
 * listing of names, one per line, and the class bytes are read with getResourceAsStream.
 */
public class Javac implements LinkedCompiler
{
  /**
   * The loader used when compile is given none.
   */
  private ClassLoader loader;
  private JavaCompiler compiler;

  public Javac(ClassLoader loader) throws InstantiationException
  {
    this.loader = loader;
    // getSystemJavaCompiler yields null when the runtime has no compiler, so construction fails
    // here rather than at the first compilation.
    this.compiler = ToolProvider.getSystemJavaCompiler();
    if (compiler == null)
      throw new InstantiationException("No Java compiler in " + System.getProperty("java.home") + ", a JDK is needed");
  }

  public List compile(List sources, ClassLoader loader, Map properties) throws CompilationException
  {
    if (loader == null)
      loader = this.loader;
    if (properties == null)
      properties = Collections.EMPTY_MAP;

    String encoding = (String) properties.get("encoding");
    if (encoding == null)
      encoding = CompilerFactory.instance().getEncoding();
    List units = new ArrayList();
    try
    {
      for (int i = 0; i < sources.size(); i++)
      {
        Compilable source = (Compilable) sources.get(i);
        // Each source is decoded with the property's encoding, or the configured one; an unknown
        // name ends the compilation with a CompilationException.
        units.add(new SourceFile(source.getName(), source.getSource().toString(encoding)));
      }
    }
    catch (UnsupportedEncodingException e)
    {
      throw new CompilationException("Unknown encoding " + encoding);
    }

    List options = new ArrayList();
    // -proc:none turns off annotation processing and -nowarn suppresses warnings; -g adds debug
    // information when debug is configured or intermediate files are kept.
    options.add("-proc:none");
    options.add("-nowarn");
    if (CompilerFactory.instance().isDebug() || !FileLinkedCompiler.DELETE_INTERMEDIATE_FILES)
      options.add("-g");

    DiagnosticCollector diagnostics = new DiagnosticCollector();
    StandardJavaFileManager standard = compiler.getStandardFileManager(diagnostics, null, null);
    MemoryFileManager manager = new MemoryFileManager(standard, loader);
    try
    {
      String path = FileLinkedCompiler.getClassPath(loader, (String) properties.get("classpath"));
      List files = new ArrayList();
      // The path is the "classpath" property and the loader's file URLs, followed by
      // java.class.path. Empty pieces are dropped; for example, an empty path gives an empty first
      // entry after the split.
      String[] entries = (path + File.pathSeparator + System.getProperty("java.class.path")).split(File.pathSeparator);
      for (int i = 0; i < entries.length; i++)
        if (entries[i].length() > 0)
          files.add(new File(entries[i]));
      standard.setLocation(StandardLocation.CLASS_PATH, files);
      // With an empty source path, referenced types are resolved from class files only, not from
      // .java files on the class path.
      standard.setLocation(StandardLocation.SOURCE_PATH, Collections.EMPTY_LIST);
      // Absolute forms are stored so addClasses can compare them with jar files and directory
      // roots it derives from loader URLs.
      for (Iterator i = standard.getLocation(StandardLocation.CLASS_PATH).iterator(); i.hasNext();)
        manager.classPath.add(((File) i.next()).getAbsoluteFile());

      // On failure only the error diagnostics are turned into the exception message.
      if (!compiler.getTask(null, manager, diagnostics, options, null, units).call().booleanValue())
        throw new CompilationException(getErrors(diagnostics));

      List objects = new ArrayList();
      // output holds a ClassFile for each class file the compiler wrote, nested classes included,
      // in the order they were written.
      for (int i = 0; i < manager.output.size(); i++)
      {
        ClassFile file = (ClassFile) manager.output.get(i);
        objects.add(new CompiledObject(file.name, file.toByteArray()));
      }
      return objects;
    }
    catch (IOException e)
    {
      throw new CompilationException("IO Error: " + e.getMessage());
    }
    catch (RuntimeException e)
    {
      // the compiler wraps failures of the file manager
      throw new CompilationException("Compiler failure: " + (e.getCause() == null ? e : e.getCause()));
    }
    finally
    {
      // The standard manager is closed whether compilation succeeded or not; a failure to close is
      // ignored.
      try
      {
        standard.close();
      }
      catch (IOException e)
      {
      }
    }
  }

  private static String getErrors(DiagnosticCollector diagnostics)
  {
    StringBuffer errors = new StringBuffer();
    for (Iterator i = diagnostics.getDiagnostics().iterator(); i.hasNext();)
    {
      Diagnostic diagnostic = (Diagnostic) i.next();
      // Warnings and notes are skipped; each error becomes "source name:line: message".
      if (diagnostic.getKind() != Diagnostic.Kind.ERROR)
        continue;
      if (diagnostic.getSource() != null)
        errors.append(((JavaFileObject) diagnostic.getSource()).getName()).append(':').append(diagnostic.getLineNumber()).append(": ");
      errors.append(diagnostic.getMessage(null)).append('\n');
    }
    return errors.toString();
  }

  public boolean needsSecurityManager()
  {
    return false;
  }

  public boolean usesClassLoader()
  {
    // True because referenced classes are also found through the class loader.
    return true;
  }

  static class SourceFile extends SimpleJavaFileObject
  {
    private String text;

    SourceFile(String name, String text)
    {
      super(URI.create("string:///" + name.replace('.', '/') + ".java"), Kind.SOURCE);
      this.text = text;
    }

    public CharSequence getCharContent(boolean ignoreEncodingErrors)
    {
      return text;
    }
  }

  static class ClassFile extends SimpleJavaFileObject
  {
    String name;
    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    ClassFile(String name)
    {
      // The compiler writes the class into the buffer; toByteArray is read only after the task has
      // finished.
      super(URI.create("memory:///" + name.replace('.', '/') + ".class"), Kind.CLASS);
      this.name = name;
    }

    public OutputStream openOutputStream()
    {
      return out;
    }

    byte[] toByteArray()
    {
      return out.toByteArray();
    }
  }

  /** A class file found through the class loader. */
  static class LoaderClass extends SimpleJavaFileObject
  {
    String name;
    private String resource;
    private ClassLoader loader;

    LoaderClass(String name, String resource, ClassLoader loader) throws URISyntaxException
    {
      // The URI only identifies the class; its bytes are read through the loader in
      // openInputStream.
      super(new URI("loader", null, "/" + resource, null), Kind.CLASS);
      this.name = name;
      this.resource = resource;
      this.loader = loader;
    }

    public InputStream openInputStream() throws IOException
    {
      InputStream in = loader.getResourceAsStream(resource);
      if (in == null)
        throw new IOException(resource + " not found");
      return in;
    }
  }

  static class MemoryFileManager extends ForwardingJavaFileManager
  {
    List output = new ArrayList();
    Set classPath = new HashSet();
    private ClassLoader loader;

    MemoryFileManager(StandardJavaFileManager manager, ClassLoader loader)
    {
      super(manager);
      this.loader = loader;
    }

    public JavaFileObject getJavaFileForOutput(JavaFileManager.Location location, String className,
                                               JavaFileObject.Kind kind, FileObject sibling) throws IOException
    {
      // Only class output is kept in memory; other kinds go to the standard manager.
      if (kind != JavaFileObject.Kind.CLASS)
        return super.getJavaFileForOutput(location, className, kind, sibling);
      ClassFile file = new ClassFile(className);
      output.add(file);
      return file;
    }

    public String inferBinaryName(JavaFileManager.Location location, JavaFileObject file)
    {
      // The standard manager cannot infer a binary name for objects it did not create, so the
      // stored name is returned.
      if (file instanceof LoaderClass)
        return ((LoaderClass) file).name;
      return super.inferBinaryName(location, file);
    }

    public Iterable list(JavaFileManager.Location location, String packageName, Set kinds, boolean recurse) throws IOException
    {
      Iterable listed = super.list(location, packageName, kinds, recurse);
      // Loader classes are added only to class-path listings that ask for class files and only
      // when there is a loader; every other listing is returned as the standard manager built it.
      if (location != StandardLocation.CLASS_PATH || loader == null || !kinds.contains(JavaFileObject.Kind.CLASS))
        return listed;

      List all = new ArrayList();
      for (Iterator i = listed.iterator(); i.hasNext();)
        all.add(i.next());
      String path = packageName.replace('.', '/');
      // getResources returns each location in the loader's chain that has the package's directory,
      // e.g. "com/x".
      for (Enumeration urls = loader.getResources(path); urls.hasMoreElements();)
      {
        try
        {
          addClasses(all, (URL) urls.nextElement(), packageName, path);
        }
        catch (URISyntaxException e)
        {
          // not a location classes can be read from
        }
      }
      return all;
    }

    /** Adds the classes of the package at the URL, unless the compiler's class path has them. */
    private void addClasses(List all, URL url, String packageName, String path) throws IOException, URISyntaxException
    {
      // For package com.x the prefix is "com/x/"; for the unnamed package it is empty.
      String prefix = path.length() == 0 ? "" : path + "/";
      String protocol = url.getProtocol();
      // jrt: URLs are platform modules, skipped here.
      if (protocol.equals("jrt"))
        return;
      if (protocol.equals("jar"))
      {
        JarURLConnection connection = (JarURLConnection) url.openConnection();
        // A jar file already on the compiler's class path is skipped so its classes are not listed
        // twice.
        if (connection.getJarFileURL().getProtocol().equals("file") &&
            classPath.contains(new File(connection.getJarFileURL().toURI()).getAbsoluteFile()))
          return;
        for (Enumeration entries = connection.getJarFile().entries(); entries.hasMoreElements();)
        {
          String entry = ((JarEntry) entries.nextElement()).getName();
          // Only entries directly in the package are taken: with prefix "com/x/", "com/x/A.class"
          // passes and "com/x/y/B.class" does not, because a '/' follows the prefix.
          if (entry.startsWith(prefix) && entry.indexOf('/', prefix.length()) < 0)
            addClass(all, packageName, entry.substring(prefix.length()), prefix);
        }
        return;
      }
      if (protocol.equals("file"))
      {
        File root = new File(url.toURI()).getAbsoluteFile();
        // The package path's segment count gives the root: for "com/x" the depth is 2, so
        // .../classes/com/x walks up to .../classes before the class path check.
        int depth = path.length() == 0 ? 0 : path.split("/").length;
        for (int i = 0; i < depth && root != null; i++)
          root = root.getParentFile();
        if (classPath.contains(root))
          return;
      }
      URLConnection connection = url.openConnection();
      // Any URL not handled above is read as a UTF-8 list of names, one per line.
      BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
      try
      {
        for (String line = in.readLine(); line != null; line = in.readLine())
          addClass(all, packageName, line.trim(), prefix);
      }
      finally
      {
        in.close();
      }
    }

    private void addClass(List all, String packageName, String file, String prefix) throws URISyntaxException
    {
      // Lines that do not end in .class or contain a '/' are ignored; "A.class" in package com.x
      // becomes class com.x.A with resource com/x/A.class.
      if (!file.endsWith(".class") || file.indexOf('/') >= 0)
        return;
      String simpleName = file.substring(0, file.length() - ".class".length());
      all.add(new LoaderClass(packageName.length() == 0 ? simpleName : packageName + "." + simpleName, prefix + file, loader));
    }
  }
}
