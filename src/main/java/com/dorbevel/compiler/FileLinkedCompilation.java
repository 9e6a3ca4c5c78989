/*
 * Writes each Compilable's source to a .java file under the source directory (or the working
 * directory), hands the list to the FileLinkedCompiler, then turns the resulting .class files,
 * including extra ones whose names contain '$', into CompiledObjects. run() is the entry point;
 * when a source directory is set and the custom flag is on, it instead forwards the source names
 * as SourceObjects plus directory properties and returns null. When the compiler's delete flag is
 * set, the finally block in run() removes the generated .java files, and also the .class files on
 * an IOException or when binaries are not lazy.
 */
package com.dorbevel.compiler;

import com.dorbevel.util.ByteString;
import com.dorbevel.util.JavaBeautifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileLinkedCompilation implements PrivilegedExceptionAction
{
  /**
   * Read once when the class loads; defaults to false, and when true an existing .java file is
   * compiled as it is instead of being rewritten.
   */
  public final static boolean NOGEN_WRAPPER_FILES =
    System.getProperty("DoNotReGenerateWrapperCode", "false" ).equalsIgnoreCase("true");

  /**
   * Defaults to true: CompiledObjects then carry the class file's absolute path instead of its
   * bytes, and class files survive cleanup unless an IOException occurred.
   */
  public final static boolean LAZY_BINARIES =
    System.getProperty("LazyBinaries","true").equalsIgnoreCase("true");

  private FileLinkedCompiler compiler;
  private List sources;
  private String sourceDirectory;
  private String targetDirectory;
  private boolean custom = false;
  private Map properties;

  /**
   * Always sets custom, so run() takes the custom path whenever sourceDirectory is non-null.
   */
  public FileLinkedCompilation(FileLinkedCompiler compiler, List sources,
                               String sourceDirectory, String targetDirectory, Map properties)
  {
      this.compiler = compiler;
      this.sources = sources;
      this.sourceDirectory = sourceDirectory;
      this.targetDirectory = targetDirectory;
      this.properties = properties;
      this.custom = true;
  }

  /**
   * The properties map must not be null, since it is read here; custom is true only when the
   * "custom.compile" value's string equals "true", ignoring case.
   */
  public FileLinkedCompilation(FileLinkedCompiler compiler, List sources, Map properties)
  {
    this.compiler = compiler;
    this.sources = sources;
    this.properties = properties;
    String srcDir = (String)properties.get("source.directory");
    String tgtDir = (String)properties.get("target.directory");

    if(srcDir != null)
    {
      this.sourceDirectory = srcDir;
    }
    if(tgtDir != null)
    {
      this.targetDirectory = tgtDir;
    }
    if(properties.get( "custom.compile") != null)
    {
       custom = properties.get( "custom.compile").toString().compareToIgnoreCase("true") == 0;
    }
  }

  /**
   * Each source is converted through toString(), so the list may hold any objects; the caller's
   * properties map is changed in place with the directories and the custom flag before being
   * passed on.
   */
  public void doCustomCompile() throws InstantiationException, CompilationException, IOException
  {
      // load classes->files
      String srcName = null;
      List names = new ArrayList(); // list of SourceObject
      for( int i=0; i < sources.size(); i++ )
      {
        srcName =  sources.get(i).toString();
        names.add( new SourceObject(srcName, null) );
      }
      properties.put("source.directory", this.sourceDirectory);
      properties.put("target.directory", this.targetDirectory);
      properties.put("custom.compile", "true");
      compiler.invokeCompiler( names, properties);
  }


  public Object run() throws Exception
  {
    boolean error = false;

    if (sourceDirectory!=null && this.custom){
      doCustomCompile();
      return null;
    }
    // An empty list returns the shared immutable empty list and never invokes the compiler.
    if( sources.isEmpty() )
      return Collections.EMPTY_LIST;

    try
    {
      // create the sources as files

      FileOutputStream out;
      Iterator iterator = sources.iterator();
      File file;
      String filename;
      ByteString bs = null ;
      // create java file
      while(iterator.hasNext()){
        Compilable current = (Compilable) iterator.next();

        filename = getPathForName(current)+".java";
        file=new File(filename);
       if (NOGEN_WRAPPER_FILES && file.exists()) {
        System.out.println("Skip re-gen of "+file.getName());
       } else {
          out=new FileOutputStream(file);
          bs = current.getSource();
          out.write(bs.data, bs.offset, bs.length);
          out.close(); //close the stream and then read the content
       }
        // write out the file pretty using a Beautifier
        if (!FileLinkedCompiler.DELETE_INTERMEDIATE_FILES){
          JavaBeautifier b = new JavaBeautifier( 2 );
          b.beautify(new FileReader(file));
          java.lang.StringBuffer bb = b.getBeautifiedBuffer();
          FileWriter fw = new FileWriter(file);
          fw.write(bb.toString());
          fw.close();
        }

      } //End while
      //the source contents are written out and no longer needed
      iterator = sources.iterator();
      while(iterator.hasNext()){
        Compilable current = (Compilable) iterator.next();
        current.cleanSource();
      }
      //Explicit call to gc.
      System.gc();
      // Compilation runs only after every source file exists, and callbacks run before
      // loadObjects, which requires the .class files to be present.
      compiler.invokeCompiler(sources,properties);
      compiler.invokeAnyCallbacks();
      return loadObjects();

    }catch(IOException ex){
      // Only an IOException sets this flag; a CompilationException from the compiler leaves it
      // false, so under lazy binaries its class files are kept.
      error = true;
      throw new CompilationException("IO Error: "+ex.getMessage());
    }finally{
      if(FileLinkedCompiler.DELETE_INTERMEDIATE_FILES)
      {  //delete temporal files
        for(int i = 0; i < sources.size(); i++){
          Compilable source = (Compilable)sources.get(i);
          String fileroot = getPathForName(source);
          //java files should always be deleted
          new File(fileroot+".java").delete();
          //class files should be deleted on error or if not doing lazy binaries
          if(error || (!LAZY_BINARIES)){
            new File(fileroot + ".class").delete();
          }
        }
      }
    }
  }

  /**
   * Package dots become path separators under the source directory; for example sourceDirectory
   * "gen" and name "a.b.Foo" give "gen/a/b/Foo" on Unix, and with no source directory the path is
   * relative to the working directory.
   */
  private String getPathForName(Compilable source)
  {
    //create the path
    String filename = "";
    if(this.sourceDirectory!=null){
      filename = sourceDirectory + File.separator;
    }
    filename = filename + source.getName().replace('.', File.separatorChar);
    return filename;

  }

  /**
   * Each source's main class file must exist or the whole load fails; afterwards only the top
   * level of the source directory is scanned for '$' class files.
   */
  private Object loadObjects()
    throws CompilationException, IOException
  {
    List objects=new ArrayList();

    // First collect the class file of each source
    for(int i = 0; i < sources.size(); i++){

      Compilable source = (Compilable) sources.get(i);

      //get the path for the files referenced by name
      String fileroot = getPathForName(source);
      File classFile = new File(fileroot+".class");

      if (!classFile.exists())
        throw new CompilationException("Syntax error in source");

      CompiledObject object = null;

      //create the compiledUnit

      object = createCompiledObject(source.getName(), classFile);

      objects.add(object);
    }

    File[] files=null;

    if(this.sourceDirectory!=null)
      files = new File(this.sourceDirectory).listFiles();
    else
      files = new File(".").listFiles();

    //Compilers produce additional class files (named with '$') for a single
    //.java file; those belonging to one of the sources are loaded as well.

    out:for(int i=0;i<files.length;i++)
    {
      String name = files[i].getPath();
      if(name.endsWith(".class") && name.indexOf('$') > 0)
      {
        name=files[i].getName();
        // getName() returns just the final name component, so this search finds no separator and
        // start is always 0.
        int start=name.lastIndexOf(File.separator);
        if(start==-1)
          start=0;
        int index=name.indexOf('$');
        if(index>0)
        {
          // For example "Foo$1.class" gives className "Foo", which must equal a source's full
          // name; the object is then named "Foo$1".
          String className=name.substring(start,index);
          for(Iterator k=sources.iterator();k.hasNext();){

            Compilable source=(Compilable)k.next();
            if(source.getName().equals(className)){

              CompiledObject object = null;
              String objName = null;
              //if the file name matches class name
              //name the CompiledObject after the class file
              objName = name.substring( start, name.length() - ".class".length());
              object = createCompiledObject(objName, files[i]);
              objects.add(object);
              // Stops at the first matching source so each class file is added at most once.
              continue out;
            }
          }
        }
      }
    }  //for compile objects loop till end of the list

    return objects;
  }

  private CompiledObject createCompiledObject(String name, File classFile)
    throws IOException
  {
    CompiledObject object;
    // Lazy mode stores null data with the absolute path; otherwise the whole file is read into an
    // array sized from its length.
    if(LAZY_BINARIES){
      object = new CompiledObject(name, null, classFile.getAbsolutePath());
    }else{
      FileInputStream in = new FileInputStream(classFile);
			byte[] data = new byte[(int)classFile.length()];
			in.read(data);
			in.close();
      object = new CompiledObject(name, data);
    }
    return object;
  }
}
