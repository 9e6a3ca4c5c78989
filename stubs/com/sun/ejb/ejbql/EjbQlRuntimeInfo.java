// Stand-in for the run-time information the Sun J2EE reference implementation keeps for a
// translated EJB-QL query: the input parameters in SQL order.
package com.sun.ejb.ejbql;

import java.util.List;

public class EjbQlRuntimeInfo
{
    private final List queryParams;

    public EjbQlRuntimeInfo(List queryParams)
    {
        this.queryParams = queryParams;
    }

    /**
     * QueryParam objects, one per ? in the SQL.
     */
    public List getQueryParams()
    {
        return queryParams;
    }
}
