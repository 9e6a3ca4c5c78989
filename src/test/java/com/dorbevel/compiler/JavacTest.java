/*
 * Compiles a helper class and keeps its bytes. It then compiles a class that depends on the
 * helper, reaching the helper only as a resource of a custom loader. Both classes are defined from
 * their bytes in a fresh loader and the result is called. Finally it checks that a source error
 * surfaces as a CompilationException naming the file and line.
 */
package com.dorbevel.compiler;

import static org.junit.Assert.*;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The server's default in-process compiler, as ApplicationServer.getCompiler creates it.
 */
public class JavacTest
{
  @Test
  public void compilesAgainstLoaderClassesAndLoads() throws Exception
  {
    Javac javac = new Javac(getClass().getClassLoader());
    // compile takes a list of sources plus an optional loader and returns one CompiledObject per
    // class produced, which is one here.
    List helper = javac.compile(Collections.singletonList(new SourceObject("dep.Helper",
      "package dep; public class Helper { public static String greet(String n) { return \"Hello \" + n; } }")), null, null);
    assertEquals(1, helper.size());
    byte[] helperBytes = ((CompiledObject) helper.get(0)).getData();

    // dep.Helper exists only for a loader that is no URLClassLoader and not on the class path
    final File dir = Files.createTempDirectory("javactest").toFile();
    new File(dir, "dep").mkdir();
    Files.write(new File(dir, "dep/Helper.class").toPath(), helperBytes);
    // Only findResource is overridden, so the compiler has to find dep/Helper.class through
    // resource lookup on this loader rather than through findClass.
    ClassLoader resources = new ClassLoader(getClass().getClassLoader())
    {
      protected URL findResource(String name)
      {
        File file = new File(dir, name);
        try { return file.exists() ? file.toURI().toURL() : null; } catch (MalformedURLException e) { return null; }
      }

      // Built on findResource, so it yields either zero URLs or one URL.
      protected Enumeration findResources(String name)
      {
        URL url = findResource(name);
        return Collections.enumeration(url == null ? Collections.EMPTY_LIST : Collections.singletonList(url));
      }
    };
    List greeter = javac.compile(Collections.singletonList(new SourceObject("test.Greeter",
      "package test; public class Greeter implements java.util.concurrent.Callable {"
      + " public Object call() { return dep.Helper.greet(\"world\"); } }")), resources, null);

    // Maps binary names to class bytes for the loader below.
    final Map classes = new HashMap();
    classes.put("dep.Helper", helperBytes);
    classes.put("test.Greeter", ((CompiledObject) greeter.get(0)).getData());
    ClassLoader loader = new ClassLoader(getClass().getClassLoader())
    {
      // This is reached only after the parent loader fails, and the parent knows neither class.
      protected Class findClass(String name) throws ClassNotFoundException
      {
        byte[] data = (byte[]) classes.get(name);
        if (data == null)
          throw new ClassNotFoundException(name);
        return defineClass(name, data, 0, data.length);
      }
    };
    // Loading Greeter makes the loader resolve dep.Helper through this same findClass.
    Callable call = (Callable) loader.loadClass("test.Greeter").getConstructor().newInstance();
    assertEquals("Hello world", call.call());

    try
    {
      // The name y is undefined on the second source line.
      javac.compile(Collections.singletonList(new SourceObject("Broken", "public class Broken {\n int x = y; }")), null, null);
      fail("compiled a broken source");
    }
    catch (CompilationException e)
    {
      // The reported location combines the file name taken from the class name with a line number
      // counted from the newline, giving "Broken.java:2".
      assertTrue(e.getMessage(), e.getMessage().indexOf("Broken.java:2") >= 0);
    }
  }
}
