package com.dorbevel.transaction;

import javax.transaction.xa.XAException;

/**
 * An XAException that carries the exception behind it (SQLException, RemoteException...) as its
 * cause, so the reason travels with it.
 */
public class MarshallingXAException extends XAException
{
  public MarshallingXAException(String message, Throwable cause)
  {
    super(message);
    initCause(cause);
  }

  public MarshallingXAException(int errorCode, Throwable cause)
  {
    super(errorCode);
    initCause(cause);
  }

  public String getMessage()
  {
    String message = super.getMessage();
    if (message == null && getCause() != null)
      return "XA error " + errorCode + ": " + getCause();
    return message;
  }
}
