package com.dorbevel.compiler;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A compiler that works on files: the sources are written into a directory, compiled there by
 * a compiler given command line arguments, and the class files read back (FileLinkedCompilation).
 */
public abstract class FileLinkedCompiler implements LinkedCompiler
{
  protected static boolean DEBUG = false;

  /** The .java files written for compilation are deleted afterwards unless KeepWrapperCode is set. */
  public static boolean DELETE_INTERMEDIATE_FILES =
    !System.getProperty("KeepWrapperCode", "false").equalsIgnoreCase("true");

  /** The name of the compiler (javac, ojc, jikes). */
  protected String _compiler;

  /** The directory of the compiler's executable, or null. */
  protected static String _compilerDir;

  protected FileLinkedCompiler()
  {
  }

  /** Takes the settings of the configured java-compiler. */
  protected void init()
  {
    CompilerFactory factory = CompilerFactory.instance();
    DEBUG = factory.isDebug();
    _compiler = factory.getName();
    _compilerDir = factory.getDir();
  }

  protected void dump()
  {
    System.out.println("compiler          " + _compiler);
    System.out.println("compilerDir       " + _compilerDir);
  }

  /** Called after a successful compilation. */
  public void invokeAnyCallbacks()
  {
  }

  /**
   * Compiles the sources (Compilable) that are already written in properties'
   * "source.directory".
   */
  public void invokeCompiler(List sources, Map properties)
    throws InstantiationException, CompilationException, IOException
  {
    if (sources.isEmpty())
      return;

    String sourceDirectory = (String) properties.get("source.directory");
    String targetDirectory = (String) properties.get("target.directory");
    String encoding = (String) properties.get("encoding");
    if (encoding == null)
      encoding = CompilerFactory.instance().getEncoding();
    if (targetDirectory != null && !new File(targetDirectory).isDirectory() && !new File(targetDirectory).mkdirs())
      throw new IOException("Unable to create " + targetDirectory);

    String classpath = System.getProperty("java.class.path");
    if (properties.get("classpath") != null)
      classpath = properties.get("classpath") + File.pathSeparator + classpath;

    String[] options = getCompilerArgs(sourceDirectory, targetDirectory, encoding, classpath);
    String[] args = new String[options.length + sources.size()];
    System.arraycopy(options, 0, args, 0, options.length);

    for (int i = 0; i < sources.size(); i++)
    {
      String file = ((Compilable) sources.get(i)).getName().replace('.', File.separatorChar) + ".java";
      args[options.length + i] = sourceDirectory == null ? file : sourceDirectory + File.separator + file;
    }

    if (DEBUG)
      System.out.println("Compiling " + sources.size() + " sources with " + _compiler);

    compile(args, args[options.length]);
  }

  /**
   * Writes the sources into properties' "source.directory" (a temporary directory when it is
   * absent) and compiles them there.
   */
  public List compile(List sources, ClassLoader loader, Map properties) throws CompilationException
  {
    Map props = properties == null ? new HashMap() : new HashMap(properties);
    String classpath = getClassPath(loader, (String) props.get("classpath"));
    if (classpath.length() > 0)
      props.put("classpath", classpath);
    File temp = null;

    try
    {
      if (props.get("source.directory") == null)
      {
        temp = Files.createTempDirectory("compile").toFile();
        props.put("source.directory", temp.getPath());
        props.remove("target.directory");
      }
      String sourceDirectory = (String) props.get("source.directory");
      for (int i = 0; i < sources.size(); i++)
      {
        String name = ((Compilable) sources.get(i)).getName();
        new File(sourceDirectory, name.replace('.', File.separatorChar)).getParentFile().mkdirs();
      }

      List objects = (List) AccessController.doPrivileged(new FileLinkedCompilation(this, sources, props));
      // the class files are about to be deleted with the temporary directory
      for (int i = 0; temp != null && objects != null && i < objects.size(); i++)
        ((CompiledObject) objects.get(i)).getData();
      return objects;
    }
    catch (PrivilegedActionException e)
    {
      Exception cause = e.getException();
      if (cause instanceof CompilationException)
        throw (CompilationException) cause;
      throw new CompilationException(cause.toString());
    }
    catch (IOException e)
    {
      throw new CompilationException("IO Error: " + e.getMessage());
    }
    finally
    {
      if (temp != null)
        delete(temp);
    }
  }

  private static void delete(File file)
  {
    File[] files = file.listFiles();
    for (int i = 0; files != null && i < files.length; i++)
      delete(files[i]);
    file.delete();
  }

  /**
   * The given path followed by the directories and jars of the URLClassLoaders in the loader's
   * chain.
   */
  static String getClassPath(ClassLoader loader, String classpath)
  {
    StringBuffer path = new StringBuffer(classpath == null ? "" : classpath);

    for (ClassLoader current = loader; current != null; current = current.getParent())
    {
      if (!(current instanceof URLClassLoader))
        continue;
      URL[] urls = ((URLClassLoader) current).getURLs();
      for (int i = 0; i < urls.length; i++)
      {
        if (!urls[i].getProtocol().equals("file"))
          continue;
        try
        {
          String file = new File(urls[i].toURI()).getPath();
          path.append(path.length() > 0 ? File.pathSeparator : "").append(file);
        }
        catch (URISyntaxException e)
        {
          // a malformed file URL names no readable file
        }
      }
    }
    return path.toString();
  }

  public boolean needsSecurityManager()
  {
    return false;
  }

  public boolean usesClassLoader()
  {
    return false;
  }

  /** Runs the compiler with the given arguments; returns true on success. */
  public abstract boolean invokeCompiler(String[] args, String firstFileName) throws CompilationException;

  /** The options for a compilation (without the file names). */
  protected abstract String[] getCompilerArgs(String sourceDirectory, String targetDirectory, String encoding, String classpath);

  protected abstract void compile(String[] args, String firstFileName) throws InstantiationException, CompilationException;
}
