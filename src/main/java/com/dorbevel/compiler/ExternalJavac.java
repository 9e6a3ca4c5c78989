package com.dorbevel.compiler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Compiles Java sources by running an external compiler (javac, ojc or jikes)
 * as a separate process.
 */
public final class ExternalJavac extends FileLinkedCompiler
{
    static final int OUTPUT_BUFFER_SIZE = 1024;
    static final int BUFFER_SIZE = 512;
    private static final String javaHome = System.getProperty("java.home");
    private static final String osName = System.getProperty("os.name").toLowerCase(java.util.Locale.US);
    private static final String pathSep = System.getProperty("path.separator");
    private static final boolean isDos = pathSep.equals(";") && (osName.indexOf("netware") <= -1);

    private boolean useJavac = true;
    private String javaCompilerPath = null;

    public ExternalJavac(){
      super();
      init();
    }

    /** {@inheritDoc} */
    protected void init(){
      super.init();

      // _compiler is assigned only in the javac branch. Otherwise it keeps the value set before
      // this point.
      if(CompilerFactory.instance().isJavac()){
        useJavac = true;
        _compiler = "javac";
        javaCompilerPath = getSystemJavac();
      }else{
        useJavac = false;
        javaCompilerPath = getOtherJavac(CompilerFactory.instance().getDir(), CompilerFactory.instance().getCommand());
      }

			if(DEBUG){
				dump();
			}
    }

  /** {@inheritDoc} */
  protected void dump(){
    System.out.println("javaHome          " + javaHome);
    System.out.println("osName            " + osName);
    System.out.println("pathSep           " + pathSep);
    System.out.println("useJavac          " + useJavac);
    System.out.println("javaCompilerPath  " + javaCompilerPath);
  }

  /** {@inheritDoc} */
  public boolean invokeCompiler(String[] args, String firstFileName) throws CompilationException
	{
		String[] computedArgs = computeArgs(args, firstFileName);
		try{
			return compile(computedArgs);
		}finally{
			if(computedArgs != args)
				new File(computedArgs[0].substring(1)).delete();
		}
	}

    /**
     *	Normalize a path String.
     *	@return a normalized File object
     */
    public static File normalize(String path)
    {
      String orig = path;
      // Both slash styles map to the platform separator, so "a/b\\c" becomes "a/b/c" on Unix.
      path = orig.replace('/', File.separatorChar)
        .replace('\\', File.separatorChar);
      return new File(path);
    }

    /**
     * Gets the extension classpath
     * @return the extension classpath
     */
    public static String getExtClasspath(){
      String extDir = CompilerFactory.instance().getExt();
      StringBuffer extClassPath = new StringBuffer();

      if (extDir != null){
        extDir = stripPath(extDir);
      }else{
        extDir = stripPath(javaHome+File.separator+"lib"+File.separator+"ext");
      }

      File dir = normalize(extDir);
      // If the directory is missing, the java.ext.dirs text is used instead, or null is returned.
      // The listing below still uses the missing directory, so only that text is returned.
      if (!dir.isDirectory()){
        String extProp = System.getProperty("java.ext.dirs");
        if(extProp == null)
          return null;
        else
          extDir = extProp;
      }
      extClassPath.append(extDir);

      String[] dirs = dir.list();
      File file = null;
      String jar = null;
      // dir.list() is null when the configured directory does not exist
      if(dirs != null){
        for(int i=0;i<dirs.length;i++){
            file = new File(dir, dirs[i]);
            jar = file.getAbsolutePath();
            extClassPath.append( File.pathSeparatorChar + jar);
        }
      }
      return extClassPath.toString();
    }

    /**
     * Gets the bootclasspath
     * @return the bootclasspath
     */
    public static String getBootClassPath()
    {
      String jdkHome = ExternalJavac.stripPath(ExternalJavac.javaHome);
      StringBuffer bootClassPath = new StringBuffer();

      // Candidates are listed whether or not they exist. JDK 9 and later have no rt.jar.
      bootClassPath.append(jdkHome + File.separator + ".."+File.separator+"Classes"+File.separator+"classes.jar");
      bootClassPath.append(File.pathSeparatorChar);
      bootClassPath.append(jdkHome + File.separator + ".."+File.separator+"Classes"+File.separator+"ui.jar");
      bootClassPath.append(File.pathSeparatorChar);
      bootClassPath.append(jdkHome + File.separator + "lib"+File.separator+"rt.jar");

      String path = bootClassPath.toString();
      //make sure our path is all using the right system chars.
      path = path.replace('/', File.separatorChar)
      .replace('\\', File.separatorChar);

      return path.toString();
    }

