package com.dorbevel.server.jms;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;

import javax.jms.Session;

/**
 * A queue of the JMS server. A new message is offered to the in-VM filters first, then to the
 * waiting requests of remote receivers, in order; if none takes it, it is stored for the next
 * receiver. The server's locks are never held while a message is handed over.
 */
public class ServerQueue
{
  protected JMSServer server;
  protected String name;
  protected DorbevelQueue queue;
  protected LinkedList messages = new LinkedList();
  protected List filters = new ArrayList();
  protected List requests = new LinkedList();

  /**
   * A receive request of a client of the JMS port, answered through its handler.
   */
  protected static class Request
  {
    protected JMSRequestHandler handler;
    protected MessageSelector selector;
    protected int id;
    protected byte acknowledgeMode;

    protected Request(JMSRequestHandler handler, MessageSelector selector, int id, byte acknowledgeMode)
    {
      this.handler = handler;
      this.selector = selector;
      this.id = id;
      this.acknowledgeMode = acknowledgeMode;
    }
  }

  public ServerQueue(JMSServer server, String name)
  {
    this.server = server;
    this.name = name;
    queue = new DorbevelQueue(name);
  }

  public DorbevelQueue getQueue()
  {
    return queue;
  }

  public String getName()
  {
    return name;
  }

  /**
   * A copy of the stored messages.
   */
  public synchronized List getMessages()
  {
    return new ArrayList(messages);
  }

  public synchronized void addFilter(MessageFilter filter)
  {
    filters.add(filter);
  }

  public synchronized void removeFilter(MessageFilter filter)
  {
    filters.remove(filter);
  }

  /**
   * A message that was in this queue before comes back as redelivered, ahead of the others.
   */
  public void add(DorbevelMessage message)
  {
    if (message.originQueue != null)
      message.redelivered = true;
    message.originQueue = this;

    while (true)
    {
      Object[] offered;
      synchronized (this)
      {
        offered = filters.toArray();
      }
      for (int i = 0; i < offered.length; i++)
      {
        if (((MessageFilter) offered[i]).process(message))
          return;
      }

      Request request = null;
      synchronized (this)
      {
        for (Iterator i = requests.iterator(); request == null && i.hasNext(); )
        {
          Request r = (Request) i.next();
          if (r.selector == null || r.selector.isSelected(message))
          {
            i.remove();
            request = r;
          }
        }
        if (request == null)
        {
          if (message.redelivered)
            messages.addFirst(message);
          else
            messages.add(message);
          notifyAll();
          return;
        }
      }
      // in CLIENT_ACKNOWLEDGE mode a handler that fails returns the message itself when it closes
      if (request.handler.dispatchMessage(request.id, message, request.acknowledgeMode) || request.acknowledgeMode == Session.CLIENT_ACKNOWLEDGE)
        return;
    }
  }

  /**
   * Removes and returns the first unexpired message the selector selects, or null.
   */
  protected synchronized DorbevelMessage take(MessageSelector selector)
  {
    long now = System.currentTimeMillis();
    for (Iterator i = messages.iterator(); i.hasNext(); )
    {
      DorbevelMessage message = (DorbevelMessage) i.next();
      if (message.expiration != 0 && message.expiration < now)
        i.remove();
      else if (selector == null || selector.isSelected(message))
      {
        i.remove();
        return message;
      }
    }
    return null;
  }

  /**
   * Answers a receive request of a remote client: at once when a message is there or the client
   * does not wait (wait &lt; 0), else when one arrives, or with no message after wait
   * milliseconds (0: no limit).
   */
  public void request(JMSRequestHandler handler, MessageSelector selector, long wait, int id, byte acknowledgeMode)
  {
    DorbevelMessage message;
    final Request request;
    synchronized (this)
    {
      message = take(selector);
      request = message == null && wait >= 0 ? new Request(handler, selector, id, acknowledgeMode) : null;
      if (request != null)
        requests.add(request);
    }

    if (request == null)
    {
      if (!handler.dispatchMessage(id, message, acknowledgeMode) && message != null && acknowledgeMode != Session.CLIENT_ACKNOWLEDGE)
        add(message);
    }
    else if (wait > 0)
    {
      server.schedule(new TimerTask()
      {
        public void run()
        {
          if (removeRequest(request))
            request.handler.dispatchMessage(request.id, null, request.acknowledgeMode);
        }
      }, wait);
    }
  }

  protected synchronized boolean removeRequest(Request request)
  {
    return requests.remove(request);
  }

  /**
   * Drops the waiting requests of a handler that went away.
   */
  public synchronized void removeRequests(JMSRequestHandler handler)
  {
    for (Iterator i = requests.iterator(); i.hasNext(); )
    {
      if (((Request) i.next()).handler == handler)
        i.remove();
    }
  }

  /**
   * Takes a message for a receiver in this VM, waiting as request does.
   */
  public synchronized DorbevelMessage receive(MessageSelector selector, long timeout)
  {
    long end = System.currentTimeMillis() + timeout;
    while (true)
    {
      DorbevelMessage message = take(selector);
      if (message != null || timeout < 0)
        return message;
      long rest = timeout == 0 ? 0 : end - System.currentTimeMillis();
      if (timeout > 0 && rest <= 0)
        return null;
      try
      {
        wait(rest);
      }
      catch (InterruptedException e)
      {
        return null;
      }
    }
  }

  public String toString()
  {
    return name;
  }
}
