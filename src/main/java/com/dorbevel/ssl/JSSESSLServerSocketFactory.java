package com.dorbevel.ssl;

import com.sun.net.ssl.KeyManagerFactory;
import com.sun.net.ssl.SSLContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Properties;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;

/**
 * Builds SSL server sockets through JSSE, driven by the properties provider, protocol, algorithm,
 * keyStore.type, keyStore.password and needs-client-auth.
 */
public class JSSESSLServerSocketFactory implements SSLServerSocketFactory
{
  public ServerSocket createServerSocket(
      int port, int backlog, InetAddress address, Properties p,
      Properties peerSecrets, byte[] keyStore)
      throws IOException
  {
    if (p == null)
      p = new Properties();
    
    String providerName = p.getProperty("provider");
    
    // A named provider that is not yet registered is created with its no-arg constructor and
    // appended to the provider list. Load failures are reported as IOException.
    if (providerName != null && Security.getProvider(providerName) == null)
    {
      try
      {
        Security.addProvider((Provider) Class.forName(providerName).newInstance());
      }
      catch (InstantiationException e)
      {
        throw new IOException("Unable to instantiate provider " + providerName);
      }
      catch (IllegalAccessException e)
      {
        throw new IOException("Unable to instantiate provider " + providerName + " (IllegalAccessException)");
      }
      catch (ClassNotFoundException e)
      {
        throw new IOException("Provider " + providerName + " not foud");
      }
      catch (ClassCastException e)
      {
        throw new IOException("Class " + providerName + " is not an instance of java.security.Provider");
      }
    }

    // without a provider, or with the Sun JSSE provider, the socket
    // is built from the given keystore
    if (providerName == null || providerName.equals("com.sun.net.ssl.internal.ssl.Provider"))
    {
      // This path needs both the keystore bytes and keyStore.password; missing either is an
      // IOException.
      if (keyStore == null)
        throw new IOException("No keystore specified");
        
      ServerSocketFactory factory = null;
      
      try
      {
        // Defaults when unset are protocol TLS, key manager algorithm SunX509 and keystore type
        // JKS.
        String protocol = p.getProperty("protocol", "TLS");
        String algorithm = p.getProperty("algorithm", "SunX509");
        String storeType = p.getProperty("keyStore.type", "JKS");
        String ksPassword = p.getProperty("keyStore.password");
        
        if (ksPassword == null)
          throw new IOException("keyStore.password not set");
        
        SSLContext context = SSLContext.getInstance(protocol);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
        KeyStore ks = KeyStore.getInstance(storeType);
        // One password both opens the keystore and recovers the keys inside it.
        char passPhrase[] = ksPassword.toCharArray();
        
        ks.load(new ByteArrayInputStream(keyStore), passPhrase);
  
        kmf.init(ks, passPhrase);
        
        // Only key managers are supplied. Null trust managers and a null random source leave those
        // to the context's defaults.
        context.init(kmf.getKeyManagers(), null, null);
        
        factory = context.getServerSocketFactory();
          
        SSLServerSocket sockServer = (SSLServerSocket) factory.createServerSocket(port, backlog, address);         

        // Client authentication is required only when the value is "true", ignoring case. Any
        // other value leaves the socket's default.
        if ("true".equalsIgnoreCase(p.getProperty("needs-client-auth")))
          sockServer.setNeedClientAuth(true);

        sockServer.setEnableSessionCreation(true);
        
        return sockServer;
      }
      catch (NoSuchAlgorithmException e)
      {
        // Checked security exceptions become IOException carrying only the message; the original
        // exception is not attached as the cause.
        throw new IOException("No such algorithm: " + e.getMessage());
      }
      catch (KeyStoreException e)
      {
        throw new IOException("Key-store error: " + e.getMessage());
      }
      catch (UnrecoverableKeyException e)
      {
        throw new IOException("Unrecoverable key error: " + e.getMessage());
      }
      catch (KeyManagementException e)
      {
        throw new IOException("Key management error: " + e.getMessage());
      }
      catch (CertificateException e)
      {
        throw new IOException("Certificate error: " + e.getMessage());
      }
    }
    else
    {
      // With any other provider, the keystore and all other properties are ignored here. Client
      // auth is off, and accept() times out after 15000 ms = 15 s.
      ServerSocketFactory factory = javax.net.ssl.SSLServerSocketFactory.getDefault();
        
      SSLServerSocket sockServer =  (SSLServerSocket) factory.createServerSocket(port, backlog, address);
      sockServer.setEnableSessionCreation(true);
      sockServer.setNeedClientAuth(false);
      sockServer.setSoTimeout(15000);
          
      return sockServer;
    }
  }
}
