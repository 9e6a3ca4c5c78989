/*
 * Serves one network client of the JMS server on its own thread. run first does a handshake
 * (protocol identifier, major version, user login) and then loops on one-byte request codes,
 * passing sends, queue and selector registrations, message fetches, queue browsing and
 * acknowledgements to the server. dispatchMessage, sendTopicMessage, listDefinedQueues and the
 * browser reply write to the inherited out/dataOut streams while holding the handler's lock.
 * Messages delivered in client-acknowledge mode wait in unacknowledgedMessages until acknowledged,
 * and close puts any left over back on their origin queue.
 */
package com.dorbevel.server.jms;

import com.dorbevel.io.SingleReadBufferInputStream;
import com.dorbevel.net.NetworkConnection;
import com.dorbevel.security.User;
import com.dorbevel.server.http.HttpDateFormat;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Session;

public class JMSRequestHandler extends JMSConnection implements Runnable
{
  protected JMSServer server;
  protected NetworkConnection networkConnection;
  protected JMSConnection connection;
  /**
   * Key for the next browser enumeration, starting at 0. Each request 67 takes the next value, and
   * request 68 closes an enumeration by that number.
   */
  protected int currentBrowserEnumerationID;
  protected Map browserEnumerations = new HashMap ();
  /**
   * Stays null until the first topic registration, and close treats null as meaning no topic
   * interest was registered with the server.
   */
  protected List topicInterests;
  /**
   * Created on first use by addUnacknowledgedMessage and keyed by MessageID(sender, id).
   */
  protected Map unacknowledgedMessages;

  /**
   * Taken from server.getNextID, sent to the client as the last handshake step and shown by
   * toString.
   */
  protected int id;

  protected int queueID;

  protected User user;
  
  protected long startedTime;
  
  public JMSRequestHandler (JMSServer server, NetworkConnection networkConnection)
        throws IOException
  {
    // The output is buffered, so each reply below ends with out.flush to reach the client.
    super (new SingleReadBufferInputStream (networkConnection.getInputStream ()),
           new BufferedOutputStream (networkConnection.getOutputStream ()));
    
    this.server = server;
    this.networkConnection = networkConnection;
    id = server.getNextID ();
  }

  /**
   * Writes one frame: the type byte, origin byte 1, the queue id as an int, then the message body.
   * A null message is sent as type 7 with the same header and no body. The message is recorded as
   * unacknowledged before the write, so if the write fails, close returns it to its origin queue
   * and the method returns false.
   */
  public synchronized boolean dispatchMessage (int queueID, DorbevelMessage message,
                                               byte acknowledgeMode)
  {
    // client acknowledge mode: keep the message until it is acknowledged
    if (acknowledgeMode == Session.CLIENT_ACKNOWLEDGE && message!=null)
      addUnacknowledgedMessage (message);

    try
    {

      if (message == null)
      {
        // empty reply: no message available
        out.write (7);
        out.write (1);
        dataOut.writeInt (queueID);
      }
      else
      {
        out.write (message.getTypeID ());
        // Origin 1 marks a queue frame, matching the shortcut test in run; sendTopicMessage uses
        // 0.
        out.write (1);
        dataOut.writeInt (queueID);
        message.write (out, dataOut);
      }

      out.flush ();
      
    }
    catch (IOException e)
    {
      close ();
      return false;
    }

    return true;
  }

  protected int requestID = 0;

