/*
 * Resolves one parameter reference from a finder query: either a positional "$n" number or a
 * dotted field path, checked against the finder method being compiled and its bean. A numeric
 * argument is checked against the finder method's parameter count, and its zero-based index is
 * appended to the compilation's prepared argument list. A non-numeric argument is resolved one
 * segment at a time. The first segment is tried as a field of the bean, then as the name of
 * another bean in the same package. Later segments go through property sub-fields, and type-4
 * fields are replaced by their reference field. makeParametersForQLFinder sends each EJB QL
 * parameter index through the numeric path.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.FinderMethod;
import com.dorbevel.server.ejb.deployment.PrimaryKeyContext;
import com.sun.ejb.ejbql.QueryParam;
import com.sun.enterprise.deployment.QueryDescriptor;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class OrionQueryParameter
{
  public OrionQueryParameter(String argument,
                             CustomFinderMethodCompilation compilation)
    throws CompilationException
  {
    try
    {
      // parseInt throws NumberFormatException for any non-numeric text, which sends the argument
      // to the field-path resolution in the catch block.
      queryParameterID = Integer.parseInt(argument);

      // Query numbers are one-based: for a finder with two parameters, $1 and $2 pass, while $0
      // and $3 are rejected.
      if (queryParameterID < 1 || queryParameterID - 1 >= compilation.method.getParameterTypes().length)
        throw new CompilationException("Illegal $number in finder query: $" + queryParameterID);

      // Stores the zero-based index, so $2 records 1; entries appear in the order the constructor
      // is called.
      compilation.preparedArgs.add(new Integer(queryParameterID - 1));
    }
    catch (NumberFormatException e)
    {
      // The field-path branch starts with the compiled bean as context, which may be replaced by
      // another bean below.
      context = compilation.bean;

      int dotIndex = argument.indexOf('.');
      String subVar = argument;

      // Only the first segment is looked up first; for example, "address.city" gives subVar
      // "address".
      if (dotIndex >= 0)
        subVar = argument.substring(0, dotIndex);


      field = context.getContainerManagedField(subVar, context);

      if(field == null)
      {
      	// When the first segment is not a field, it is tried as the name of another bean in the
      	// same package.
      	BeanDescriptor bean = compilation.bean.getPackage().getBean(subVar);

        if(bean instanceof EntityBeanDescriptor)
        {
        	context = (EntityBeanDescriptor)bean;

          if(dotIndex < 0)
          {
          	// A bare bean name with no dot resolves to that bean's primary key, and the return
          	// skips the sub-field walk and the type-4 replacement.
          	field = context.getPrimaryKey();
            return;
          }

          // Moves to the second segment: "Order.customer.name" gives subVar "customer", and
          // dotIndex points at the dot before "name".
          dotIndex = argument.indexOf('.', subVar.length() + 1);
          subVar = argument.substring(subVar.length() + 1, dotIndex < 0 ? argument.length() : dotIndex);

          field = context.getContainerManagedField(subVar, context);
        }
      }

      if(field == null)
      {
        String fieldString = "";
        // Builds the error text from the context bean's field names, separated by commas; if the
        // set is null, only the base message is used.
        Set c = context.getContainerManagedFields();

        if(c != null)
        {
        	fieldString = ", valid fields are: ";

          Iterator iterator = c.iterator();

          while(iterator.hasNext())
          {
          	fieldString += ((ContainerManagedField)iterator.next()).getName();

            if(iterator.hasNext())
              fieldString += ", ";
          }
        }

       	throw new CompilationException("Field " + subVar + " used in finder query not found in bean" + fieldString);
      }

      // persistence type 4 refers to another bean; use its reference field instead
      if(field.getPersistenceType()  == 4)
        field = field.getEJBReferenceField();

      // Each remaining dot goes one level deeper; dotIndex is the position of the dot that ends
      // the previous segment.
      while(dotIndex >= 0)
      {
        // only property/field mapped fields (types 2 and 3) have sub fields
        if (field.getPersistenceType() == 2 ||
            field.getPersistenceType() == 3)
          ;
        else
          throw new CompilationException("Unable to process query: " +
                                         subVar +
                                         " was not a property/field mapped field (invalid '.' use)");

        int lastDotEnd = dotIndex + 1;
        dotIndex = argument.indexOf('.', lastDotEnd);
        subVar = argument.substring(lastDotEnd, dotIndex >=
                                                0 ? dotIndex : argument.length());

        if (field.getPropertyField(subVar) == null)
          throw new CompilationException("Unable to process query: field " +
                                         field.getName() +
                                         " does not have a subproperty/field named " +
                                         subVar);

        field = field.getPropertyField(subVar);

        if(field.getPersistenceType()  == 4)
          field = field.getEJBReferenceField();
      }
    }
  }

  public String name;
  public ContainerManagedField field;
  public PrimaryKeyContext context;
  /**
   * Set only for numeric arguments, where it holds the one-based number.
   */
  public int queryParameterID;

  /**
   * Each runtime query parameter index of an EJB QL finder is passed to the constructor as a
   * numeric string, so it is checked and recorded in preparedArgs; the objects created are
   * discarded. Returns without doing anything when there is no finder or no query descriptor.
   */
  public static void makeParametersForQLFinder(CustomFinderMethodCompilation compilation) throws CompilationException{
    FinderMethod finder = compilation.getFinder();
    if(finder == null){
      return;
    }; 
    QueryDescriptor qd = finder.getQueryDescriptor();
    if(qd == null){
      return;
    }; 
    List queryParams = qd.getEjbQlRuntimeInfo().getQueryParams();
    Iterator iter = queryParams.iterator();
    while(iter.hasNext()){
      QueryParam next = (QueryParam)iter.next();
      int idx = next.getParamIndex();
      new OrionQueryParameter(""+idx, compilation);
    }
  }
}
