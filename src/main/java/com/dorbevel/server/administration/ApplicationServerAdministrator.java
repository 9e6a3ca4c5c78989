package com.dorbevel.server.administration;

import com.dorbevel.server.http.administration.HttpServerAdministrator;
import com.dorbevel.server.jms.administration.JMSServerAdministrator;
import com.dorbevel.server.rmi.administration.RMIServerAdministrator;
import com.dorbevel.util.ErrorHandler;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * Remote administration of an application server, bound as java:comp/ServerAdministrator.
 * Values returned across RMI are Serializable or Remote.
 */
public interface ApplicationServerAdministrator
  extends Remote
{
  public void shutdown(String message, boolean force)
    throws RemoteException;

  public void restart(String message)
    throws RemoteException;

  /**
   * @return null when the server has no HTTP server
   */
  public HttpServerAdministrator getHttpServerAdministrator()
    throws RemoteException;

  /**
   * @return application name to ApplicationAdministrator, or to the error message of an
   *         application that could not be started and that the error handler let pass
   */
  public Map getApplications(ErrorHandler errorHandler)
    throws RemoteException, InstantiationException;

  public ApplicationAdministrator getDefaultApplication()
    throws RemoteException;

  public String getDefaultApplicationName()
    throws RemoteException;

  /**
   * @return null if there is no application of that name
   */
  public ApplicationAdministrator getApplication(String name, ErrorHandler errorHandler)
    throws RemoteException, InstantiationException;

  /**
   * @return the sorted names of the applications (without the default application)
   */
  public List getApplicationNames()
    throws RemoteException;

  public ApplicationAdministrator createApplication(String name)
    throws RemoteException, IllegalArgumentException, IOException, InstantiationException;

  public ApplicationInstallation getApplicationInstallation(String archiveName, byte[] archive,
                                                            ApplicationInstallationInstructionSource instructionSource)
    throws RemoteException;

  public Map getStatistics()
    throws RemoteException;

  /**
   * @return null when JMS is not present in this server
   */
  public JMSServerAdministrator getJMSServerAdministrator()
    throws RemoteException;

  /**
   * @return null when RMI is not present in this server
   */
  public RMIServerAdministrator getRMIServerAdministrator()
    throws RemoteException;

  public void checkForUpdates()
    throws RemoteException, InstantiationException;

  public int beginIASDeploymentTransaction()
    throws RemoteException;

  public int endIASDeploymentTransaction()
    throws RemoteException;

  public void deploy(byte[] earBytes, String earName, String applicationName)
    throws RemoteException;

  public void deploy(String earAbsolutePath, String applicationName)
    throws RemoteException;

  public void deploy(String earAbsolutePath, String applicationName, Map otherPossibleParameters)
    throws RemoteException;
}
