/*
 * Holds the listen settings for the IIOP protocol handler: plain port and host, an SSL flag and
 * SSL port, key and trust store locations and passwords, and a trusted-clients value. Anyone may
 * read the values, but only this package or subclasses can set them, so the extension provider
 * fills one instance before handing it to the server.
 */
package com.oracle.iiop.server;

/**
 *
 * Class IIOPServerConfig defines the configuration parameters
 * necessary for starting the IIOP Protocol Handler.
 */

public class IIOPServerConfig {
    private int port;
    /**
     * Stays 0 with the two-argument constructor until setSSLPort is called; the extension provider
     * sets it to its own default of 4445 right after construction.
     */
    private int sslPort = 0;
    private String host;
    private boolean ssl = false;
    private String keyStoreLoc = null;
    private String keyStorePass = null;
    private String trustStoreLoc = null;
    private String trustStorePass = null;
    /**
     * Starts as "*" and is replaced only when a trusted-clients entry is configured.
     */
    private String trustedClients = "*";

    public IIOPServerConfig(int port, String host) {
        this.port = port;
        this.host = host;
    }

    public IIOPServerConfig(int port, String host, boolean ssl, int sport) {
        this.port = port;
        this.host = host;
        this.ssl = ssl;
        this.sslPort = sport;
    }

    public int getPort() {
        return port;
    }

    void setPort(int port) {
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    void setHost(String host) {
        this.host = host;
    }

    public boolean isSSL() {
        return ssl;
    }

    void setSSL(boolean ssl) {
        this.ssl = ssl;
    }

    public int getSSLPort() {
        return sslPort;
    }

    void setSSLPort(int sport) {
        this.sslPort = sport;
    }

    public String getKeyStoreLoc() {
        return keyStoreLoc;
    }

    public String getKeyStorePass() {
        return keyStorePass;
    }

    void setKeyStoreLoc(String keyStoreLoc) {
        this.keyStoreLoc = keyStoreLoc;
    }

    protected void setKeyStorePass(String keyStorePass) {
        this.keyStorePass = keyStorePass;
    }

    public String getTrustStoreLoc() {
        return trustStoreLoc;
    }

    public String getTrustStorePass() {
        return trustStorePass;
    }

    void setTrustStoreLoc(String trustStoreLoc) {
        this.trustStoreLoc = trustStoreLoc;
    }

    protected void setTrustStorePass(String trustStorePass) {
        this.trustStorePass = trustStorePass;
    }

    protected void setTrustedClients(String trustedClients) {
        this.trustedClients = trustedClients;
    }

    public String getTrustedClients() {
        return trustedClients;
    }
}
