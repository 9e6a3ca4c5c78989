// Stand-in for the OC4J utility action: creates a com.dorbevel.server.CompilingClassLoader inside doPrivileged.
package oracle.j2ee.util;

import com.dorbevel.compiler.LinkedCompiler;
import com.dorbevel.server.CompilingClassLoader;
import com.dorbevel.util.ByteString;

import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.List;

import javax.naming.Context;

public class CompilingClassLoaderAction implements PrivilegedAction
{
    private ClassLoader parent;
    private Context[] contexts;
    private Context[] sourceContexts;
    private List friends;
    private ProtectionDomain domain;
    private ByteString[] restrictedPackageNames;
    private LinkedCompiler compiler;
    private Object owner;

    public CompilingClassLoaderAction(ClassLoader parent, Context[] contexts, Context[] sourceContexts, List friends, ProtectionDomain domain, ByteString[] restrictedPackageNames, LinkedCompiler compiler, Object owner)
    {
        this.parent = parent;
        this.contexts = contexts;
        this.sourceContexts = sourceContexts;
        this.friends = friends;
        this.domain = domain;
        this.restrictedPackageNames = restrictedPackageNames;
        this.compiler = compiler;
        this.owner = owner;
    }

    public Object run()
    {
        return new CompilingClassLoader(parent, contexts, sourceContexts, friends, domain, restrictedPackageNames, compiler, owner);
    }
}
