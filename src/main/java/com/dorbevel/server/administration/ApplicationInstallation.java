package com.dorbevel.server.administration;

import com.dorbevel.util.ErrorHandler;

import java.io.File;
import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The installation of an uploaded enterprise archive. The application being deployed reports its
 * progress and problems through handleEvent, which passes them on to the deploying client.
 */
public interface ApplicationInstallation
  extends ErrorHandler, Remote
{
  /**
   * @return the file name of the archive
   */
  public String getArchiveName()
    throws RemoteException;

  /**
   * Stores the archive in the application directory, adds it to the server's configuration as
   * the application of the given name (replacing one of that name) and starts it.
   * @param file the archive's own file if it is on the server, else null
   */
  public void deploy(String applicationName, File file)
    throws RemoteException, IOException, InstantiationException;
}
