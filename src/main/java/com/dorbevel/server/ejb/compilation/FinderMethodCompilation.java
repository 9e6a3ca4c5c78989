/*
 * Generates the Java source for one finder method of an entity home wrapper. The constructor
 * classifies the interface return type as a Collection, an Enumeration or a single object, decides
 * whether the bean's result must be converted into the primary key class, and rejects methods that
 * do not declare FinderException. addEJBInvocation emits the key declaration, the context lookup
 * and bean call for non-container-managed beans, and any conversion. It then wraps
 * appendResponseProcessing in a check that no exception was captured. The post-invocation and
 * exception-handling hooks emit the matching release of the finder context.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;

public class FinderMethodCompilation extends BeanMethodCompilation {
    protected EntityHomeCompilation compilation;
    /**
     * True when the bean's return type matches neither the interface return type nor the primary
     * key class, so the generated call stores into tempKey and converts it into key afterwards.
     */
    protected boolean needsConvertor;
    /**
     * True for exactly Collection or Enumeration; the generated code then loops over the bean's
     * response and builds a collection of wrappers instead of returning a single one.
     */
    protected boolean multiResponse;
    protected boolean collectionResponse;
    protected boolean enumerationResponse;
    /**
     * For container-managed beans no bean finder is invoked; the key is built directly from the
     * first argument.
     */
    protected boolean containerManaged;

    public FinderMethodCompilation(EntityHomeCompilation compilation, Method method, String finderMethodName, boolean local) throws CompilationException {
        super(compilation, compilation.beanCompilation.descriptor, method, true, true, finderMethodName, local);
        this.compilation = compilation;

        setSynchronized(false);

        containerManaged = compilation.descriptor.isContainerManaged();

        // The checks compare classes with ==, so only the exact types count; a return type such as
        // java.util.List is neither a collection nor an enumeration response here.
        collectionResponse = this.method.getReturnType() == java.util.Collection.class;
        enumerationResponse = this.method.getReturnType() == java.util.Enumeration.class;
        multiResponse = (this.method.getReturnType() == java.util.Collection.class ||
                this.method.getReturnType() == java.util.Enumeration.class);

        // Example: a bean-managed single-object finder whose bean method returns int while the
        // primary key class is Integer. int differs from both the interface return type and
        // Integer, so needsConvertor is true and an int tempKey is declared and converted.
        // checkReturnType still accepts this because it ignores the primitive/wrapper difference.
        if (!containerManaged && !multiResponse && method.getReturnType() != beanMethod.getReturnType() && beanMethod.getReturnType() != compilation.descriptor.getPrimaryKeyClass())
            needsConvertor = true;

        synced = false;

        // Checked while the generator runs, so a finder without FinderException in its throws
        // clause fails compilation rather than producing a wrapper.
        if (!checkIfThrows(javax.ejb.FinderException.class))
            throw new CompilationException("Finder method " + method + " does not throw javax.ejb.FinderException");
    }


    /**
     * Returns a source expression, not a value. Exclusive write access gives the literal "true".
     * Otherwise it is "transaction != null" when the method can run in a transaction, else
     * "false".
     */
    public String getInTransactionOrExlusiveBoolean() {
        return compilation.beanCompilation.descriptor.hasExclusiveWriteAccess() ? "true" : canBeTransaction() ? "transaction != null" : "false";
    }

    public void addEJBInvocation() throws CompilationException {
        setInvocationTarget("((" + compilation.descriptor.getEJBClassName() + ")finderContext.object)");

        if (containerManaged) {
            // Requires the finder to have at least one parameter, because argument0 is the name
            // appendMethodWrapperStart gives the first parameter.
            source.append(compilation.descriptor.getPrimaryKeyClassName() + " key = " + ClassUtils.getConvertSource("argument0", method.getParameterTypes()[0], compilation.descriptor.getPrimaryKeyClass()) + ";\n");
        }
        else {
            // Bean-managed: key is filled later, either directly by the bean call or by converting
            // tempKey.
            source.append(compilation.descriptor.getPrimaryKeyClassName() + " key = null;\n");
        }

        if (!containerManaged) {
            // The context is acquired per thread, and from the local pool for local finders.
            // appendPostEJBInvocation or appendApplicationExceptionHandling emits the matching
            // release.
            source.append("DorbevelEntityContext finderContext = this.get" + (local ? "Local" : "") + "ContextInstance(thread);\n");
        }

        if (needsConvertor)
            source.append(ClassUtils.getSourceNotation(beanMethod.getReturnType(), 0) + " tempKey = " + ClassUtils.getDefaultValue(beanMethod.getReturnType()) + ";\n");

        if (!containerManaged) {
            // Chooses where the bean's result is stored: response for multi-object finders,
            // tempKey when a conversion follows, otherwise key itself.
            super.addEJBInvocation((multiResponse) ? "response" : needsConvertor ? "tempKey" : "key", false);
        }

        if (needsConvertor)
            source.append("key = " + ClassUtils.getConvertSource("tempKey", beanMethod.getReturnType(), compilation.beanCompilation.descriptor.getPrimaryKeyClass()) + ";\n");

        // Response processing is emitted inside this block, so wrappers are looked up only when
        // the bean call captured no exception.
        source.append("if(methodException == null)\n{\n");

        appendResponseProcessing();

        source.append("}\n");
    }

    protected void appendResponseProcessing() throws CompilationException {
        boolean needsReattach = compilation.descriptor.getLockingMode() == 4;

        int timeout = compilation.descriptor.getCallTimeout();

        if (multiResponse)
            source.append("java.util.Collection collection = new java.util.ArrayList();\n");

        if (collectionResponse) {
            // Opens a loop over the returned keys, casting each to the primary key class. The
            // closing brace is emitted further down once the per-key lookup has been appended.
            source.append("Iterator iterator = response.iterator();\n\nwhile(iterator.hasNext())\n{\nkey = (" + compilation.beanCompilation.getEntityBeanDescriptor().getPrimaryKeyClassName() + ")iterator.next();\n");
        }
        else if (enumerationResponse) {
            source.append("while(response.hasMoreElements()) {\nkey = (" + compilation.beanCompilation.getEntityBeanDescriptor().getPrimaryKeyClassName() + ")response.nextElement();\n");
        }

        String myTx = canBeTransaction() ? "transaction" : "null";

        // For container-managed findByPrimaryKey the generated code first verifies the key exists
        // and throws ObjectNotFoundException otherwise. Local variants turn a RemoteException from
        // that check into a FinderException.
        if (method.getName().equals("findByPrimaryKey") &&
          compilation.beanCompilation.descriptor.isContainerManaged()) {

            if (local) {
                source.append("try{\n");
            }
            source.append("boolean isValidPK = ifEntityExist(key);\n");
            source.append("if (!isValidPK) \n");
            source.append("throw new javax.ejb.ObjectNotFoundException(\"No such entity: \" + key);\n");
            if (local) {
                source.append("} catch (RemoteException ee) {\n");
                source.append("throw new FinderException(ee.getMessage());\n");
                source.append("}\n");
            }
        }

        if (getResponseTypeName().equals("java.util.Collection") || getResponseTypeName().equals("java.util.Enumeration"))
            source.append("collection.add(getWrapperByPK(" + myTx + ", key));\n");
        else {
            // The try is opened under the same condition the two catch branches below close it, so
            // each opened try gets exactly one catch. Any exception from the lookup becomes a
            // FinderException carrying only its message.
            if (method.getName().equals("findByPrimaryKey") || local) {
                source.append("try{\n");
            }

            source.append("response = (" + compilation.beanCompilation.getName() + ")getWrapperByPK(" + myTx + ", key);\n");

            if (method.getName().equals("findByPrimaryKey")) {
                source.append("} catch (Exception e) {\n");
                source.append("  throw new FinderException(e.getMessage());\n");
                source.append("}\n");
            }
            else if (local) {
                source.append("} catch (Exception e) {\n");
                source.append("  throw new FinderException(e.getMessage());\n");
                source.append("}\n");
            }
        }

        if (multiResponse)
            source.append("}\n");

        if (multiResponse) {
            // A Collection finder returns the built list directly. An Enumeration finder wraps it
            // in a CollectionEnumeration.
            if (collectionResponse)
                source.append("response = collection;\n");
            else if (enumerationResponse)
                source.append("if(methodException == null) response = new com.dorbevel.util.CollectionEnumeration(collection);\n");
            else
                throw new CompilationException("Unknown return-type for custom finder method: " + getResponseTypeName());
        }
    }

    /**
     * Validates the signature pair. An exposed-interface return needs the bean to return the
     * primary key class, ignoring primitive wrapping, unless the bean is container-managed; any
     * other return must be Collection or Enumeration. For bean-managed beans, the bean must return
     * the interface type or the key class. Example: the interface returns Collection and the bean
     * returns java.util.Set; Set is neither, so compilation fails.
     */
    protected void checkReturnType(Class returnType, Class beanReturnType) throws CompilationException {
        EntityBeanDescriptor descriptor = ((EntityHomeCompilation)declaringClass).descriptor;

        if (returnType == descriptor.getExposed(local)) {
            if (!(containerManaged || ClassUtils.equalsIgnorePrimitive(beanReturnType, descriptor.getPrimaryKeyClass())))
                throw new CompilationException(beanMethod + " must return either a Collection, Enumeration or a " + descriptor.getPrimaryKeyClassName() + ", not a " + (beanReturnType == null ? beanMethod.getReturnType().getName() : beanReturnType.getName()));
        }
        else if (returnType != java.util.Collection.class &&
                returnType != java.util.Enumeration.class)
            throw new CompilationException(method + " must return either a Collection, Enumeration or " +
                    descriptor.getRemoteName() + ", not a " + returnType.getName());

        if (!containerManaged && returnType != beanReturnType && !ClassUtils.equalsIgnorePrimitive(beanReturnType, descriptor.getPrimaryKeyClass()))
            throw new CompilationException("Method " + beanMethod.getReturnType().getName() + " " + beanMethod.getDeclaringClass().getName() + "." + beanMethod.getName() + "(...) does not return " + ClassUtils.getSourceNotation(method.getReturnType(), 0) + " as specified by the remote interface " + method.getDeclaringClass().getName());
    }

    public String getWrapperReturnName() {
        // Local finders, or beans whose compilation is not local, hand back the wrapper itself. A
        // remote finder on a local bean returns the wrapper's remote object cast to the remote
        // interface.
        if (local || !compilation.beanCompilation.local)
            return "wrapper";
        else
            return "(" + compilation.descriptor.getRemoteName() + ")wrapper.__getRemoteObject()";
    }

    protected void appendPostEJBInvocation() {
        // A multi-object finder must not return null, since the response loop would dereference
        // it.
        if (multiResponse)
            source.append("if(response == null)\n\tthrow new NullPointerException(\"finder returned null\");\n");

        source.append("this.releaseContextInstance(finderContext);\n");
    }

    public void appendApplicationExceptionHandling() {
        // Only bean-managed finders acquired a context, so nothing is emitted for
        // container-managed ones.
        if (!containerManaged)
            source.append("this.releaseContextInstance(finderContext);\nfinderContext = null;\n");
    }
}
