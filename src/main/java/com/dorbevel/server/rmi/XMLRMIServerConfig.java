/*
 * Reads and writes the configuration of an RMI server from an XML deployment document whose root
 * is "rmi-server". The superclass drives parsing and calls back into parseDeploymentRootNodeValue
 * and parseDeploymentMainNode. These fill in the server nodes, an access mask and the clustering
 * settings held in the fields near the bottom of the class. writeXML turns the same fields back
 * into XML. Clustering values are resolved once during parsing, with defaults and a generated id,
 * and the getters return them as stored.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Node;

public class
  XMLRMIServerConfig
  extends XMLServerConfig
  implements RMIServerConfig
{
  /**
   * Returns every per-instance setting to its empty or false state so a fresh parse starts from
   * nothing; the static islandId is not touched here.
   */
  public void
    reset()
    {
      nodes = null;
      clustered = false;
      clusteringAddress = null;
      clusteringID = 0L;
      clusteringPort = 0;
      clusterUsername = null;
      clusterPassword = null;
      accessRegionSet = null;
      serializeCalls = false;
    }


  public XMLRMIServerConfig(XMLApplicationServerConfig parent)
  {
    // The parent's user manager is handed to the superclass, so this server config uses the same
    // users as the application server config.
    super(parent, parent.getUserManager());
  }


  public void
    verifyDocumentType(String docType)
      throws InstantiationException
    {
      // Any other root name rejects the whole document; a null docType makes equals throw
      // NullPointerException instead.
      if (!docType.equals("rmi-server"))
        throw new InstantiationException("rmi-server document type expected");
    }


  protected void
    parseDeploymentRootNodeValue(String name, String value)
      throws InstantiationException
    {
      // Only the text "true", in any letter case, turns serialization on; any other value, such as
      // "yes", sets it to false.
      if (name.equals("serialize-connection-calls"))
          serializeCalls ="true".equalsIgnoreCase (value);
      else
        super.parseDeploymentRootNodeValue(name, value);
    }


  public void
    parseDeploymentMainNode(Node node)
      throws InstantiationException
    {
      String name = node.getNodeName();
      // Each server element appends one more RMIServerInfo in document order; elements not handled
      // here fall through to the superclass.
      if (name.equals("server"))
        addNode(new RMIServerInfo(node));
      else
        if (name.equals("cluster"))
          parseClusteringNode(node);
        else
          if (name.equals("access-mask"))
          {
            try
            {
              // A later access-mask element replaces an earlier one; any failure while building
              // the set is rethrown as InstantiationException carrying only the message.
              accessRegionSet = AccessRegionSet.getSet(node);
            }
            catch (Exception e)
            {
              throw new InstantiationException("Error initializing AccessRegionSet: " + e.getMessage() );
            }
          }

          else
            super.parseDeploymentMainNode(node);

    }

  protected void
    parseClusteringNode(Node node)
      throws InstantiationException
    {
      // Set before the credentials are checked, so a cluster element missing them still leaves
      // clustered true when the exception escapes.
      clustered = true;

      String host = XMLUtils.getNodeAttribute(node, "host");
      String port = XMLUtils.getNodeAttribute(node, "port");
      String id   = XMLUtils.getNodeAttribute(node, "id" );
      // The raw id text is kept in a static field shared by every instance, and writeXML reads it
      // back from there.
      islandId    = id;

      clusterUsername = XMLUtils.getNodeAttribute(node, "username");
      clusterPassword = XMLUtils.getNodeAttribute(node, "password");

      // the 'id' attribute is optional,
      // but the username/password attributes are compulsory

      if (clusterUsername == null)
        throw new InstantiationException
          ("<cluster> tag is missing the username attribute");

      if (clusterPassword == null)
        throw new InstantiationException
          ("<cluster> tag is missing the password attribute");

      // A non-numeric port is ignored and the previous value kept; after reset that is 0, which
      // the default below replaces, e.g. port="abc" ends as 9127.
      if (port != null)
      {
        try
        {
          clusteringPort = Integer.parseInt(port);
        }
        catch (NumberFormatException e)
        {
         // ignore
        }
      }

      // An unresolvable host is likewise ignored and left for the fallback address below.
      if (host != null)
      {
        try
        {
          clusteringAddress = InetAddress.getByName(host);
        }
        catch (UnknownHostException e)
        {
         // ignore
        }
      }

      // Generated id: the random int has its low byte cleared and the last byte of the local host
      // address added, e.g. random 0x12345678 with an address ending in 5 gives 0x12345605; if the
      // local host can't be resolved the low byte stays 0.
      clusteringID = new Random().nextInt() & 0xffffff00;
      try
      {
        clusteringID += InetAddress.getLocalHost().getAddress()[3];
      }
      catch (UnknownHostException e)
      {
        // ignore
      }

      // A numeric id replaces the generated value entirely, e.g. id="42" gives 42, while a
      // non-numeric id keeps the generated one.
      if (id != null)
      {
        try
        {
          clusteringID = Integer.parseInt(id);
        }
        catch (NumberFormatException e)
        {
         // ignore
        }
      }

      // Defaults are applied only after parsing, so they fill in both absent and unparsable
      // attributes.
      if (clusteringPort == 0)
        clusteringPort = 9127;

      if (clusteringAddress == null)
      {
        try
        {
          clusteringAddress = InetAddress.getByName("230.0.0.1");
        }
        catch (UnknownHostException e)
        {
         // ignore
        }
      }
    }


  public void
    addNode(RMIServerInfo node)
    {
      // The list is created lazily and stays null until the first server element, which getNodes
      // and writeXML both check for.
      if (nodes == null)
        nodes = new ArrayList();

      nodes.add(node);
    }


  protected int
    getDefaultPort()
    {
      return 23791;
    }


  protected String
    getDTDPath()
    {
      return "META-INF/rmi-server.dtd";
    }


  public List
    getNodes()
    {
      // Callers get the immutable shared empty list, not null, when no server element was parsed.
      if (nodes == null)
        return Collections.EMPTY_LIST;

      return nodes;
    }


  public boolean
    isClustered()
    {
      return clustered;
    }


  public int
    getClusterPort()
    {
      return clusteringPort;
    }

  public static String islandId;

  public long
    getClusterID()
    {
      // When the parent is an application-server config its cluster id wins, so the id resolved
      // from the cluster element is returned only otherwise.
      if (parent instanceof XMLApplicationServerConfig)
      {
        return ((XMLApplicationServerConfig) parent).getClusterID();
      }

      return clusteringID;
    }


  public InetAddress
    getClusterAddress()
    {
      return clusteringAddress;
    }

  public AccessRegionSet getAccessRegionSet ()
  {
    return accessRegionSet;
  }


   public String
     getClusterUsername()
     {
       return clusterUsername;
     }


   public String
     getClusterPassword()
     {
       return clusterPassword;
     }

  public void
    writeConfig(PrintWriter out)
      throws IOException
    {
      out.println("<?xml version=\"1.0\"?>");
      out.println("<!DOCTYPE rmi-server PUBLIC \"Orion RMI-server\" \"http://xmlns.oracle.com/ias/dtds/rmi-server.dtd\">");
      out.println();
      writeXML(out, "");
    }

  public void
    writeXML(PrintWriter out, String indention)
      throws IOException
    {
      out.print(indention + "<rmi-server");
      // The host is always written, the port only when it differs from 23791, the value
      // getDefaultPort returns, so a default port round-trips as an absent attribute.
      out.print(" host=\"" + XMLUtils.encode(getAddress().getHostName()) + "\"");

      if (getPort() != 23791)
      {
        out.print(" port=\"" + getPort() + "\"");
      }

      if (serializeCalls)
        out.print (" serialize-connection-calls=\"" + serializeCalls + "\"" );

      if (getTaskManagerInterval() > 0)
        out.println(" taskmanager-interval=\"" + getTaskManagerInterval() + "\"");

      out.println(">");

      if (nodes != null)
        XMLUtils.writeAll(nodes, out, indention + "\t");

      if (accessRegionSet != null)
        accessRegionSet.writeXML (out, indention + "\t");

      if (clustered)
      {
        out.print (indention + "\t<cluster host=\"" +
                   XMLUtils.encode(clusteringAddress.getHostName()) + "\"" +
                   " port=\"" + clusteringPort + "\"");

        // The id written is the raw islandId text, not clusteringID, so a generated id is not
        // written out.
        if (islandId != null)
          out.print (" id=\"" + XMLUtils.encode(islandId) + "\"");

        if (clusterUsername != null)
          out.print (" username=\"" + XMLUtils.encode(clusterUsername) + "\"");

        if (clusterPassword != null)
          out.print (" password=\"" + XMLUtils.encode(clusterPassword) + "\"");

        out.println (" />");
      }

      out.println(indention + "</rmi-server>");
    }

  private List nodes;

  private boolean clustered;
  private InetAddress clusteringAddress;
  private int clusteringPort;
  private long clusteringID;
  private String clusterUsername;
  private String clusterPassword;
  private boolean serializeCalls = false;
  private AccessRegionSet accessRegionSet;



  public boolean getSerializeCalls()
  {
    return serializeCalls;
  }

  public void
    init(URL url)
      throws InstantiationException,
             IOException
    {
      super.init(url);

      // After the file is read, a system property named "rmi" overrides the configured port; a
      // non-numeric value throws NumberFormatException out of init.
      String rmiPort = System.getProperty("rmi");
      if (rmiPort != null)
        port = Integer.parseInt(rmiPort);
    }
}
