// Stand-in for the OC4J utility action: creates a com.dorbevel.naming.RestrictedContextClassLoader inside doPrivileged.
package oracle.j2ee.util;

import com.dorbevel.naming.RestrictedContextClassLoader;
import com.dorbevel.util.ByteString;

import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.List;

import javax.naming.Context;

public class RestrictedContextClassLoaderAction extends ContextClassLoaderAction
{
    private ByteString[] restrictedPackageNames;

    public RestrictedContextClassLoaderAction(ClassLoader parent, Context[] contexts, List friends, ProtectionDomain domain, ByteString[] restrictedPackageNames)
    {
        super(parent, contexts, friends, domain);
        this.restrictedPackageNames = restrictedPackageNames;
    }

    public Object run()
    {
        return new RestrictedContextClassLoader(parent, contexts, friends, domain, restrictedPackageNames);
    }
}
