package com.dorbevel.server;

import com.dorbevel.sql.OrionCMTDataSource;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Recovery after the server stopped without closing its transaction log.
 * <p>
 * The log (written by ApplicationServerTransactionManager): a two-byte big-endian length and that
 * many bytes of the server id, then records of one type byte and a global transaction id of
 * ApplicationServerTransaction.GTRID_LENGTH bytes: 1 when a commit was decided and started, 2
 * when it ended. A 0 byte (the server's write test) is skipped.
 * <p>
 * A transaction with a start record and no end record is completed by committing its in-doubt
 * branches on the resources of the global data sources. A prepared branch of this server's that
 * belongs to a transaction it coordinated but never started to commit is rolled back. Both
 * happen as the server's recovery-procedure says: 1 automatic, 2 prompt (asked on the console),
 * 3 ignore (only reported).
 */
public class TransactionRecovery
{
  public static final int AUTOMATIC = 1, PROMPT = 2, IGNORE = 3;

  protected ApplicationServer server;
  protected byte[] serverID;
  /** Global ids whose commit started and did not end, in log order. */
  protected Set pending = new LinkedHashSet();
  private BufferedReader console;
  private Map answers = new HashMap();

  public TransactionRecovery(ApplicationServer server)
  {
    this.server = server;
  }

  public void readLog(InputStream stream) throws IOException
  {
    DataInputStream in = new DataInputStream(stream);
    serverID = new byte[in.readUnsignedShort()];
    in.readFully(serverID);
    int type;
    while ((type = in.read()) != -1)
    {
      if (type == 0) continue;
      if (type != 1 && type != 2) throw new IOException("Corrupt transaction log: record type " + type);
      byte[] id = new byte[ApplicationServerTransaction.GTRID_LENGTH];
      try
      {
        in.readFully(id);
      }
      catch (EOFException e)
      {
        // a start record cut short: that commit never began
        break;
      }
      if (type == 1) pending.add(ByteBuffer.wrap(id));
      else pending.remove(ByteBuffer.wrap(id));
    }
  }

  public void recover()
  {
    if (serverID == null) return;
    int procedure = server.getConfig() instanceof XMLApplicationServerConfig ? ((XMLApplicationServerConfig) server.getConfig()).getRecoveryProcedure() : AUTOMATIC;
    List connections = new ArrayList();
    try
    {
      recover(getResources(connections), procedure);
    }
    finally
    {
      for (int i = 0; i < connections.size(); i++)
      {
        try { ((XAConnection) connections.get(i)).close(); }
        catch (Exception e) { }
      }
    }
  }

  /**
   * One XA resource of every XA source bound by the global data sources; the XA connections
   * opened for them go into connections.
   */
  protected List getResources(List connections)
  {
    List resources = new ArrayList();
    Map sources = new IdentityHashMap();
    Context context = server.getDefaultApplication() == null ? null : server.getDefaultApplication().getContext();
    if (context == null) return resources;
    for (Iterator i = server.getConfig().getDataSourceConfigs().iterator(); i.hasNext();)
    {
      DataSourceConfig config = (DataSourceConfig) i.next();
      String[] locations = { config.getXALocation(), config.getEJBLocation() };
      for (int j = 0; j < locations.length; j++)
      {
        if (locations[j] == null) continue;
        try
        {
          Object bound = context.lookup(locations[j]);
          XADataSource source = bound instanceof OrionCMTDataSource ? ((OrionCMTDataSource) bound).getXADataSource()
            : bound instanceof XADataSource ? (XADataSource) bound : null;
          if (source == null || sources.put(source, source) != null) continue;
          XAConnection connection = source.getXAConnection();
          connections.add(connection);
          resources.add(connection.getXAResource());
        }
        catch (Exception e)
        {
          server.log("Transaction recovery: data source " + locations[j] + " not available", e);
        }
      }
    }
    return resources;
  }

  protected void recover(List resources, int procedure)
  {
    if (procedure == IGNORE)
    {
      for (Iterator i = pending.iterator(); i.hasNext();)
        server.log("Transaction recovery ignored: the commit of transaction " + hex((ByteBuffer) i.next()) + " was not completed");
      return;
    }
    Set completed = new LinkedHashSet();
    for (int r = 0; r < resources.size(); r++)
    {
      XAResource resource = (XAResource) resources.get(r);
      Xid[] xids;
      try
      {
        xids = resource.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
      }
      catch (XAException e)
      {
        server.log("Transaction recovery: could not ask " + resource + " for in-doubt transactions", e);
        continue;
      }
      for (int x = 0; xids != null && x < xids.length; x++)
      {
        Xid xid = xids[x];
        byte[] branch = xid.getBranchQualifier();
        if (xid.getFormatId() != ApplicationServerTransaction.FORMAT_ID || !startsWith(branch, serverID)) continue;
        ByteBuffer id = ByteBuffer.wrap(xid.getGlobalTransactionId());
        try
        {
          if (pending.contains(id))
          {
            if (procedure == PROMPT && !confirm("Commit in-doubt transaction " + hex(id) + "?")) continue;
            resource.commit(xid, false);
            completed.add(id);
            server.log("Transaction recovery: committed " + xid + " on " + resource);
          }
          else if (startsWith(id.array(), serverID))
          {
            if (procedure == PROMPT && !confirm("Roll back prepared, never committed transaction " + hex(id) + "?")) continue;
            resource.rollback(xid);
            server.log("Transaction recovery: rolled back " + xid + " on " + resource);
          }
          else
            server.log("Transaction recovery: " + xid + " on " + resource + " awaits the server that coordinates it");
        }
        catch (XAException e)
        {
          server.log("Transaction recovery: error completing " + xid + " on " + resource, e);
        }
      }
    }
    for (Iterator i = pending.iterator(); i.hasNext();)
    {
      ByteBuffer id = (ByteBuffer) i.next();
      if (!completed.contains(id))
        server.log("Transaction recovery: no resource holds transaction " + hex(id) + " in doubt; its commit is assumed done");
    }
  }

  /**
   * Asks once per question on the console; anything but y/yes (or the end of input) is no.
   */
  protected boolean confirm(String question)
  {
    Boolean answer = (Boolean) answers.get(question);
    if (answer == null)
    {
      System.out.print(question + " [y/n] ");
      System.out.flush();
      String line = null;
      try
      {
        if (console == null) console = new BufferedReader(new InputStreamReader(System.in));
        line = console.readLine();
      }
      catch (IOException e)
      {
      }
      answer = Boolean.valueOf(line != null && (line.trim().equalsIgnoreCase("y") || line.trim().equalsIgnoreCase("yes")));
      answers.put(question, answer);
    }
    return answer.booleanValue();
  }

  private static boolean startsWith(byte[] data, byte[] prefix)
  {
    return data.length >= prefix.length && Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
  }

  private static String hex(ByteBuffer id)
  {
    return String.format("%0" + 2 * id.capacity() + "x", new BigInteger(1, id.array()));
  }
}