    private Class getJavacCompiler() throws InstantiationException
    {
      Class javac = null;
      String path = null;

      if(DEBUG)
        System.out.println("Getting " + this._compiler + " ...");

      if(_compiler.equalsIgnoreCase("Javac")){
        path = getSystemJavac();
      }
      if(_compiler.equalsIgnoreCase("Ojc")){
        path = getOtherJavac(_compilerDir, "ojc");
      }
      if(_compiler.equalsIgnoreCase("Jikes")){
        path = getOtherJavac(_compilerDir, "jikes");
      }

      // path stays null only when _compiler names none of the three compilers, because both lookup
      // methods always return a name.
      if(path == null){
        throw new InstantiationException("External Javac (javac, ojc or jikes compiler) not found, please specify the location in server.xml");
      }

      if(DEBUG)
        System.out.println("Got " + this._compiler + " ." + path);

      return javac;
    }

    private static String addExtension(String command)
    {
      // The suffix is added at most once, so calling this twice is harmless. The match is
      // case-sensitive: "JAVAC.EXE" still gains ".exe".
      if(isDos){
          if(command.endsWith(".exe"))
              return command;
          else
              return command + ".exe";
      }else{
          return command;
      }
    }

    private static File findInDir(String dirName, String commandName)
    {
        File executable = null;
        // This returns null unless both names are non-null, the directory exists and the file
        // exists.
        if(dirName != null && commandName != null){
            File dir = normalize(dirName);
            if(dir.isDirectory()){
                executable = new File(dir, addExtension(commandName));
                if(!executable.exists()){
                    executable = null;
                }
            }
        }

        return executable;
    }

    public static String getJdkExecutable(String command)
    {
      // On NetWare the bare command is returned with no directory search.
      if(osName.indexOf("netware") > -1){
        return command;
      }
        File jExecutable = null;
        String jdkHome = null;

        // A configured compiler directory takes precedence over java.home.
        if(_compilerDir != null){
            jdkHome = stripPath(_compilerDir);
        }else
        {
            //attempt to locate the SDK
            jdkHome = stripPath(javaHome);
        }
        // Any name ending in "jre" is trimmed. "/opt/jdk/jre" gives "/opt/jdk/", which the next
        // stripPath turns into "/opt/jdk".
        if(jdkHome.endsWith("jre"))
        {     //jdkloc = jdk/jre
              jdkHome = jdkHome.substring(0, jdkHome.length() - 3);
        }
        jdkHome = stripPath(jdkHome);

        //AIX keeps the executables in the sh directory
        if(osName.equals("aix")){
            // The search order is sh (AIX only), then bin, then the home directory itself, and
            // finally the bare name resolved through PATH.
            jExecutable = findInDir(jdkHome + File.separator + "sh", command);
        }

        if(jExecutable == null){
            jExecutable = findInDir(jdkHome + File.separator + "bin", command);
        }
        if(jExecutable == null)
        {
            //check the same dir.
            jExecutable = findInDir(jdkHome, command);
        }

        //we found the executable.
        if(jExecutable != null){
            return jExecutable.getAbsolutePath();
        }else{
            //rely on the PATH
            return addExtension(command);
        }

    }
    //removes the last slash from the path;
    private static String stripPath(String path){
      if(path == null)
          return path;

      String retPath = null;
      char lastchar = path.charAt(path.length()-1);
      // Only one trailing slash is removed, and a lone "/" is kept. "a//" becomes "a/".
      if(((lastchar == '\\') || (lastchar == '/')) && path.length() > 1){
                      retPath = path.substring(0,path.length()-1);
      }else{
                      retPath = path;
      }
      return retPath;
    }

    protected static String getSystemJavac(){
        return getJdkExecutable(addExtension("javac"));
    }

    protected static String getOtherJavac(String home,String command){
        File jExecutable = null;

        jExecutable = findInDir(home, addExtension(command));

        if(jExecutable != null){
            return jExecutable.getAbsolutePath();
        }else{
            //rely on the PATH
            return addExtension(command);
        }
    }

