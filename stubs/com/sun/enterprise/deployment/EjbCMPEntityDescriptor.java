// Stand-in for the CMP entity descriptor of the Sun J2EE reference implementation, reduced to what
// EJB-QL translation needs: the entity's abstract schema name, its table, the columns of its
// cmp-fields and its queries.
package com.sun.enterprise.deployment;

import java.util.Map;

public class EjbCMPEntityDescriptor
{
    private final String abstractSchemaName;
    private final String tableName;
    private final Map columns;
    private final PersistenceDescriptor persistenceDescriptor = new PersistenceDescriptor(this);

    /**
     * columns maps each cmp-field path as EJB-QL names it ("name", or "address.city" for a
     * property of a dependent value) to its column. The map is read when a query is first
     * translated, so it may be filled in later. A null schema name accepts any name in FROM.
     */
    public EjbCMPEntityDescriptor(String abstractSchemaName, String tableName, Map columns)
    {
        this.abstractSchemaName = abstractSchemaName;
        this.tableName = tableName;
        this.columns = columns;
    }

    /**
     * Adds the query of a finder or select method; parameterTypes as in ejb-jar.xml
     * (method-param), or null to match the method by name only.
     */
    public void addQuery(String methodName, String[] parameterTypes, String ejbql)
    {
        persistenceDescriptor.addQuery(methodName, parameterTypes, ejbql);
    }

    public PersistenceDescriptor getPersistenceDescriptor()
    {
        return persistenceDescriptor;
    }

    public String getAbstractSchemaName()
    {
        return abstractSchemaName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public Map getColumns()
    {
        return columns;
    }
}
