package com.dorbevel.compiler;

/**
 * The settings of server.xml's java-compiler element (name, in-process, bindir, extdirs, encoding,
 * debug), shared by the whole server, and the compiler they select.
 */
public class CompilerFactory
{
  private static final CompilerFactory instance = new CompilerFactory();

  private String name;
  private String dir;
  private String ext;
  private String encoding;
  private boolean inProcess = true;
  private boolean debug;

  public static CompilerFactory instance()
  {
    return instance;
  }

  public boolean isConfigured()
  {
    return name != null;
  }

  /**
   * The configured compiler: javac in this process (seeing the loader's classes), or the named
   * compiler as an external process.
   */
  public LinkedCompiler create(ClassLoader loader) throws InstantiationException
  {
    if (!inProcess)
    {
      // by name: ExternalJavac depends on the server classes, this factory does not
      try
      {
        return (LinkedCompiler) Class.forName("com.dorbevel.compiler.ExternalJavac").getConstructor().newInstance();
      }
      catch (ReflectiveOperationException e)
      {
        throw new InstantiationException("Unable to create the external compiler: " + e);
      }
    }
    if (isJavac())
      return new Javac(loader);
    throw new InstantiationException("The compiler '" + name + "' can not run in-process, set in-process=\"false\" and its bindir");
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getDir()
  {
    return dir;
  }

  public void setDir(String dir)
  {
    this.dir = dir;
  }

  public String getExt()
  {
    return ext;
  }

  public void setExt(String ext)
  {
    this.ext = ext;
  }

  public String getEncoding()
  {
    return encoding;
  }

  public void setEncoding(String encoding)
  {
    this.encoding = encoding;
  }

  /** An absent value means in-process. */
  public void setInProcess(String value)
  {
    inProcess = value == null || value.equalsIgnoreCase("true");
  }

  public boolean isInProcess()
  {
    return inProcess;
  }

  public void setDebug(String value)
  {
    debug = "true".equalsIgnoreCase(value);
  }

  public boolean isDebug()
  {
    return debug;
  }

  public boolean isJavac()
  {
    return "javac".equalsIgnoreCase(name);
  }

  /** The executable's name, e.g. "ojc" or "jikes". */
  public String getCommand()
  {
    return name == null ? null : name.toLowerCase(java.util.Locale.US);
  }
}