  /**
   * All exits after this point, including handshake failures, pass through the finally block that
   * removes listeners and the client.
   */
  public void run ()
  {
    try
    {
    boolean quit;

    startedTime = HttpDateFormat.currentTimeMillis();
     
    int byteID;

    try
    {
      // send protocol information: identifier, major and minor version

      dataOut.write (163);
      dataOut.writeShort (1);
      dataOut.writeShort (1);

      // Each handshake failure is answered with int -1 and a UTF reason, then the connection is
      // closed. Success is answered with the handler id.
      if ( dataIn.read () != 163 )
      {
        dataOut.writeInt (-1);
        dataOut.writeUTF ("Protocol identifier mismatch");
        out.flush ();
        close ();
        return;
      }

      short major = dataIn.readShort ();
      dataIn.readShort (); // minor version, not checked

      if ( major != 1)
      {
        dataOut.writeInt (-1);
        dataOut.writeUTF ("Protocol version mismatch");
        out.flush ();
        close ();
        return;
      }

      String userName = dataIn.readUTF ();
      String password = dataIn.readUTF ();

      user = server.getApplicationServer()
                   .getDefaultApplication()
                   .getUserManager()
                   .getUser(userName);

      // An unknown user and a wrong password get the same reply.
      if ( user == null || ! user.authenticate (password) )
      {
        dataOut.writeInt (-1);
        dataOut.writeUTF ("Login failed");
        out.flush ();
        close ();
        return;
      }

      // handshake completed

      dataOut.writeInt (id);
      out.flush ();
    }
    catch (IOException e)
    {
      close ();
      return;
    }

    quit = false;

    // The client is registered only after login succeeds.
    server.addClient (this);
    
    try {
    do
    {
      // wait for the next request

      byteID = in.read ();

      try {
        // Codes 1 to 7 are message type ids. The origin byte decides the route: 1 goes to
        // addMessage as a queue send, and any other value goes to server.handleTopicMessage.
        if ( byteID >= 1 &&
             byteID <= 7 )
        {
          // something to send

          int origin = in.read ();
          boolean shortcut = (origin == 1);

          try {

             // The destination is an index into queueNames, in the order names were registered
             // with request 24.
             String destination = (String)queueNames.get (dataIn.readInt ());

             DorbevelMessage message
               = DorbevelMessage.readMessage (byteID, in, dataIn);

               if (shortcut)
                 addMessage (destination, message);
               else
                 server.handleTopicMessage (this, destination, message);

          }

          catch (ArrayIndexOutOfBoundsException e)
          {
            // Rethrown as IOException so the outer catch closes the connection.
            throw new IOException ("ArrayIndexOutOfBoundsException: "+e.getMessage());
          }
        }
        else
        {
          MessageSelector selector;

          switch (byteID)
          {
            // Registrations append to lists, so later requests refer to names and selectors by
            // registration order, starting at 0.
            case 24:
              // save queueName
              
              queueNames.add (dataIn.readUTF ());
              break;
            
            case 25:
              // register message selector
              selectors.add (dataIn.readUTF ());
              break;

            // Client disconnect: the loop ends and close runs.
            case 64:
              
              quit = true;
              break;

            case 65:
              // get message
              String queueName = (String) queueNames.get (dataIn.readInt ());
              // A negative selector index means no selector.
              int selectorID = dataIn.readInt ();

              long waitTime = dataIn.readLong ();
              byte acknowledgeMode = dataIn.readByte ();

              selector = selectorID >= 0
                       ? MessageSelector.getSelector ((String) selectors.get (selectorID))
                       : null;

              try {
                // Each get request uses the next requestID value.
                server.getMessage (queueName, selector, this, waitTime,
                                   requestID++, acknowledgeMode);
              }
              catch (Throwable t)
              {
                server.log ("Error retrieving message", t);
                // Any failure is logged and becomes a JMSException, which the catch below answers
                // with code 64, ending the session.
                throw new JMSException ("Error retrieving message: " + t);
              }
              break;

            case 96:
              listDefinedQueues ();
              break;

            case 67:
              if (JMSServer.DEBUG)
                System.out.println ("CreateQueueBrowserEnumeration request");
              {
                int selectorId = dataIn.readInt ();

                if (JMSServer.DEBUG)
                  System.out.println ("SelectorID: "+selectorId);
                
                selector = null;

                if (selectorId >= 0 )
                  selector = MessageSelector.getSelector ((String) selectors.get (selectorId));

                queueName = (String) queueNames.get (dataIn.readInt ());

                if (JMSServer.DEBUG)
                  System.out.println ("QueueName: "+queueName);
                
                QueueBrowserEnumerationServerStub stub = new QueueBrowserEnumerationServerStub (server.getQueue (queueName), selector);

                // Written under the handler's lock so it cannot mix with frames written by
                // dispatchMessage or sendTopicMessage from other threads.
                synchronized (this)
                {
                  stub.writeInitialResponse (out, dataOut);
                  out.flush ();
                }
                
                // The stub is stored only after its initial response has been sent.
                browserEnumerations.put (new Integer (currentBrowserEnumerationID++), stub);
              }
              break;

            case 68:
              // close browser enumeration

                browserEnumerations.remove (new Integer (dataIn.readInt ()));
              break;
                
            case 66:
              // create queue

                queueName = (String)queueNames.get (dataIn.readInt ());
                server.createQueue (queueName);
            break;

            case 70:
              // message acknowledgement for the affected message
              long sender = dataIn.readLong ();
              // Together with sender, this must match the MessageID stored by
              // addUnacknowledgedMessage.
              int id = dataIn.readInt ();
              boolean commit = dataIn.readBoolean ();
              handleMessageAcknowledgement (sender, id, commit);
              break;

            case 71:
              registerTopicInterest (dataIn.readUTF ());
              break;

            // Any other code ends the session, including -1, which in.read returns at end of
            // stream.
            default:
              if (JMSServer.DEBUG)
                System.out.println ("Unknown command: "+byteID);
              quit = true;
          }
        } // else
      } // try 
      catch (javax.jms.InvalidDestinationException e)
      {
        // error reply, then stop serving this client
        out.write (64);
        out.flush ();
        quit = true;
      }
      catch (javax.jms.JMSException e)
      {
        // Treated the same as an invalid destination: code 64, then the loop stops.
        out.write (64);
        out.flush ();
        quit = true;
      }
    }
    while (alive && ! quit);
    }
    catch (IOException ex)
    {
      // connection lost: close; listeners and client are removed below
      close ();
      return;
    }

    close ();
    }
    finally
    {
      // Runs on every exit from run, so removeClient is also called when addClient was never
      // reached.
      server.removeListeners (this);
      server.removeClient (this);
    }
    
    return;
  }

