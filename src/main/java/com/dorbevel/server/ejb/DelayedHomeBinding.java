package com.dorbevel.server.ejb;

import com.dorbevel.naming.DelayedBinding;
import com.dorbevel.server.ApplicationClientContext;
import com.dorbevel.server.ApplicationContext;
import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;

import java.util.List;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class DelayedHomeBinding implements DelayedBinding
{
    /**
     * Constructor
     */
    public DelayedHomeBinding(EJBContainer container, EJBPackageDeployment deployment, String name, String location, AbstractEJBHome home, Context globalContext, boolean local)
    {
        this.container = container;
        this.deployment = deployment;
        this.name = name;
        this.location = location;
        this.home = home;
        this.globalContext = globalContext;
        this.local = local;

        // Without a deployment, getInstance can only look the location up in a non-local global
        // context; any other combination could never produce an instance, so it is refused here.
        if((this.deployment == null) && ((this.globalContext == null) || local))
        {
            new Throwable().printStackTrace();
            throw new NullPointerException("deployment and global context was null");
        }
    }


    /**
     * The container
     */
    private EJBContainer container;

    /**
     * The ejb package
     */
    private EJBPackageDeployment deployment;

    /**
     * The ejb name used for this binding
     */
    private String name;

    /**
     * The location looked up in the global context
     */
    private String location;

    /**
     * The last created instance
     */
    private AbstractEJBHome home;

    /**
     * The global context
     */
    private Context globalContext;

    /**
     * Whether this is a local home or not
     */
    private boolean local;


    /**
     * Returns the instance bound here.
     * Either looks the location up in the global context or creates and caches the home instance.
     * If the location isn't found a NameNotFoundException is thrown.
     */
    public synchronized Object getInstance() throws NamingException
    {
        // A home passed in or created earlier is returned as is. The global-context branch below
        // never stores its result, so a remote lookup is repeated on each call.
        if(home != null)
            return home;

        String loc = null;

        try
        {
             // The location gets the package name and an underscore as prefix when a package
             // exists: package "shop" and location "Cart" give "shop_Cart".
             if(deployment == null || deployment.getPackage() == null)
                loc = location;
            else
                loc  = deployment.getPackage().getName() + '_' + location;
        }
        catch(InstantiationException ie)
        {
            throw new NameNotFoundException(ie.getMessage() + " in application " + container.getApplication().getName());
        }


        if(globalContext == null || local)
        {
            boolean ready = false;
            try
            {
                if(deployment == null)
                    throw new NullPointerException("deployment was null");

                ExposableBeanDescriptor bean = (ExposableBeanDescriptor)deployment.getPackage().getBean(name);

                try
                {
                    // Synchronized on this binding, so concurrent first calls create the home only
                    // once.
                    home = deployment.getHomeInstance(container, name, local, false);

                    // Register the home with the container
                    container.addHome(home);
                }
                catch(Throwable t)
                {
                    container.getApplication().log("Error creating home instance for " + name, t);

                    throw new NamingException("Error creating home instance: " + t.getClass() + " (" + t.getMessage() + ")");
                }

                // Stays null when the application or its config is absent; the context is then
                // built without mail sessions.
                List all = null;
                if (container.getApplication() != null && container.getApplication().getConfig() != null) {
                    all = container.getApplication().getConfig().getAllMailSessions();
                }




                // The home's naming context is built from the bean's own environment entries and
                // resource and EJB references.
                Context ctx =  ApplicationClientContext.createContext(bean.getDisplayName(), new ApplicationResourceFinder(container.getApplication()), container.getApplication().getContext(), bean.getEnvironmentEntries(), bean.getResourceReferences(), bean.getResourceEnvironmentReferences(), bean.getEJBReferences(), all );

                if(home instanceof AbstractEJBHome)
                    try {
                        home.setContext(ctx);
                    } catch(Throwable t) {}

                // Now restore the cache
                container.restoreCache(bean, home);
                ready = true;
            }
            catch(InstantiationException ie)
            {
                throw new javax.naming.NamingException(ie.getMessage());
            }
            finally
            {
                // The home is kept while it is set up, so a lookup made while its cache is restored
                // finds it; if the set-up fails it is dropped, and the next call sets it up again.
                if(!ready)
                    home = null;
            }
        }
        else
        {
            try
            {
                return globalContext.lookup(loc);
            }
            catch(NameNotFoundException nnfe)
            {
                throw new NameNotFoundException(nnfe.getMessage() + " in application " + ((ApplicationContext)globalContext).getApplication().getName());
            }
        }

        return home;
    }
}
