// Stand-in for com.sun.net.ssl.KeyManagerFactory (the pre-1.4 JSSE API, gone from the JDK), handing on to
// javax.net.ssl.KeyManagerFactory.
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;

public class KeyManagerFactory
{
    private javax.net.ssl.KeyManagerFactory factory;

    protected KeyManagerFactory(javax.net.ssl.KeyManagerFactory factory)
    {
        this.factory = factory;
    }

    public static KeyManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException
    {
        return new KeyManagerFactory(javax.net.ssl.KeyManagerFactory.getInstance(algorithm));
    }

    public void init(KeyStore keyStore, char[] password)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        factory.init(keyStore, password);
    }

    /**
     * Answers javax.net.ssl key managers, where the com.sun.net.ssl class answers
     * com.sun.net.ssl.KeyManager instead.
     */
    public KeyManager[] getKeyManagers()
    {
        return factory.getKeyManagers();
    }
}
