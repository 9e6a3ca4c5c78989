package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;
import com.sun.enterprise.deployment.EjbCMPEntityDescriptor;
import com.sun.enterprise.deployment.QueryDescriptor;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents an individual finder method in a CMP entity bean
 */
public class FinderMethod
{
    /**
     * The mapping of the finder method to an EJB method
     */
    protected MethodDescriptor method;

    /**
     * The where clause (query)
     */
    protected String orionQuery = "";

    /**
     * The whereclause allows for partial definitions
     */
    protected boolean partial = true;

    /**
     * SQL generated in the compile stage (if any)
     */
    protected String sqlData;

    /**
     * The EJBQuery this finder method corresponds to
     */
    protected EJBQuery ejbQuery;


    /**
     * The number of seconds this query's cached data should be used
     */
    protected int cacheTimeout = 0;

    /**
     * Whether this finder method is in use on a home.
     */
    protected boolean used;

    /**
     * Constructs a FinderMethod
     *
     * @param node the XML with the finder method definition
     */
    public FinderMethod(Node node)
        throws InstantiationException
    {
        // The query attribute is read first. A child query element, if present, overrides it.
        NodeList nodes = node.getChildNodes();

        orionQuery = XMLUtils.getNodeAttribute(node, "query");
        // partial stays true unless the attribute equals "false" ignoring case. A missing
        // attribute also gives true.
        partial = !("false").equalsIgnoreCase(XMLUtils.getNodeAttribute(node, "partial"));

        String cacheTimeoutString = XMLUtils.getNodeAttribute(node, "cache-timeout");
        // Without a cache-timeout attribute the timeout stays 0, meaning no caching.
        if(cacheTimeoutString != null)
            cacheTimeout = XMLUtils.parseInt("cache-timeout", cacheTimeoutString);

        for( int j = 0; j < nodes.getLength(); j++ )
        {
            Node child = nodes.item(j);
            String nodeName = child.getNodeName();
            // Comment and ID nodes are skipped, and unknown child elements are ignored.
            if(!XMLUtils.isCommentOrID(nodeName))
            {
                if(nodeName.equals("query"))
                    orionQuery = XMLUtils.getStringValue(child);
                else if(nodeName.equals("method"))
                    method = new MethodDescriptor(child);
            }
        }

        // A method child is mandatory, and the error points to section 22.5.
        if( method == null )
            throw new InvalidEJBAssemblyException("finder-method " +
                "tag with missing method subtag", "22.5");
    }

    /**
     * Convenience constructor that sets the Method 'method'
     */
    public FinderMethod(String bean, Method method, String query, boolean partial)
    {
        this.method = new MethodDescriptor(bean, method, 0);
        orionQuery = query;
        this.partial = partial;
    }

    /**
     * Convenience constructor that sets the Method 'method' and its query descriptor
     */
    private FinderMethod(String bean, Method method, QueryDescriptor qd)
    {
        // The query is passed as null, so writeOrionXML writes no query attribute for such a
        // finder.
        this(bean, method, null, true);
        setQueryDescriptor(qd);
    }


    /**
     * Returns the method descriptor for the finder method
     */
    public MethodDescriptor getMethod()
    {
        return this.method;
    }


    /**
     * Writes the orion-ejb-jar XML equivalent of this FinderMethod
     */
    public void writeOrionXML(PrintWriter out, String prefix)
        throws IOException
    {
        out.print(prefix + "<finder-method");
        // Attributes are written only when they differ from what the constructor assumes when they
        // are absent: partial only when false, cache-timeout only when positive.
        if(orionQuery != null)
            out.print(" query=\"" + XMLUtils.encode(orionQuery) + "\"");
        if(partial == false)
            out.print(" partial=\"false\"");
        if(cacheTimeout > 0)
            out.print(" cache-timeout=\"" + cacheTimeout + "\"");
        out.println(">");
        // The generated SQL is written as an XML comment, so the constructor never reads it back.
        if(sqlData != null)
            out.println(prefix + "\t<!-- Generated SQL: " + sqlData +" -->");
        method.writeXML(out, prefix + "\t");
        out.println(prefix + "</finder-method>");
    }

    /**
     * Saves the generated SQL for reference
     */
    public void setSQLData(String data)
    {
        this.sqlData = data;
    }

    public String getOrionQuery()
    {
        return this.orionQuery;
    }

    public boolean isPartial()
    {
        return this.partial;
    }

    public EJBQuery getEJBQuery()
    {
        return this.ejbQuery;
    }

    /**
     * Links up an EJBQuery for compilation purposes.
     */
    public void setEJBQuery(EJBQuery query)
    {
        this.ejbQuery = query;
    }

    /**
     * Sets whether or not to allow partial constructs of the where clause.
     */
    public void setPartial(boolean partial)
    {
        this.partial = partial;
    }

    /**
     * Returns the number of seconds this query's cached results should be used
     * before the query should be re-requested.  0 if no caching is taking place.
     */
    public int getCacheTimeout()
    {
        return this.cacheTimeout;
    }

    /**
     * Set whether or not this finder method is used on the home interface
     */
    public void setUsed(boolean used)
    {
        this.used = used;
    }

    /**
     * Checks whether or not this finder method is used on the home interface
     */
    public boolean isUsed()
    {
        return this.used;
    }


    private QueryDescriptor queryDescriptor;

    /**
     * Saves the QueryDescriptor of this finder method
     */
    public void setQueryDescriptor(QueryDescriptor value)
    {
        queryDescriptor = value;
    }

    public QueryDescriptor getQueryDescriptor()
    {
        return queryDescriptor;
    }


    /**
     * Creates a finder method; when no query is given, the EJB QL query
     * descriptor of the method is looked up instead.
     */
    public static FinderMethod lookupEjbqlFinderMethod(EntityBeanDescriptor ebd, Method method, String query, boolean partial)
    {
        // query must not be null; an empty string means no query was given. Any failure while
        // fetching the query descriptor, including a failed cast, falls back to a plain finder
        // with the empty query.
        if (query.equals(""))
        {
            // No query= attribute was given
            try
            {
                QueryDescriptor qd = ((EjbCMPEntityDescriptor)ebd.getEjbqlDescriptor())
                        .getPersistenceDescriptor().getQueryFor(method);
                return new FinderMethod(ebd.getName(), method, qd);
            }
            catch (Exception ejbqle)
            {
                // fall back to a plain finder method below
            }
        }

        return new FinderMethod(ebd.getName(), method, query, partial);
    }
}
