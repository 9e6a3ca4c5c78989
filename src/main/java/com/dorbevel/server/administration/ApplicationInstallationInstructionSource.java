package com.dorbevel.server.administration;

import com.dorbevel.util.ErrorHandler;

import java.rmi.Remote;

/**
 * The deploying client's side of an installation: it is told the progress and problems of the
 * deployment, and answers whether to go on (handleEvent returns false to abort).
 */
public interface ApplicationInstallationInstructionSource
  extends ErrorHandler, Remote
{
}
