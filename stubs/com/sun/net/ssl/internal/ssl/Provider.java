// Stand-in for the old Sun JSSE provider class com.sun.net.ssl.internal.ssl.Provider, the default that SSLConfig
// names. JSSE is built into the JDK now, so this provider offers no services of its own; it is named after its
// class so that Security.getProvider(className) finds it once it has been added.
package com.sun.net.ssl.internal.ssl;

public class Provider extends java.security.Provider
{
    public Provider()
    {
        super("com.sun.net.ssl.internal.ssl.Provider", "1.0", "Stand-in for the old Sun JSSE provider; JSSE is part of the JDK");
    }
}
