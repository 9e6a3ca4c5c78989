package com.dorbevel.ssl;

import com.dorbevel.io.IOUtils;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is the holder for the SSL configuration.
 * It holds all the information needed to create a
 * secure server socket.
 *
 */
public class SSLConfig implements XMLizable 
{
  /**
   * Peer secrets.
   */
  protected Properties peerSecrets;
  
  /**
   * Factory properties for creating secure
   * server socket.
   */
  protected Properties properties;

	/**
	 * Name of the factory to be used for creating the 
	 * secure server socket.
	 */
  protected String factoryName;

  /**
   * The path is kept as configured so writeXML can emit it. keyStore holds the file's bytes, read
   * once when the object is built.
   */
  protected String keyStorePath;
  protected byte[] keyStore;

  /**
   * Creates the SSL configuration from XML.
   * @param val the XML node representing the SSL configuration.
   * @param base the base url of the configuration file.
   */
  public SSLConfig (Node val, URL base) throws InstantiationException
  {
    String  provider = null;
    String  factory = null;
    String ksPasswd = null;

    // Without a provider attribute, the Sun JSSE provider is assumed.
    provider = XMLUtils.getNodeAttribute(val, "provider");
    if (provider == null)
      provider = "com.sun.net.ssl.internal.ssl.Provider";
    
    factory = XMLUtils.getNodeAttribute(val, "factory");
    ksPasswd = XMLUtils.getNodeAttribute(val, "keystore-password");
    this.keyStorePath = XMLUtils.getNodeAttribute(val, "keystore");
    // Attributes are read first and child elements after them. A child factory, needs-client-auth
    // or keystore-password element therefore overrides the attribute of the same name.
    String needsClientAuth = XMLUtils.getNodeAttribute(val,"needs-client-auth");

    Properties properties = new Properties();
    Properties peerSecrets = new Properties();

    if (needsClientAuth != null)
      properties.put("needs-client-auth", needsClientAuth);
    if (ksPasswd != null)
      properties.put("keyStore.password", ksPasswd);
    
    // process the child elements
    NodeList list = val.getChildNodes();
    if (list != null)
    {
      Node node;

      // Element names are matched exactly, including "peer-secrect". Any other child node is
      // ignored.
      for (int i = 0; i < list.getLength(); i++)
      {
        node = list.item(i);

        String name = node.getNodeName();
        
        
        if (name.equals("factory"))
        {
          factory = XMLUtils.getStringValue(node);
        }
        else if (name.equals("needs-client-auth"))
        {
          properties.put("needs-client-auth", XMLUtils.getStringValue(node));
        }
        else if (name.equals("keystore-password"))
        {
          properties.put("keyStore.password", XMLUtils.getStringValue(node));
        }
        else if (name.equals("property"))
        {
          String propName = XMLUtils.getNodeAttribute(node, "name");
          String propValue = XMLUtils.getNodeAttribute(node, "value");

          // A property or peer entry without a name or value attribute is skipped.
          if (propName != null && propValue != null)
          {
            properties.put(propName, propValue);
          }        
        }
        else if (name.equals("peer-secrect"))
        {
          String peer = XMLUtils.getNodeAttribute(node, "name");
          String secret = XMLUtils.getNodeAttribute(node, "value");

          if (peer != null && secret != null)
          {
            peerSecrets.put(peer, secret);
          }        
        }
      }
    }

    // without a factory, fall back to the JSSE factory
    // using the configured provider
    
    if (factory == null)
    {
      // The provider property is set only when no factory was named; an explicitly named factory
      // gets no provider entry.
      properties.put("provider", provider);

      factory = "com.dorbevel.ssl.JSSESSLServerSocketFactory";
    }
    
    this.properties = properties;
    this.peerSecrets = peerSecrets;

    if (keyStorePath != null)
    {
      try
      {
        // The keystore path is resolved against the configuration file's base URL. If it cannot be
        // read, construction fails.
        keyStore = IOUtils.getContent(ConfigUtils.getURL(base, keyStorePath));
      }
      catch (java.net.MalformedURLException ex2)
      {
        throw new InstantiationException("Bad keystore path: " + keyStorePath);
      }
      catch (java.io.IOException ex2)
      {
        throw new InstantiationException("Unable to load keystore file: " + ex2.getMessage());
      }
      
    }
    
    this.factoryName = factory;
  }

  public void writeXML (PrintWriter out, String indent)
	{
	  // Password and client auth are written as attributes. All other properties, including
	  // provider, are written as child property elements. Peer secrets are not written.
	  out.write(indent + "<ssl-config");
    
    if (factoryName != null)
      out.write(" factory=\"" + XMLUtils.encode(factoryName) + "\"");
    
    if (keyStorePath != null)
      out.write(" keystore=\"" + XMLUtils.encode(keyStorePath) + "\"");
    
    if (properties != null && properties.containsKey("keyStore.password"))
      out.write(" keystore-password=\"" + XMLUtils.encode(properties.getProperty("keyStore.password")) + "\"");
    
    if (properties != null && properties.containsKey("needs-client-auth"))
      out.write(" needs-client-auth=\"" + XMLUtils.encode(properties.getProperty("needs-client-auth")) + "\"");

    // Work on a copy so the removals below leave the live properties untouched.
    Map remains;
    
    if (properties == null)
      remains = new HashMap();
    else
      remains = new HashMap(properties);

    // These two were already written as attributes above, so they must not be repeated as property
    // elements.
    remains.remove("keyStore.password");
    remains.remove("needs-client-auth");
    
    if (!remains.isEmpty())
    {
      out.println(">");

      Iterator iter = remains.entrySet().iterator();
      
      while (iter.hasNext())
      {
        Map.Entry entry = (Map.Entry) iter.next();
        
        out.println(indent + "\t<property name=\"" + XMLUtils.encode(entry.getKey().toString()) + "\" value=\"" + XMLUtils.encode(entry.getValue().toString()) + "\" />");        
      }

      out.println(indent + "</ssl-config>");
    }
    else
    {
      out.println(" />");
    }
  }

