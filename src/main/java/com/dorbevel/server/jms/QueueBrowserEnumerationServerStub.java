package com.dorbevel.server.jms;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;

/**
 * The server side of a queue browser of a remote client: the messages of the queue the selector
 * selects, as they were when it was created. They are sent at once, as an int count followed by
 * the type id and the message for each.
 */
public class QueueBrowserEnumerationServerStub
{
  protected List messages = new ArrayList();

  public QueueBrowserEnumerationServerStub(ServerQueue queue, MessageSelector selector)
  {
    if (queue == null)
      return;
    List all = queue.getMessages();
    for (int i = 0; i < all.size(); i++)
    {
      DorbevelMessage message = (DorbevelMessage) all.get(i);
      if (selector == null || selector.isSelected(message))
        messages.add(message);
    }
  }

  public void writeInitialResponse(OutputStream out, DataOutputStream dataOut)
    throws IOException, JMSException
  {
    dataOut.writeInt(messages.size());
    for (int i = 0; i < messages.size(); i++)
    {
      DorbevelMessage message = (DorbevelMessage) messages.get(i);
      out.write(message.getTypeID());
      message.write(out, dataOut);
    }
  }
}
