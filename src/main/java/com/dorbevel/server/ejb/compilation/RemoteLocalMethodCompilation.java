/*
 * Generates a wrapper method that forwards a call to the same method name prefixed with
 * "__REMOTE__". Home wrapper compilations (entity, stateful and stateless) call it on "home.", and
 * any other declaring class calls it on "entity.". The arguments are passed as argument0 to
 * argumentN. For a non-void method, the result is stored in a local variable and returned.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;

public class RemoteLocalMethodCompilation extends MethodCompilation 
{
  public RemoteLocalMethodCompilation(ClassCompilation declaringClass, Method method)
  {
    super(declaringClass, method);
  }

  public void compile() 
  {
    appendMethodWrapperStart(false);
    source.append("\n{\n");
    
    boolean isVoid = method.getReturnType() == void.class;
    boolean isEJBObjectReturn=false;
    boolean isEJBObjectListReturn=false;

    if(!isVoid)
    {
      if(declaringClass instanceof RemoteLocalEntityHomeWrapperCompilation)
      {
        String methodName = method.getName();
        
        isEJBObjectReturn = methodName.startsWith("find") && method.getReturnType() == ((RemoteLocalEntityHomeWrapperCompilation)declaringClass).bean.descriptor.getRemote();
        isEJBObjectListReturn = methodName.startsWith("create");
      }

      // Declares a local named "response" whose type is written in the source notation of the
      // return type.
      source.append(ClassUtils.getSourceNotation(method.getReturnType(), 0));
      source.append(" response = ");
    }

    if(!(declaringClass instanceof RemoteLocalEntityHomeWrapperCompilation
         || declaringClass instanceof RemoteLocalStatefulSessionHomeWrapperCompilation
         || declaringClass instanceof RemoteLocalStatelessSessionHomeWrapperCompilation))
      source.append("entity.");
    else
      source.append("home.");

    source.append(("__REMOTE__" + method.getName()));
    source.append("(");

    // A method with two parameters gets the call arguments "(argument0, argument1)".
    for(int i=0; i<method.getParameterTypes().length; i++)
    {
      if(i > 0)
        source.append(", ");

      source.append("argument" + i);
    }

    source.append(")");
    source.append(";\n");

    if(method.getReturnType() != void.class)
    {
      source.append("return response;\n");
    }

    source.append("}\n\n");
  }
}
