/*
 * Runs a configured compiler executable as a child process, with javac style options, on sources
 * already on disk. getCompilerArgs builds the options, invokeCompiler runs the process and judges
 * success by its exit code, and compile turns a failed run into a CompilationException.
 */
package com.dorbevel.compiler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the executable named in server.xml's compiler element, with javac style arguments, on the
 * sources written to disk.
 */
public class NativeFileLinkedCompiler extends FileLinkedCompiler
{
  private String executable;
  private String classpath;

  public NativeFileLinkedCompiler(String executable, String classpath)
  {
    this.executable = executable;
    this.classpath = classpath;
    init();
    _compiler = executable;
  }

  protected String[] getCompilerArgs(String sourceDirectory, String targetDirectory, String encoding, String classpath)
  {
    List args = new ArrayList();
    args.add("-classpath");
    // The configured classpath goes first and is joined to the one passed in with
    // File.pathSeparator, so "lib/a.jar" and "gen" give "lib/a.jar:gen" on Unix; with no
    // configured classpath, the passed one is used alone.
    args.add(this.classpath == null ? classpath : this.classpath + File.pathSeparator + classpath);
    if (encoding != null)
    {
      args.add("-encoding");
      args.add(encoding);
    }
    if (sourceDirectory != null)
    {
      args.add("-sourcepath");
      args.add(sourceDirectory);
    }
    if (targetDirectory != null)
    {
      args.add("-d");
      args.add(targetDirectory);
    }
    if (DEBUG || !DELETE_INTERMEDIATE_FILES)
      args.add("-g");
    return (String[]) args.toArray(new String[args.size()]);
  }

  /** Runs the executable; its output goes to System.out. */
  public boolean invokeCompiler(String[] args, String firstFileName) throws CompilationException
  {
    List command = new ArrayList();
    command.add(executable);
    command.addAll(Arrays.asList(args));
    if (DEBUG)
      System.out.println("Args: " + command);
    try
    {
      // Error output is merged into standard output, and that stream is drained to its end before
      // waitFor so the child cannot stall on a full pipe; the collected output is printed in one
      // piece after the process exits.
      Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      InputStream in = process.getInputStream();
      byte[] buffer = new byte[512];
      for (int read = in.read(buffer); read >= 0; read = in.read(buffer))
        output.write(buffer, 0, read);
      in.close();
      int exit = process.waitFor();
      output.writeTo(System.out);
      // Only exit code 0 counts as success; any other code makes compile throw.
      return exit == 0;
    }
    catch (IOException e)
    {
      throw new CompilationException("Unable to run " + executable + ": " + e.getMessage());
    }
    catch (InterruptedException e)
    {
      throw new CompilationException("Interrupted while running " + executable);
    }
  }

  protected void compile(String[] args, String firstFileName) throws InstantiationException, CompilationException
  {
    if (!invokeCompiler(args, firstFileName))
      throw new CompilationException("Errors compiling " + firstFileName + " with " + executable);
  }
}
