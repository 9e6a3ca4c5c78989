/*
 * Servlet request whose connection details come from the data the web server forwards over AJP,
 * not from the socket. The served port, secure flag, remote address and host, SSL session, cipher
 * and client certificates are held in fields and returned by the getters. Remote host falls back
 * to the inherited lookup when none was forwarded. Certificates stay as raw entries and are parsed
 * into X509Certificate objects only when getCertificate runs, using one factory shared by all
 * instances.
 */
package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class AJPHttpServletRequest
    extends DorbevelHttpServletRequest
{

    /**
     * Created on the first getCertificate call and shared by all requests; every access holds the
     * class lock.
     */
    private static CertificateFactory certificateFactory;

    protected int port;

    protected boolean    secure;
    protected ByteString remoteAddress;
    protected ByteString remoteHost;
    protected ByteString sslSession;
    protected ByteString sslCipher;
    /**
     * Raw certificate entries, each converted through its string form; getSSLCert returns only the
     * first.
     */
    protected ArrayList sslCertificate;

    /**
     * The user remote header
     */
    protected ByteString remoteUserString;

    public boolean isSecure()
    {
        return secure;
    }

    public int getServerPort() {
        return port;
    }

    public String getRemoteAddr() {
        // Null when no address was forwarded; unlike getRemoteHost there is no fallback.
        if (remoteAddress != null) {
            return remoteAddress.toString();
        } else {
            return null;
        }
    }

    public String getRemoteHost() {
        String rh = null;
        if (remoteHost != null) {
            rh = remoteHost.toString();
        } else {
            rh = super.getRemoteHost();
        }

        if (AJPRequestHandler.AJP_DEBUG) {
            System.out.println("AJP: Remote Host is " + rh);
        }
        return rh;
    }

    /**
     * Do nothing for AJP
     */
    protected boolean sendPostContinue() {
        // Returning false reports that nothing was sent.
        return false;
    }

    public ByteString getSSLSession()
    {
        return sslSession;
    }

    public ByteString getSSLCipher()
    {
        return sslCipher;
    }

    public ByteString getSSLCert()
    {
        // An empty list gives null; otherwise the first entry's string form is wrapped in a
        // ByteString.
        if (sslCertificate.size() > 0)
        {
            Object rawCert = sslCertificate.get(0);
            ByteString sslCert = new ByteString(rawCert.toString());
            return sslCert;
        } else {
            return null;
        }
    }

    public void reset() {
        // Cleared before the inherited reset so a reused request does not keep the previous
        // request's remote user.
        remoteUserString = null;
        super.reset();
    }

    public X509Certificate[] getCertificate()
        throws IllegalArgumentException, RuntimeException
    {
        try
        {
            // Lazy creation under the class lock, so concurrent requests create the factory only
            // once.
            synchronized (AJPHttpServletRequest.class) {
                if (certificateFactory == null)
                    certificateFactory = CertificateFactory.getInstance("X.509");
            }

            X509Certificate[] certs = new X509Certificate[sslCertificate.size()];

            for (int i = 0; i < sslCertificate.size(); i++) {
                Object rawCert = sslCertificate.get(i);
                ByteString stringCert = new ByteString(rawCert.toString());
                // Each entry's string form is turned into bytes and parsed, so that form must be
                // data the X.509 factory can read.
                ByteArrayInputStream streamCert = new ByteArrayInputStream(stringCert.data);
                // The shared factory is used under the class lock, so parsing is serialized across
                // requests.
                synchronized (AJPHttpServletRequest.class) {
                    certs[i] = (X509Certificate)certificateFactory.generateCertificate(streamCert);
                }
            }

            // An empty certificate list yields null instead of an empty array.
            if (certs.length == 0)
                return null;
            else
                return certs;
        }
        catch (ClassCastException e)
        {
            // A parsed object that is not an X509Certificate becomes an IllegalArgumentException,
            // and a parse failure becomes a RuntimeException.
            throw new IllegalArgumentException("Must use a JSSE-compliant SSL engine in order to access the X509 cert: "+e.getMessage());
        }
        catch (CertificateException e)
        {
            throw new RuntimeException("Certificate error: "+e.getMessage());
        }
    }

    public String getCipherSuite() {
        ByteString cipher = getSSLCipher();
        if (cipher != null) {
            // Decodes the cipher bytes with the platform default charset.
            String cipherString = new String(cipher.data);
            return cipherString;
        } else {
            return null;
        }
    }

}