    private String[] computeArgs(String[] args, String firstFileName) throws CompilationException{
      String[] commandArray = null;
      File tmpFile = null;

			String argsCmd = java.util.Arrays.asList(args).toString();

			//a long command line is passed to the compiler through an @file instead
			  if ( argsCmd.length() > 4096 - (javaCompilerPath.length() + 2)  ){
				  int firstFileNameIdx = 0;
				  PrintWriter out = null;
          // Each long command line gets its own file, created in the working directory and
          // deleted once the compiler has run.
          String location = new String(".");
				  try{
              tmpFile = File.createTempFile("javac", ".params", new File(location));
              out = new PrintWriter(new FileWriter(tmpFile));
					  // One argument per line; null entries are left out of the file.
					  for(int i=firstFileNameIdx; i < args.length; i++){
						  if(args[i] != null ){
							  String arg = args[i];
							  if(arg.indexOf(' ') > -1){
								  arg = "\"" + arg.replace(File.separatorChar, '/') + "\"";
							  }
							  out.println(arg);
						  }
					  }
					  out.flush();
					  // Because the index is 0, the command becomes just "@" plus the file path,
					  // and every argument, options included, is read from the file. For example,
					  // {"-classpath", "x", "A.java"} becomes a single "@" argument naming the file.
					  commandArray = new String[firstFileNameIdx + 1];
					  System.arraycopy(args, 0, commandArray, 0, firstFileNameIdx);
					  commandArray[firstFileNameIdx] = "@" + tmpFile;
				  }catch(IOException e){
            throw new CompilationException("Error creating temporary file" + e + " @ " + location);
				  }finally{ //close
					  // A failure on close is dropped so it cannot replace the IOException being
					  // reported.
					  if(out != null){
						  try{out.close();}catch(Throwable t){}
					  }
				  }
			  }else{
				  commandArray = args;
			  }
			  return commandArray;
    }

  protected void compile(String[] args,  String firstFileName) throws InstantiationException, CompilationException
  {
    try{

      if(DEBUG)
        System.out.println("Start Compilation using " + _compiler);

      // A compiler name other than Javac, Ojc or Jikes compiles nothing.
      if(_compiler.equalsIgnoreCase("Javac"))
      {
        if(DEBUG)
          System.out.println("Using External Javac Compiler...");

        if(!invokeCompiler(args,firstFileName))
          throw new CompilationException("Compilation failed using " + _compiler);
      }

      //if using the OJC compiler
      else if(_compiler.equalsIgnoreCase("Ojc"))
      {
        if(DEBUG)
          System.out.println("Using External OJC Compiler...");

        if(!invokeCompiler(args,firstFileName))
          throw new CompilationException("Compilation failed using " + _compiler);
      }

      //if using the JIKES compiler
      else if(_compiler.equalsIgnoreCase("Jikes"))
      {

        if(DEBUG)
          System.out.println("Using External Jikes Compiler...");

        if(!invokeCompiler(args,firstFileName))
          throw new CompilationException("Compilation failed using " + _compiler);
      }

    } catch (NoClassDefFoundError e) {
      throw new CompilationException("Javac not found (" + e.getMessage() + ")");
    }
  }

  /** {@inheritDoc} */
  protected String[] getCompilerArgs( String sourceDirectory, String targetDirectory, String encoding, String classpath)
  {
    // The size must match the slots written below exactly. The base 2 is for -classpath, each
    // non-null directory adds 2, the encoding adds 2, and -g/-O adds 1. Jikes adds 4 for
    // -bootclasspath and -extdirs and takes the encoding's 2 back, since Jikes never gets
    // -encoding. For javac with everything set: 2+2+2+2+1 = 9.
    int pos=0;
    int size=2; //minimum size
    if (sourceDirectory!=null) size+=2;
    if (targetDirectory!=null) size+=2;

    //Place the encoding here for al compilers, except of Jikes.
    if (encoding!=null) size+=2;
    size++;

    //Set some sane defaults when using the Jikes compiler
    if(_compiler.equalsIgnoreCase("Jikes")){
      size+=4;

      if(encoding!=null){
        size-=2;
      }
    }
    String[] compilerArgs=new String[size];

    compilerArgs[pos++]="-classpath";
    // '.' is always appended, so the working directory is on the classpath.
    compilerArgs[pos++]=classpath+File.pathSeparatorChar+'.';

    //Place the encoding here for al compilers, except of Jikes.
    if (encoding!=null && !_compiler.equalsIgnoreCase("Jikes")){
      compilerArgs[pos++]="-encoding";
      compilerArgs[pos++]=encoding;
    }

    //Set some sane defaults when using the Jikes compiler
    if(_compiler.equalsIgnoreCase("Jikes")){
      compilerArgs[pos++]="-bootclasspath";
      compilerArgs[pos++]=getBootClassPath();
      compilerArgs[pos++]="-extdirs";
      compilerArgs[pos++]=getExtClasspath();
    }

    if (sourceDirectory!=null){
      compilerArgs[pos++]="-sourcepath";
      compilerArgs[pos++]=sourceDirectory;
    }
    if (targetDirectory!=null){
      compilerArgs[pos++]="-d";
      compilerArgs[pos++]=targetDirectory;
    }
    // A debug wrapper build gets debug information; otherwise optimization is requested.
    if (com.dorbevel.server.ApplicationServer.WRAPPER_DEBUG) {
      compilerArgs[pos++]="-g";
    } else {
      compilerArgs[pos++]=useJavac ? "-g:none" : "-O"; // javac 9+ has no -O
    }

    return compilerArgs;
  }

