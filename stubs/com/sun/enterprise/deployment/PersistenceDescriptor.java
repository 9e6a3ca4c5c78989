// Stand-in for the persistence descriptor of the Sun J2EE reference implementation: the EJB-QL
// queries of one CMP entity, translated to SQL on first use.
package com.sun.enterprise.deployment;

import com.sun.ejb.sqlgen.SQLGenerator;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class PersistenceDescriptor
{
    private final EjbCMPEntityDescriptor entity;
    private final Map queries = new HashMap();
    private final Map translated = new HashMap();

    PersistenceDescriptor(EjbCMPEntityDescriptor entity)
    {
        this.entity = entity;
    }

    void addQuery(String methodName, String[] parameterTypes, String ejbql)
    {
        queries.put(methodName + (parameterTypes == null ? "" : "(" + String.join(",", parameterTypes) + ")"), ejbql);
    }

    /**
     * The translated query for a finder or select method (home, local home or bean class alike),
     * matched by name and parameter types; null when the method has none. An invalid query throws
     * IllegalArgumentException naming the method.
     */
    public synchronized QueryDescriptor getQueryFor(Method method)
    {
        String key = getKey(method, false);
        String ejbql = (String)queries.get(key);

        if (ejbql == null)
            ejbql = (String)queries.get(key = getKey(method, true));
        if (ejbql == null)
            ejbql = (String)queries.get(key = method.getName());
        if (ejbql == null)
            return null;

        QueryDescriptor descriptor = (QueryDescriptor)translated.get(key);

        if (descriptor == null)
        {
            try
            {
                descriptor = new SQLGenerator(entity.getAbstractSchemaName(), entity.getTableName(), entity.getColumns()).generate(ejbql);
            }
            catch (IllegalArgumentException e)
            {
                throw new IllegalArgumentException("EJB-QL query of " + method.getName() + ": " + e.getMessage() + " in '" + ejbql + "'");
            }
            translated.put(key, descriptor);
        }

        return descriptor;
    }

    /**
     * The types as in ejb-jar.xml: by class name, arrays either as "java.lang.String[]" or as
     * their binary name.
     */
    private static String getKey(Method method, boolean binaryArrays)
    {
        Class[] types = method.getParameterTypes();
        String[] names = new String[types.length];

        for (int i = 0; i < types.length; i++)
            names[i] = types[i].isArray() && !binaryArrays ? types[i].getCanonicalName() : types[i].getName();

        return method.getName() + "(" + String.join(",", names) + ")";
    }
}