	/**
	 * Returns the peer secrets.
	 * @return the properties representing the peer-secrets.
	 */
	public Properties getPeerSecrets()
	{
	  return this.peerSecrets;
	}
	
	/**
	 * Returns the properties used by the secure server socket factory.
	 * @return the properties used by the secure server socket factory.
	 */
	public Properties getProperties()
	{
	  return this.properties;
	}
  
	/**
	 * Returns the name of the secure server socket factory.
	 * @return the secure server socket factory name.
	 */
	public String getFactoryName()
	{
	  return this.factoryName;
	}
  
  public byte[] getKeyStore()
  {
    return this.keyStore;
  }

  /**
   * Factory classes tried in order when no factory name is set.
   */
  private static String DEFAULT_SSLFACTORIES[] = 
  {
    "com.dorbevel.ssl.JSSESSLServerSocketFactory",
  };	
  
  /**
   * Creates a secure server socket according to this secure configuration.
   * If this configuration does not contain a factory name,
   * the factories in <code>DEFAULT_SSLFACTORIES</code> are tried in turn.
   * This method instantiates a new instance of the factory class
   * and calls <code>createServerSocket</code> on this factory.
   * @see com.dorbevel.ssl.SSLServerSocketFactory.createServerSocket
   * @param loader the class loader to be used for finding the factory class.
   * @param address the host address of this server socket is bound to.
   * @param port the port this server socket is bound to.
   * @param backlog the number of maximum incoming connections.
   * @return the server socket secured with SSL.
   * @throws IOException if an I/O problem occured.
   */
  public ServerSocket getSecureSocket(ClassLoader loader, InetAddress address, int port, int backlog) throws IOException
  {
    SSLServerSocketFactory factory = null;
    String errorMessage = null;
    
    int x = 0;
    String factoryName = null;
    
    // With a named factory, any failure (class lookup, instantiation or socket creation) becomes a
    // single IOException.
    if (this.factoryName != null)
    {
      try
      {
        factory = (SSLServerSocketFactory)
          Class.forName(getFactoryName(),true,loader).newInstance();
          
        return factory.createServerSocket(
            port, backlog, address, getProperties(), this.peerSecrets, keyStore);
      }
      catch (Throwable t)
      {
        throw new IOException("Unable to intialize SSLServerSocketFactory '" + getFactoryName() + "': " + t.getMessage()); 
      }
    }
    else
    {
      // try JSSE
      
      while (factory == null && x < DEFAULT_SSLFACTORIES.length)
      {
        // The default factories are tried in turn. An IOException from one stops the search; any
        // other failure moves on to the next.
        try
        {
          factoryName = DEFAULT_SSLFACTORIES[x++];
          
          factory = (SSLServerSocketFactory)
            Class.forName(factoryName,true,loader).newInstance();
         
         
          return factory.createServerSocket(port, backlog, address, properties, this.peerSecrets, keyStore);
        }
        catch (Throwable t)
        {          
          if (t instanceof IOException)
            throw new IOException("Error initializing SSL: " + t.getMessage());
          
          factory = null;
        }
      }

      // Reached only when every default factory failed with something other than an IOException.
      if (factory == null)
      {
        throw new IOException("Could not find JSSE/SSLite and no standalone SSLFactory specified, a JSSE implementation or SSLite is needed for SSL to operate");
      }            
    }

    return null;
  }

  /**
   * Unlike the XML constructor, this one always sets a provider, even when a factory is named, and
   * never leaves factoryName null.
   */
  public SSLConfig(String p_szProvider, String p_szFactory, String p_szKSPath,
                   String p_szKSPasswd, String p_szClientAuth)
    throws InstantiationException
  {
    this.properties = new Properties();

    if (p_szProvider == null)
      this.properties.put("provider", "com.sun.net.ssl.internal.ssl.Provider");
    else
      this.properties.put("provider", p_szProvider);

	  if (p_szClientAuth != null)
      this.properties.put("needs-client-auth", p_szClientAuth);

    this.properties.put("keyStore.password", p_szKSPasswd);

    this.keyStorePath = p_szKSPath;

    try
    {
      // The path is read as given, not resolved against a base URL.
      this.keyStore = IOUtils.getContent(p_szKSPath);
    }
    catch (java.io.IOException ioex)
    {
      throw new InstantiationException("Failed to open keystore");
    }

    if (p_szFactory == null)
      this.factoryName = "com.dorbevel.ssl.JSSESSLServerSocketFactory";
    else
      this.factoryName = p_szFactory;

    this.peerSecrets = new Properties();
  }

  /**
   * The given object itself is stored, so later changes the caller makes to it are seen by
   * getSecureSocket.
   */
  public void setProperties(Properties p_prop)
  {
    this.properties = p_prop;
  }

  public void setFactoryName(String p_szFact)
  {
    this.factoryName = p_szFact;
  }

  public void setKeyStore(byte[] p_baKeyStore)
  {
    this.keyStore = p_baKeyStore;
  }

  public String getKeyStorePath()
  {
    return this.keyStorePath;
  }
  
  public void setKeyStorePath(String p_szKSPath)
  {
    this.keyStorePath = p_szKSPath;
  }

}