    //===============================================
    //Executable Compiler invocation
    //==============================================

	/**
	 *	Invoke the compiler as an external process.
	 */
    public boolean compile(String[] args)
    {
        int exitValue = -1;

        // The layout is the compiler path, then one fixed flag, then the caller's arguments.
        String[] compilerCmd = new String[2+args.length];
        compilerCmd[0] = javaCompilerPath;
        //javac gets a larger maximum heap, other compilers run without warnings
        if(useJavac){
            // "-J" hands the option to the JVM that runs javac, giving it a 1024 MB maximum heap.
            compilerCmd[1] = "-J-Xmx1024m";
        }else{
            compilerCmd[1] = "-nowarn";
        }

        System.arraycopy(args, 0, compilerCmd, 2, args.length);

        if (DEBUG) System.out.println("Args: " + java.util.Arrays.asList(compilerCmd));

        //pre-condition check for null elements
        for(int i = 0; i <compilerCmd.length; i++){
            if(compilerCmd[i] == null){
				if (DEBUG) System.out.println("Index " + i + " is null !!!");
                compilerCmd[i] = "";
            }
        }

        boolean isOkay;
				ByteArrayOutputStream tmpErr = new ByteArrayOutputStream(OUTPUT_BUFFER_SIZE);
        try
        {
            Process process = Runtime.getRuntime().exec(compilerCmd);
            
            BufferedInputStream compilerErr = new BufferedInputStream(process.getErrorStream());
            StreamPumper errPumper = new StreamPumper(compilerErr, tmpErr);
            errPumper.start();
            BufferedInputStream compilerOut = new BufferedInputStream(process.getInputStream());
            StreamPumper outPumper = new StreamPumper(compilerOut, System.out);
            outPumper.start();
            //wait for the process to end
            
            process.waitFor();
            
            exitValue = process.exitValue();

            //joins compiler threads
            errPumper.join();
            outPumper.join();
            
            compilerErr.close();
            compilerOut.close();
            process.destroy();
            //Just dump our output to System.out
            tmpErr.close();
            // Closing a ByteArrayOutputStream has no effect, so its content can still be written
            // after close().
            tmpErr.writeTo(System.out);
            isOkay = (exitValue == 0);
        }
        catch(IOException ioe){
			System.out.println("Error running " + javaCompilerPath + ": " + ioe);
			isOkay = false;
			 }
        catch(InterruptedException ie){
            Thread.currentThread().interrupt();
            System.out.println("Compilation interrupted: " + ie);
            isOkay = false;
				}
		//This is to cover the case that when the compilation is not fulfilled but it is register as successfull.
		//Not for javac, which runs without -nowarn and also writes its warnings and notes there.
		if(!useJavac && tmpErr.size() > 0){//there is an error in the compilation
			isOkay = false;
		}

        return isOkay;
    }

    //  pumps from the InputStream to the OutputStream, be sure
    //  that the Writer is faster that the Reader (buffered).
    //
    static class StreamPumper extends Thread {

        /**
         * endOfStream is set only when a read returns -1, which is what ends run().
         */
        private BufferedInputStream stream;
        private boolean endOfStream = false;
        private int SLEEP_TIME = 100;
        private OutputStream out;

        public StreamPumper(BufferedInputStream is, OutputStream out){
            this.stream = is;
            this.out = out;
        }

        public void pumpStream() throws IOException {
            byte[] buf = new byte[BUFFER_SIZE];

             if (!endOfStream) {
                int bytesRead = stream.read(buf, 0, BUFFER_SIZE);
                if (bytesRead > 0) {
                    out.write(buf, 0,  bytesRead);
                }else if (bytesRead == -1) {
                    endOfStream = true;
                }
            }
        }

        public void run(){
            try{
                while (!endOfStream) {
                    pumpStream();
                    // Reads take at most 512 bytes and each one is followed by a 100 ms pause, so
                    // the pump copies at most about 5 KB per second.
                    Thread.sleep(SLEEP_TIME);
                }
            }catch (InterruptedException ie) {  }
            catch (IOException ioe) {  }
        }
    }


    public boolean needsSecurityManager()
    {
        return false;
    }

    public boolean usesClassLoader()
    {
        return false;
    }
}
