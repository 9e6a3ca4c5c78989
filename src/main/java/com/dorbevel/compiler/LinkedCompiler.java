package com.dorbevel.compiler;

import java.util.List;
import java.util.Map;

/**
 * The server's Java compiler. It compiles generated sources against the classes visible to a class
 * loader.
 */
public interface LinkedCompiler
{
  /**
   * Compiles a List of Compilable and returns a List of CompiledObject, one per class file
   * produced. The loader (null: the compiler's own) supplies the classes the sources refer to.
   * Recognized properties (all optional): "classpath" (extra entries), "encoding",
   * "source.directory" and "target.directory" (where file based compilers work).
   */
  public List compile(List sources, ClassLoader loader, Map properties) throws CompilationException;

  /** True if the compiler has to run under a security manager. */
  public boolean needsSecurityManager();

  /** True if the compiler finds referenced classes through the class loader, not only on a path. */
  public boolean usesClassLoader();
}
