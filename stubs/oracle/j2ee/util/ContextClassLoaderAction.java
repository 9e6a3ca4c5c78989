// Stand-in for the OC4J utility action: creates a com.dorbevel.naming.ContextClassLoader inside doPrivileged.
package oracle.j2ee.util;

import com.dorbevel.naming.ContextClassLoader;

import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.List;

import javax.naming.Context;

public class ContextClassLoaderAction implements PrivilegedAction
{
    protected ClassLoader parent;
    protected Context[] contexts;
    protected List friends;
    protected ProtectionDomain domain;

    public ContextClassLoaderAction(ClassLoader parent, Context[] contexts, List friends, ProtectionDomain domain)
    {
        this.parent = parent;
        this.contexts = contexts;
        this.friends = friends;
        this.domain = domain;
    }

    public Object run()
    {
        return new ContextClassLoader(parent, contexts, friends, domain);
    }
}
