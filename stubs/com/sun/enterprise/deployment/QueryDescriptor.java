// Stand-in for the query descriptor of the Sun J2EE reference implementation: one EJB-QL query
// and its SQL translation (see com.sun.ejb.sqlgen.SQLGenerator).
package com.sun.enterprise.deployment;

import com.sun.ejb.ejbql.EjbQlRuntimeInfo;

import java.util.List;

public class QueryDescriptor
{
    private final String query;
    private final String sql;
    private final EjbQlRuntimeInfo runtimeInfo;

    public QueryDescriptor(String query, String sql, List queryParams)
    {
        this.query = query;
        this.sql = sql;
        this.runtimeInfo = new EjbQlRuntimeInfo(queryParams);
    }

    public String getQuery()
    {
        return query;
    }

    /**
     * The SQL on one line, with a ? per input parameter; a query selecting objects holds the
     * object token where the key columns go (see SQLGenerator.spliceSelectList).
     */
    public String getSQLAsPrintableString()
    {
        return sql;
    }

    public EjbQlRuntimeInfo getEjbQlRuntimeInfo()
    {
        return runtimeInfo;
    }

    public String toString()
    {
        return query;
    }
}
