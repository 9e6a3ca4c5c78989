// Stand-in for the OC4J utility action: creates a URLClassLoader inside doPrivileged.
package oracle.j2ee.util;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.PrivilegedAction;

public class URLClassLoaderAction implements PrivilegedAction
{
    private URL[] urls;
    private ClassLoader parent;

    public URLClassLoaderAction(URL[] urls, ClassLoader parent)
    {
        this.urls = urls;
        this.parent = parent;
    }

    public Object run()
    {
        return new URLClassLoader(urls, parent);
    }
}
