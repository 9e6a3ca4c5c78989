// Stand-in for the EJB-QL query parameter of the Sun J2EE reference implementation: one ?n input
// parameter, in the order it appears in the generated SQL.
package com.sun.ejb.ejbql;

public class QueryParam
{
    private final int paramIndex;

    public QueryParam(int paramIndex)
    {
        this.paramIndex = paramIndex;
    }

    /**
     * The 1-based number of the finder argument.
     */
    public int getParamIndex()
    {
        return paramIndex;
    }
}