  public void addMessage (String queueName, DorbevelMessage message)
    throws InvalidDestinationException
  {
    server.addMessage (queueName, message);
  }

  /**
   * Clearing alive first stops the request loop. Any IOException while closing streams is ignored,
   * and the network connection is closed even if a stream close fails. A second call finds the
   * unacknowledged map already cleared and re-adds nothing.
   */
  public void close ()
  {
    alive = false;
    try
    {
      if (topicInterests != null)
        server.removeTopicInterest (this);

      try
      {
        in.close ();
        out.close ();
      }
      finally
      {
        networkConnection.close ();
      }
    }
    catch (IOException e)
    {
    }

    synchronized (this)
    {
      if (unacknowledgedMessages != null)
      {
        // On close return unacknowledged messages to their origin queues.
        for (Iterator iterator = unacknowledgedMessages.values ().iterator ();
             iterator.hasNext (); )
        {
          DorbevelMessage dorbevelMessage = (DorbevelMessage) iterator.next ();
          if (dorbevelMessage.originQueue != null)
            dorbevelMessage.originQueue.add (dorbevelMessage);
        }

        unacknowledgedMessages.clear ();
      }
    }
  }

  /**
   * Replies with the count and then each name, with no type byte. The lock on the name set keeps
   * the count and the written names consistent.
   */
  public synchronized void listDefinedQueues () throws IOException
  {
    Set names = server.getQueueNames ();

    synchronized (names)
    {
      dataOut.writeInt (names.size ());

      for (Iterator n = names.iterator (); n.hasNext (); )
        dataOut.writeUTF ((String) n.next ());
    }
    out.flush ();
  }

  /**
   * Frame: type byte, origin 0, topic name, then the body. On a write failure the handler is
   * closed and the exception rethrown.
   */
  public synchronized void sendTopicMessage (String topicName, DorbevelMessage message)
    throws IOException
  {
    try
    {
      out.write (message.getTypeID ());
      out.write (0);
      dataOut.writeUTF (topicName);

      message.write (out, dataOut);
      out.flush ();
    }
    catch (IOException e)
    {
      close ();
      throw e;
    }
  }

  /**
   * Only the first registration creates the list and registers this handler with the server; later
   * names are just appended, duplicates included.
   */
  public synchronized void registerTopicInterest (String name)
  {
    if (topicInterests == null)
    {
      topicInterests = new ArrayList ();
      server.registerTopicInterest (this);
    }

    topicInterests.add (name);
  }

  public String toString ()
  {
    return "RequestHandler "+id;
  }

  /**
   * A commit drops the message. A rollback puts it back on its origin queue. For example, sender
   * 5, id 3, commit false removes the entry and re-adds the message. An unknown key or a missing
   * map does nothing.
   */
  public synchronized void handleMessageAcknowledgement (long sender, int id, boolean commit)
  {
    if (unacknowledgedMessages == null)
      return;

    DorbevelMessage m = (DorbevelMessage) unacknowledgedMessages.remove (new MessageID (sender, id));

    if (m != null && (!commit) && m.originQueue != null)
      m.originQueue.add (m);
    
  }

  /**
   * A message with the same sender and id replaces the earlier entry.
   */
  public synchronized void addUnacknowledgedMessage (DorbevelMessage message)
  {
    if (unacknowledgedMessages == null)
      unacknowledgedMessages = new HashMap ();

    unacknowledgedMessages.put (new MessageID (message.sender, message.id), message);
  }

  public NetworkConnection getConnection()
  {
    return networkConnection;
  }

  public User getUser()
  {
    return user;
  }

  /**
   * Set when run starts, before the handshake.
   */
  public long getStartedTime()
  {
    return startedTime;
  }

}
