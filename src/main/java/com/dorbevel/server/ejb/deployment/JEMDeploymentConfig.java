package com.dorbevel.server.ejb.deployment;

import java.util.Map;

/**
 * This holds per-bean config data for JEM.
 */
public interface JEMDeploymentConfig
{
    /**
     * what is the name of the databus to communicate with the JEM server.
     * 
     * @return  the name of the databus
     */
    public String getDatabusName();
    
    /**
     * Get the name of the JEM server configuration.
     * 
     * @return the name of the JEM server config
     */
    public String getJEMName();

    /** 
     * Get the name of the EJB that this JEMDeploymentConfig
     * references.
     * 
     * @return the name of the EJB
     */
    public String getEJBName();
    
    /**
     * The bean descriptor that this JEM config is attached to.
     * 
     * @return the bean descriptor.
     */
    public BeanDescriptor getBeanDescriptor();
 
    /**
     * Get the EJBs that call this bean.
     * 
     * @return a Map of the callers
     */
    public Map getCalledBy();
}
