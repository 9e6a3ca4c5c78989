package com.dorbevel.server.ejb.deployment;

/**
 * This holds more global config data for JEM.
 */
public interface JEMServerConfig
{
    /**
     * What is the name of the databus to communicate with the JEM server.
     * 
     * @return the name of the databus
     */
    public String getDatabusName();
    
    /**
     * Get the datasource to use.
     * 
     * @return the name of the datasource
     */
    public String getDataSourceLocation(); 

    /**
     * Get the number of scheduling threads.
     * 
     * @return the number of scheduling threads
     */
    public int getSchedulingThreadCount();
}
