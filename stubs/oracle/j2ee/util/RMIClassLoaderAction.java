// Stand-in for the OC4J utility action: gets a com.dorbevel.server.rmi.RMIClassLoader inside doPrivileged.
package oracle.j2ee.util;

import com.dorbevel.server.rmi.RMIClassLoader;
import com.dorbevel.server.rmi.RMIConnection;

import java.security.CodeSource;
import java.security.PrivilegedAction;

public class RMIClassLoaderAction implements PrivilegedAction
{
    private ClassLoader parent;
    private RMIConnection connection;
    private String applicationName;
    private CodeSource codeSource;

    public RMIClassLoaderAction(ClassLoader parent, RMIConnection connection, String applicationName, CodeSource codeSource)
    {
        this.parent = parent;
        this.connection = connection;
        this.applicationName = applicationName;
        this.codeSource = codeSource;
    }

    public Object run()
    {
        return RMIClassLoader.getInstance(parent, connection, applicationName, codeSource);
    }
}
