package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.Compilable;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ClassCompilation implements Compilable {
    private static int id = 0;

    // array of 'already handled' methods for descendended classes from ClassCompilation
    protected List handledMethods = new ArrayList();
    /**
     * Generated Java text. Subclasses append to it directly, and getSource rearranges it without
     * changing this buffer.
     */
    protected ByteString source = new ByteString(256);
    protected List methods = new ArrayList();
    protected String className;
    protected Class interfaceClass;

    /* Static initializer block */

    // this constant text is uses as a marker for generating a static init block
    public static final String staticInitBgnTag = "THIS_IS_STATIC_INIT_BGN_MARKER";
    public static final String staticInitEndTag = "THIS_IS_STATIC_INIT_END_MARKER";
    public static final String staticInitPlaceHolder = "THIS_IS_STATIC_INIT_PLACE_HOLDER";
    public static final String preStaticInitBgnTag = "THIS_IS_PRE_STATIC_INIT_BGN_MARKER";
    public static final String preStaticInitEndTag = "THIS_IS_PRE_STATIC_INIT_END_MARKER";
    public static final String preStaticInitPlaceHolder = "THIS_IS_PRE_STATIC_INIT_PLACE_HOLDER";

    // this method needs to be overridden by the subclasses where necessary

    public boolean areYouRemote() { return true; }

    /**
     * Create a new ClassCompilation
     */
    public ClassCompilation(String className, Class interfaceClass) {
        this(className, interfaceClass, true);
    }

    public ClassCompilation(String className, Class interfaceClass, boolean addCounter) {
        this.interfaceClass = interfaceClass;

        String interfaceName = interfaceClass.getName();
        int dotPos = interfaceName.lastIndexOf('.');
        if (dotPos >= 0)
            interfaceName = interfaceName.substring(dotPos + 1);

        // For example, interface com.x.FooHome, name Stateful and counter 3 give
        // FooHome_Stateful3. Without the counter the plain interface name is used, so two
        // compilations of one interface would share a name.
        if (addCounter)
            this.className = new StringBuffer().append(interfaceName).append('_').append(className).append(getNextID()).toString();
        else
            this.className = interfaceName;
    }

    // add proper imports for DMS instrumentation
    protected void addDmsImports()
    {
        // import the DMS APIs
        source.append("// DMS begins\n");
        source.append("import com.dorbevel.server.ApplicationServer;\n" +
                            "import oracle.dms.instrument.*;\n");
        source.append("// DMS ends\n");
    }

    public ByteString getSource() {
        ByteString src = source;
        // Static-init pieces are moved first, then the pre-static declarations. Each call works on
        // a copy, so getSource can be called repeatedly with the same result.
        src = replaceStrings(src, staticInitPlaceHolder, staticInitBgnTag, staticInitEndTag);
        src = replaceStrings(src, preStaticInitPlaceHolder, preStaticInitBgnTag, preStaticInitEndTag);
        return src;
    }

    public String getName() {
        return className;
    }

    public void resetSource() {

        // After a reset, compileMethods cannot be run on this instance again until handledMethods
        // is replaced.
        handledMethods = null;

        source.reset();
        if (methods == null || methods.size() <= 0) {
            return;
        }
        for (int i = 0; i < methods.size(); i++) {
            MethodCompilation meth = (MethodCompilation) methods.get(i);
            meth.reset();
        }

        methods = new ArrayList(0);
    }

    /*
     *  Methods for Class creation
     */

    abstract public void compile() throws CompilationException;

    protected void appendMethods() {
        for (int i = 0; i < methods.size(); i++)
            source.append(((MethodCompilation) methods.get(i)).getSource());
    }

    // compiles each non-static interface method once, skipping methods
    // with the same name and parameter types that were already handled
    protected void compileMethods() throws CompilationException {
        Method[] methodDefinitions = interfaceClass.getMethods();
        for (int i = 0; i < methodDefinitions.length; i++) {
            Method method = methodDefinitions[i];
            // Duplicates are matched on name and parameter types only, not return type. A method
            // reached through several interfaces is compiled once, and so is one already recorded
            // by a subclass in handledMethods.
            if (Modifier.isStatic(method.getModifiers()) || method.getName().equals("<clinit>"))
                continue;

            boolean handled = false;
            for (int y = 0; y < handledMethods.size(); y++) {
                Method handledMethod = (Method) handledMethods.get(y);
                if (handledMethod.getName().equals(method.getName()) &&
                    Arrays.asList(handledMethod.getParameterTypes()).equals(Arrays.asList(method.getParameterTypes()))) {
                        handled = true;
                        break;
                }
            }

            if (!handled) {
                handledMethods.add(method);
                MethodCompilation methodCompilation = compileMethod(methodDefinitions[i]);
                if (methodCompilation != null)
                    methods.add(methodCompilation);
            }
        }
    }

    abstract public MethodCompilation compileMethod(Method method) throws CompilationException;

    /*
     *  Other methods
     */

    public static int getNextID() {
        // Shared by all compilations and increases on every call. This is the suffix used for
        // unique class names.
        return id++;
    }

    // this method adds our static initializers
    public static void addStaticInit(ByteString src)
    {
        src.append("\n");
        addPreStaticInitPlaceHolder(src);
        src.append("\n");
        // static initializer block
        src.append("static {\n");
        // declare this in this namespace
        src.append("NounIntf beanTypeNoun;\n");
        // do the actual DMS initializations
        // check for DMS now.
        src.append("if (ApplicationServer.DMS_GATE) {\n");
        addStaticInitPlaceHolder(src);
        src.append("\n}\n}\n");
    }

    public static void addStaticInitBgnTag(ByteString src)
    {
        src.append(staticInitBgnTag + "\n");
    }

    public static void addStaticInitEndTag(ByteString src)
    {
        src.append(staticInitEndTag + "\n");
    }

    public static void addPreStaticInitPlaceHolder(ByteString src)
    {
        src.append(preStaticInitPlaceHolder);
    }

    public static void addPreStaticInitBgnTag(ByteString src)
    {
        src.append(preStaticInitBgnTag + "\n");
    }

    public static void addPreStaticInitEndTag(ByteString src)
    {
        src.append(preStaticInitEndTag + "\n");
    }

    public static void addStaticInitPlaceHolder(ByteString src)
    {
        src.append(staticInitPlaceHolder);
    }


    // Extract the init-block body out of the generated code (from the registered marker)
    // and move it to the appropriate position marked by the placeholder
    public static ByteString replaceStrings(ByteString src, String placeHolder,
                                                    String beginTag, String endTag)
    {
        StringBuffer newSrc = new StringBuffer(8000);

        // Extract the init method body out of the generated code (from the registered marker)
        // and move it to the appropriate position marked by the placeholder
        String oldSrc = src.toString();
        int idx2 = 0, idx1;

        StringBuffer extracted = new StringBuffer(2000);
        int len1 = beginTag.length();
        int len2 = endTag.length();

        // extract all pieces around the tag
        while ((idx1 = oldSrc.indexOf(beginTag, idx2)) != -1)
        {
            newSrc.append(oldSrc.substring(idx2, idx1));
            idx2 = idx1 + len1;

            if ((idx1 = oldSrc.indexOf(endTag, idx2)) == -1)
                // a begin tag without a matching end tag
                break;

            extracted.append(oldSrc.substring(idx2, idx1));
            idx2 = idx1 + len2;
        }

        newSrc.append(oldSrc.substring(idx2));
        oldSrc = newSrc.toString();

        // now look for our place holder and replace with actual code
        if ((idx1 = oldSrc.indexOf(placeHolder)) != -1)
        {
            // newSrc holds exactly the text of oldSrc at this point, so the index found in oldSrc
            // is valid in newSrc.
            newSrc.delete(idx1, idx1 + placeHolder.length());
            newSrc.insert(idx1, extracted.toString());
        }

        return new ByteString(newSrc.toString());
    }

    
    public static String convertRemoteException(String stmt)
    {
        return convertRemoteException(stmt, true);
    }
    /**
     * For example, stmt "a()" gives a block that runs a(); and rethrows any RemoteException as
     * EJBException with only its message. With doIt false, the statement is just wrapped in
     * braces.
     */
    public static String convertRemoteException(String stmt, boolean doIt)
    {
        return doIt ?
            ("\n{\ntry{\n" + stmt + ";\n}" +
            "catch(java.rmi.RemoteException exyz) {\n" +
            "throw new javax.ejb.EJBException(exyz.getMessage());\n" +
            "}\n}\n") :
            ("\n{" + stmt + ";\n}\n");
    }

    /*
     *  Abstract methods
     */

    public abstract void cleanSource();

}
