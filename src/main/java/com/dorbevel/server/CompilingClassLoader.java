package com.dorbevel.server;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.CompiledObject;
import com.dorbevel.compiler.LinkedCompiler;
import com.dorbevel.compiler.SourceObject;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.RestrictedContextClassLoader;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * A class loader over naming contexts that compiles a class it cannot find from its Java source
 * (name/of/Class.java) in the source contexts, through the server's compiler. The sources are
 * compiled against this loader, so they see its classes and those of its parents.
 */
public class CompilingClassLoader
  extends RestrictedContextClassLoader
{
  protected Context[] sourceContexts;
  protected LinkedCompiler compiler;
  /**
   * What the loader was created for (a web application, for example); used in messages.
   */
  protected Object owner;
  protected String extraClasspath;

  public CompilingClassLoader(ClassLoader parent, Context[] contexts, Context[] sourceContexts, List friends,
                              ProtectionDomain domain, ByteString[] restrictedPackageNames, LinkedCompiler compiler,
                              Object owner)
  {
    super(parent, contexts, friends, domain, restrictedPackageNames);
    this.sourceContexts = sourceContexts;
    this.compiler = compiler;
    this.owner = owner;
  }

  /**
   * Entries (File.pathSeparator separated) added to the class path of the compilations.
   */
  public void setExtraClasspath(String extraClasspath)
  {
    this.extraClasspath = extraClasspath;
  }

  protected synchronized Class findLocalClass(String name)
    throws ClassNotFoundException
  {
    Class c = super.findLocalClass(name);

    if (c != null || compiler == null || sourceContexts == null || name.indexOf('$') >= 0)
      return c;

    ByteString source;
    try
    {
      source = ContextUtils.lookupString(sourceContexts, name.replace('.', '/') + ".java");
    }
    catch (NamingException e)
    {
      return null;
    }

    Map properties = new HashMap();
    if (extraClasspath != null)
      properties.put("classpath", extraClasspath);

    List compiled;
    try
    {
      compiled = compiler.compile(Collections.singletonList(new SourceObject(name, source)), this, properties);
    }
    catch (CompilationException e)
    {
      throw new ClassNotFoundException("Error compiling " + name + (owner == null ? "" : " for " + owner) + ": " + e.getMessage());
    }

    for (int i = 0; compiled != null && i < compiled.size(); i++)
    {
      CompiledObject object = (CompiledObject) compiled.get(i);

      if (findLoadedClass(object.getName()) != null)
        continue;
      try
      {
        byte[] data = object.getData();
        verifyClass(object.getName(), data, 0, data.length);
        Class defined = defineClass(object.getName(), data, 0, data.length, domain);

        if (object.getName().equals(name))
          c = defined;
      }
      catch (IOException e)
      {
        throw new ClassNotFoundException("Error reading the compiled " + object.getName() + ": " + e.getMessage());
      }
    }

    return c;
  }
}
