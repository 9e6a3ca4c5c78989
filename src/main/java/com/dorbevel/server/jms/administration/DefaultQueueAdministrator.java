/*
 * Wraps one ServerQueue for administrators, exposing its name and a binary snapshot of the
 * messages it currently holds.
 */
package com.dorbevel.server.jms.administration;

import com.dorbevel.server.jms.DorbevelMessage;
import com.dorbevel.server.jms.ServerQueue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * Description: Admin Interface
 * </p>
 */

public class DefaultQueueAdministrator implements QueueAdministrator
{

  private ServerQueue queue;

  public DefaultQueueAdministrator(ServerQueue queue)
  {
    this.queue = queue;
  }

  public byte[] getMessageData() throws IOException
  {
    // The byte layout is a 4-byte big-endian message count, then for each message one type byte
    // followed by the message's own encoding; two messages give 00 00 00 02 followed by two such
    // records.
    List messages = queue.getMessages();
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(byteOut);

    dataOut.writeInt(messages.size());

    for (Iterator it = messages.iterator(); it.hasNext(); )
    {
      DorbevelMessage message = (DorbevelMessage) it.next();
      // Written straight to byteOut, which keeps only the low 8 bits; DataOutputStream does not
      // buffer, so this byte lands between the count and the message body in call order.
      byteOut.write(message.getTypeID());
      message.write(byteOut, dataOut);
    }

    dataOut.flush();

    return byteOut.toByteArray();
  }

  public String getName()
  {
    return queue.getQueue().getQueueName();
  }
}
