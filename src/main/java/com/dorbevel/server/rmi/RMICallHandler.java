/*
 * Runs one remote method call on a worker thread and writes its reply to the connection's output
 * stream. run() names the thread and catches anything that escapes. On server connections,
 * run(Thread) binds the caller's user, the application and this handler to the thread's
 * ThreadState, and claims the client's transaction from connection.clientTransactions before
 * invoking the method by reflection. Every reply, result or exception, is written while holding
 * the lock on out, so replies from handlers sharing a connection do not interleave, and each puts
 * the thread's current transaction back into clientTransactions. The outer finally clears and
 * resets the ThreadState on every path, early returns included.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.io.IOUtils;
import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;
import com.dorbevel.util.AwareRunnable;

import java.io.IOException;
import java.io.NotSerializableException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.util.HashMap;

public class RMICallHandler implements Runnable, AwareRunnable
{
  public Long objectId=new Long(-1);
  /**
   * Written right after the first header value of the reply, so the client can match the reply to
   * its request.
   */
  public int callID;
  public RMIConnection connection;

  private User user;
  private ApplicationServerTransaction transaction;
  private Method method;
  private Object object;
  private Object[] args;

  /**
   * transaction is the one the client sent with the call and may be null; it is claimed only
   * later, in run(Thread).
   */
  public RMICallHandler(RMIConnection connection,Method method,Object object,Object[] args,int callID,User user,ApplicationServerTransaction transaction)
  {
    this.connection  = connection;
    this.method      = method;
    this.object      = object;
    this.args        = args;
    this.callID      = callID;
    this.user        = user;
    this.transaction = transaction;
  }

  /**
   * The finally block restores the thread's previous name, so the temporary name lasts only for
   * this call. Any Throwable is only printed, including a ClassCastException when a server
   * connection's thread is not an ApplicationServerThread.
   */
  public void run()
  {
		Thread thread=Thread.currentThread();
    String  name=thread.getName();

		try
		{
			thread.setName("RMICallHandler");
			run(thread);
		}
		catch (Throwable e)
		{
				System.err.println("Uncaught exception RMICallHandler "+e+" - "+e.getMessage());
				e.printStackTrace(System.err);
		}finally
		{
			thread.setName(name);
		}

  }

  public void run(Thread genericThread)
  {
    RMIOutputStream out=connection.out;
    ApplicationServerThread thread=null;
    ThreadState state=null;

    // On a client connection the thread is not cast and state stays null, so binding the user and
    // all clientTransactions bookkeeping are skipped.
    if(!connection.isClient())
    {
      thread=(ApplicationServerThread)genericThread;
      state=thread.state;
      thread.setName("RMICallHandler-"+thread.getId_2());
    }

    try
    {
      try
      {
        if(state!=null)
        {
          state.user=user;
          state.contextContainer=connection.application;

          state.rmiHandler=this;

          try
          {
            // The client's transaction must still be in clientTransactions. Removing it claims it
            // for this call, so a second concurrent call with the same transaction finds it gone
            // and the connection is dropped. If the map is null, the catch below drops the
            // connection too.
            if(transaction!=null&&!connection.clusterConnection)
            {
              synchronized(connection)
              {
                // The map holds each transaction as both key and value, so the identity check
                // succeeds only when this exact object was still registered.
                if(connection.clientTransactions.remove(transaction)==transaction)
                  state.transaction=transaction;
                else
                {
                  connection.disconnect("Duplicate transaction usage",true);
                  return;
                }
              }
            }
          }
          catch(Exception ex)
          {
            System.err.println("Connection error ");
            System.err.println( "connection =  " + connection  + " transaction=" + transaction  );
            if( connection != null )
              System.err.println("connection.clientTransactions =  " + connection.clientTransactions );

            if( connection != null )
              connection.disconnect("RMICallHandler transaction error: "+ex,true);
            return;
          }
        }

        Object response;

        try
        {
          // An exception thrown by the invoked method arrives wrapped in InvocationTargetException
          // and is unwrapped before sending; any other Throwable from invoke, such as an access or
          // argument error, is sent as it is.
          response=method.invoke(object,args);
        }
        catch(InvocationTargetException e)
        {
          synchronized(out)
          {
            // If the connection is already gone, nothing is written, but the outer finally still
            // resets the thread state.
            if(connection==null||!connection.isAlive())
              return;

            boolean error=false;

            IOUtils.writeCompressedInt(out,10);
            IOUtils.writeCompressedInt(out,callID);

            // The invoked method may have begun, ended or replaced the transaction. When it
            // differs from the one claimed, the client is told before the result, and whatever is
            // current now is registered again so the client can use it in its next call.
            if(state!=null)
            {
              if(state.transaction!=transaction)
                writeAlteredReturnTransaction(state.transaction);
              if(state.transaction!=null)
              {
                synchronized(connection)
                {
                  if(connection.clientTransactions==null)
                    connection.clientTransactions=new HashMap();
                  connection.clientTransactions.put(state.transaction,state.transaction);
                }
              }
            }

            IOUtils.writeCompressedInt(out,7);

            if(RMIServer.DEBUG)
            {
              System.err.println("RMI Exception passing by to client");
              e.getTargetException().printStackTrace(System.err);
            }

            try
            {
              out.writeException(e.getTargetException());
            }
            catch(NotSerializableException ex)
            {
              // An exception that cannot be serialized still ends the reply: the stream holds the
              // aborted write, which the client reads as the call's failure.
              error=true;
              out.reset();
              out.flush();
            }
            finally
            {
              // error records that the catch already flushed, so flush and reset run only once. A
              // SocketException on flush is ignored, so reset and the cleanup still happen.
              if(!error)
              {
                try
                {
                  out.flush();
                }
                catch(SocketException ex1)
                {
                  // do nothing
                }
                out.reset();
              }
            }
          }

          // Leaves before the normal reply is written.
          return;
        }
        catch(Throwable t)
        {
          // Writes the same reply as for an InvocationTargetException, except that the final flush
          // is skipped once the connection has died.
          synchronized(out)
          {
            if(connection==null||!connection.isAlive())
              return;

            boolean error=false;

            IOUtils.writeCompressedInt(out,10);
            IOUtils.writeCompressedInt(out,callID);

            if(state!=null)
            {
              if(state.transaction!=transaction)
                writeAlteredReturnTransaction(state.transaction);
              if(state.transaction!=null)
              {
                synchronized(connection)
                {
                  if(connection.clientTransactions==null)
                    connection.clientTransactions=new HashMap();
                  connection.clientTransactions.put(state.transaction,state.transaction);
                }
              }
            }

            IOUtils.writeCompressedInt(out,7);

            if(RMIServer.DEBUG)
            {
              System.err.println("RMI Exception passing by to client");
              t.printStackTrace(System.err);
            }

            try
            {
              out.writeException(t);
            }
            catch(NotSerializableException ex)
            {
              error=true;
              out.reset();
              out.flush();
            }
            finally
            {
              if(!error)
              {
                try
                {
                  if(connection!=null&&connection.isAlive())
                    out.flush();
                }
                catch(SocketException ex1)
                {
                  // do nothing
                }
                out.reset();
              }
            }
          } return;
        }

        // Normal reply: the same header and transaction handling as the exception replies, then 5
        // where those write 7, then the result.
        synchronized(out)
        {
          if(connection==null||!connection.isAlive())
            return;

          boolean error=false;

          IOUtils.writeCompressedInt(out,10);
          IOUtils.writeCompressedInt(out,callID);

          if(state!=null)
          {
            if(state.transaction!=transaction)
              writeAlteredReturnTransaction(state.transaction);
            if(state.transaction!=null)
            {
              synchronized(connection)
              {
                if(connection.clientTransactions==null)
                  connection.clientTransactions=new HashMap();
                connection.clientTransactions.put(state.transaction,state.transaction);
              }
            }
          }

          IOUtils.writeCompressedInt(out,5);

          try
          {
            // The declared return type goes with the value, so the stream knows how to encode
            // response, which is null for a void method.
            out.writeType(method.getReturnType(),response);
          }
          catch(NotSerializableException ex)
          {
            error=true;

            out.reset();
            out.flush();
          }
          finally
          {
            if(!error)
            {
              try
              {
                out.flush();
              }
              catch(SocketException ex1)
              {
                // do nothing
              }
              out.reset();
            }
          }
        } return;
      }
      catch (java.io.IOException e)
      {
        // A write failure drops the connection, and the drop is made while holding the same lock
        // as the replies, so it cannot land in the middle of another reply.
        synchronized(out)
        {
          connection.disconnect("RMICallHandler IO error: "+e,true);
        }
      }
    }
    finally
    {
      // Runs on every path; state.transaction is cleared before reset, so it cannot carry over to
      // the next call run on this thread.
      if (state!=null)
      {
        if(state.transaction!=null)
        {
          state.transaction=null;
        }
        state.reset(connection==null?null:connection.application);
      }
    }
  }

  /**
   * Writes 51, then a boolean saying whether a transaction follows, then that transaction's ID
   * through the connection. Callers invoke it while holding the lock on out, between the callID
   * and the reply kind.
   */
  protected void writeAlteredReturnTransaction(ApplicationServerTransaction transaction) throws IOException
  {
    RMIOutputStream out=connection.out;

    IOUtils.writeCompressedInt(out,51);

    if(transaction==null)
      out.writeBoolean(false);
    else
    {
      out.writeBoolean(true);
      connection.writeTransactionID(transaction);
    }
  }
}
