// Stand-in for the OC4J utility action: sets a thread's context class loader inside doPrivileged.
package oracle.j2ee.util;

import java.security.PrivilegedAction;

public class SetContextClassLoaderAction implements PrivilegedAction
{
    private Thread thread;
    private ClassLoader loader;

    public SetContextClassLoaderAction(Thread thread, ClassLoader loader)
    {
        this.thread = thread;
        this.loader = loader;
    }

    public Object run()
    {
        thread.setContextClassLoader(loader);
        return null;
    }
}
