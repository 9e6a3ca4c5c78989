package com.dorbevel.server.ejb.deployment;

import com.dorbevel.naming.ContextUtils;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Descriptor of a bean that exposes remote and/or local home and component
 * interfaces.
 */
public class ExposableBeanDescriptor
      extends BeanDescriptor
{
    /**
     * Fully qualified classname of the home interface
     */
    protected String homeName;
    /**
     * Fully qualified classname of the remote interface
     */
    protected String remoteName;

    /**
     * Fully qualified classname of the local home interface
     */
    protected String localHomeName;
    /**
     * Fully qualified classname of the local interface
     */
    protected String localRemoteName;


    /**
     * The loaded home interface
     */
    protected Class home;
    /**
     * The loaded remote interface
     */
    protected Class remote;


    /**
     * The loaded local home interface
     */
    protected Class localHome;
    /**
     * The loaded local interface
     */
    protected Class localRemote;


    /**
     * Name of the generated EJBHome subclass.  This is calculated by
     * the derived descriptors.
     */
    protected String homeWrapperClassName;
    /**
     * Name of the generated EJBLocalHome subclass.  This is calculated by
     * the derived descriptors.
     */
    protected String localHomeWrapperClassName;

    /**
     * Location Name, taken from orion-ejb-jar.xml
     */
    protected String location;

    /**
     * The context bindings created for this bean
     */
    protected List contextBindings;

    // Lazily resolved EJB interface classes, shared by all instances
    static Class ejbObjectClass;
    /**
     * Each of these stays null until initialize first needs it, then holds the resolved javax.ejb
     * interface for every later descriptor.
     */
    static Class ejbHomeClass;
    static Class ejbLocalObjectClass;
    static Class ejbLocalHomeClass;

    /**
     * Constructs a ExposableBeanDescriptor.
     */
    public ExposableBeanDescriptor(EJBPackage jar) 
    {
        super(jar);
    }

    /**
     * Sets the fully qualified class name of the remote home wrapper.
     *
     * @param name the fully qualified class name of the generated home wrapper
     */
    public void setHomeWrapperClassName(String name)
    {
        this.homeWrapperClassName = name;
    }

    /**
     * Returns the fully qualified class name of the remote home wrapper.
     */
    public String getHomeWrapperClassName()
    {
        return this.homeWrapperClassName;
    }

    /**
     * Sets the fully qualified class name of the local home wrapper.
     *
     * @param name the fully qualified class name of the generated home wrapper
     */
    public void setLocalHomeWrapperClassName(String name)
    {
        this.localHomeWrapperClassName = name;
    }

    /**
     * Returns the fully qualified class name of the local home wrapper.
     */
    public String getLocalHomeWrapperClassName()
    {
        return this.localHomeWrapperClassName;
    }


    /**
     * Sets the remote bean name of the bean from its assembly description
     */
    public void setRemoteName(String remoteName)
    {
        String oldRemoteName = this.remoteName;
        this.remoteName = remoteName;
        firePropertyChangeEvent("remoteName", oldRemoteName, remoteName);
    }


    /**
     * Sets the home bean name of the bean from its assembly description
     */
    public void setHomeName(String homeName)
    {
        String oldHomeName = this.homeName;
        this.homeName = homeName;
        firePropertyChangeEvent("homeName", oldHomeName, homeName);
    }

    /**
     * Sets the local bean name of the bean from its assembly description
     */
    public void setLocalName(String localRemoteName)
    {
        String oldLocalRemoteName = this.localRemoteName;
        this.localRemoteName = localRemoteName;
        firePropertyChangeEvent("localRemoteName", oldLocalRemoteName, localRemoteName);
    }


    /**
     * Sets the local home bean name of the bean from its assembly description
     */
    public void setLocalHomeName(String localHomeName)
    {
        String oldLocalHomeName = this.localHomeName;
        this.localHomeName = localHomeName;
        firePropertyChangeEvent("localHomeName", oldLocalHomeName, localHomeName);
    }

    /**
     * Returns the home bean name of the bean from its assembly description
     */
    public String getHomeName()
    {
        return this.homeName;
    }

    /**
     * Returns the remote bean name of the bean from its assembly description
     */
    public String getRemoteName()
    {
        return this.remoteName;
    }

    /**
     * Returns the local bean name of the bean from its assembly description
     */
    public String getLocalName()
    {
        return this.localRemoteName;
    }

    /**
     * Returns the local home bean name of the bean from its assembly description
     */
    public String getLocalHomeName()
    {
        return this.localHomeName;
    }



    /**
     * Returns the Class for the home
     */
    public Class getHome()
    {
        return this.home;
    }

    /**
     * Returns the Class for the remote
     */
    public Class getRemote()
    {
        return this.remote;
    }

    /**
     * Returns the Class for the local home
     */
    public Class getLocalHome()
    {
        return this.localHome;
    }

    /**
     * Returns the Class for the local interface
     */
    public Class getLocal()
    {
        return this.localRemote;
    }

    /**
     * Resolves named beans and checks for validity of names
     *
     * @exception InstantiationException if bean cannot be instantiated
     */
    public void initialize(EJBDeploymentContext container)
            throws InstantiationException
    {
        super.initialize(container);

        // The remote pair is all-or-nothing: naming either home or remote requires both. Naming
        // neither skips remote loading and leaves home and remote null.
        if(remoteName != null || homeName != null)
        {
            if(remoteName == null)
                throw new InstantiationException("remote type not specified for bean");

            if(homeName == null)
                throw new InstantiationException("home type not specified for bean");

            // The base interface is looked up once through classForName and cached in the static.
            // classForName runs as an argument before loadClass is entered, so its
            // NoClassDefFoundError leaves initialize unwrapped.
            remote = loadClass(remoteName, (ejbObjectClass == null ?
                    (ejbObjectClass = classForName("javax.ejb.EJBObject"))
                    : ejbObjectClass));
            home = loadClass(homeName, (ejbHomeClass == null ?
                    (ejbHomeClass = classForName("javax.ejb.EJBHome"))
                    : ejbHomeClass));
        }

        // The local pair follows the same all-or-nothing rule, independent of the remote pair. A
        // bean may expose remote, local, both or neither here.
        if(localHomeName != null || localRemoteName != null)
        {
            if(localRemoteName == null)
                throw new InstantiationException("local type not specified for bean");

            if(localHomeName == null)
                throw new InstantiationException("local-home type not specified for bean");

            localRemote = loadClass(localRemoteName, (ejbLocalObjectClass == null ?
                    (ejbLocalObjectClass = classForName("javax.ejb.EJBLocalObject"))
                    : ejbLocalObjectClass));
            localHome = loadClass(localHomeName, (ejbLocalHomeClass == null ?
                    (ejbLocalHomeClass = classForName("javax.ejb.EJBLocalHome"))
                    : ejbLocalHomeClass));
        }
    }

    /**
     * Loads and initializes the named class through the jar's EJB class loader and requires it to
     * be assignable to typeToImplement. Every failure reaches the caller as an
     * InstantiationException.
     */
    public Class loadClass(String name, Class typeToImplement)
            throws InstantiationException
    {
        try
        {
            Class type = Class.forName(name, true, jar.getEJBClassLoader());
            // Example message: "a.Foo does not implement javax.ejb.EJBObject (it implements
            // java.io.Serializable, a.Bar)". getInterfaces lists only directly declared
            // interfaces, and the parenthesis is left out when there are none.
            if(!typeToImplement.isAssignableFrom(type))
            {
                String message = name + " does not implement "+typeToImplement.getName();
                Class[] interfaces = type.getInterfaces();

                if(interfaces != null && interfaces.length > 0)
                {
                    message += " (it implements ";
                    for(int i=0; i<interfaces.length; i++)
                    {
                        if(i > 0)
                            message += ", ";
                        message += interfaces[i].getName();
                    }
                    message += ")";
                }

                throw new InstantiationException(message);
            }

            return type;
        }
        catch(ClassNotFoundException e)
        {
            throw new InstantiationException("Class '" + name + "' not found");
        }
        catch(Throwable t)
        {
            // The catch of Throwable also catches the InstantiationException thrown above, so that
            // one is rethrown unchanged. Other errors, such as linkage or static initializer
            // failures, are wrapped with the class name.
            if(t instanceof InstantiationException)
                throw (InstantiationException)t;

            throw new InstantiationException("Error loading class '" + name + "': " + t);
        }
    }

    /**
     * Writes the location and the home wrapper names
     */
    public StringBuffer getMainOrionAttributes()
    {
        StringBuffer buffer = super.getMainOrionAttributes();
        // The location is always written, falling back to the bean name. The wrapper attributes
        // are written only once they have been set.
        buffer.append(" location=\""+XMLUtils.encode(getLocation(true))+"\"");
        if(getHomeWrapperClassName() != null)
            buffer.append(" wrapper=\""+XMLUtils.encode(this.homeWrapperClassName)+"\"");
        if(getLocalHomeWrapperClassName() != null)
            buffer.append(" local-wrapper=\""+XMLUtils.encode(this.localHomeWrapperClassName)+"\"");
        return buffer;
    }


    public void writeOrionXML(PrintWriter out, String indention)
        throws IOException
    {
        super.writeOrionXML(out, indention);

        int len;

        // Each binding is written one tab deeper than this descriptor, in the order it was added.
        if (contextBindings != null)
        {
            len = contextBindings.size();
            for (int i = 0; i < len; i++)
            {
                ContextUtils.writeContextBindingXML(out,
                                                    indention + "\t",
                                                    (Map) contextBindings.get(i));
            }
        }
    }

    public List getContextBindings()
    {
        // Until a binding is added this is the shared immutable empty list, so callers must not
        // add to it. After that, the live internal list is returned.
        if (contextBindings == null)
            return Collections.EMPTY_LIST;

        return (contextBindings);
    }

    public void addContextBinding(Map values)
    {
        // The list is created on the first binding only.
        if (contextBindings == null)
            contextBindings = new ArrayList();

        contextBindings.add(values);
    }


    /**
     * Writes home and remote interfaces
     */
    public void writeExposableFields(PrintWriter out, String indention)
    {
        // Elements are written in the order home, remote, local-home, local, and null names are
        // omitted.
        if(this.homeName != null)
            out.println(indention + "\t<home>"
                        + XMLUtils.encode(this.homeName)
                        + "</home>");

        if(this.remoteName != null)
            out.println(indention + "\t<remote>"
                        + XMLUtils.encode(this.remoteName)
                        + "</remote>");

        if(this.localHomeName != null)
            out.println(indention + "\t<local-home>"
                        + XMLUtils.encode(this.localHomeName)
                        + "</local-home>");

        if(this.localRemoteName != null)
            out.println(indention + "\t<local>"
                        + XMLUtils.encode(this.localRemoteName)
                        + "</local>");
    }


    /**
     * Returns the location of the bean, defaulting to the bean name.
     */
    public String getLocation()
    {
        return this.getLocation(true);
    }

    /**
     * Returns the location of the bean.
     *
     * @param defaultToName true to return the bean name in case location is null, otherwise null
     */
    public String getLocation(boolean defaultToName)
    {
        // With defaultToName false, an unset location is returned as null.
        if(location == null && defaultToName)
            return getName();
        else
            return location;
    }

    /**
     * Sets the location of the bean.
     *
     * @param location the new Location value or NULL to fall back to the value returned by getName()
     */
    public void setLocation(String location)
    {
        String oldLocation = this.location;
        this.location = location;
        firePropertyChangeEvent("location", oldLocation, location);
    }


    /**
     * This consumes location, wrapper and local-wrapper, assigning the fields directly without a
     * property change event. Any other key goes to the superclass.
     */
    protected void parseOrionAttribute(String key, String value)
        throws InstantiationException
    {
        if(key.equals("location"))
            this.location = value;
        else if(key.equals("wrapper"))
            this.homeWrapperClassName = value;
        else if (key.equals("local-wrapper"))
            this.localHomeWrapperClassName = value;
       else
            super.parseOrionAttribute(key, value);
    }

    /**
     * Parses the XML rules found in an orion-ejb-jar.xml or
     * orion-application.xml file
     */
    public boolean parseOrionNode(Node node)
        throws InstantiationException
    {
        String nodeName = node.getNodeName();

        // context-binding may occur several times, and each occurrence appends one more binding.
        if (nodeName.equals("context-binding"))
        {
            addContextBinding(ContextUtils.parseContextBindingNode(node));
            return (true);
        }
        else
            return super.parseOrionNode(node);
    }


    public boolean parseAssemblyNode(Node node)
        throws InstantiationException
    {
        String nodeName = node.getNodeName();

        // Returns true for the four interface elements; for anything else the superclass decides.
        if (nodeName.equals("home"))
            setHomeName(XMLUtils.getStringValue(node));
        else if(nodeName.equals("remote"))
            setRemoteName(XMLUtils.getStringValue(node));

        else if (nodeName.equals("local-home"))
            setLocalHomeName(XMLUtils.getStringValue(node));
        else if(nodeName.equals("local"))
            setLocalName(XMLUtils.getStringValue(node));

        else
            return super.parseAssemblyNode(node);

        return true;
    }

    /**
     * Returns NULL if the BeanDescriptor was properly deployed and wasn't
     * changed since lastModified.  Otherwise returns a String reason why
     * the bean should be redeployed.
     */
    public String getRedeployReason(long lastModified)
    {
        // At least one home wrapper name must exist, otherwise the bean needs redeploying.
        if(getHomeWrapperClassName() == null && getLocalHomeWrapperClassName() == null)
            return "Neither remote nor local home wrapper specified for bean '"+getName()+"'";
        // A class name maps to its jar entry, e.g. "a.b.Foo" becomes "a/b/Foo.class". An entry
        // newer than lastModified forces redeploy, and checking stops at the first such class.
        if(getRemoteName() != null && jar.getFileLastModified(getRemoteName().replace('.','/').concat(".class")) > lastModified)
            return "Class '"+getRemoteName()+"' had been updated";
        if(getLocalName() != null && jar.getFileLastModified(getLocalName().replace('.','/').concat(".class")) > lastModified)
            return "Class '"+getLocalName()+"' had been updated";
        if(getHomeName() != null && jar.getFileLastModified(getHomeName().replace('.','/').concat(".class")) > lastModified)
            return "Class '"+getHomeName()+"' had been updated";
        if(getLocalHomeName() != null && jar.getFileLastModified(getLocalHomeName().replace('.','/').concat(".class")) > lastModified)
            return "Class '"+getLocalHomeName()+"' had been updated";

        // The superclass is consulted only after all interface classes pass.
        return super.getRedeployReason(lastModified);
    }

    /**
     * local true selects the local interfaces; this returns the same as getExposedHome.
     */
    public Class getHome(boolean local)
    {
        return local ? localHome : home;
    }


    public Class getExposed(boolean local)
    {
        return local ? localRemote : remote;
    }


    public Class getExposedHome(boolean local)
    {
        return local ? localHome : home;
    }


    public String getHomeName(boolean local)
    {
        return local ? localHomeName : homeName;
    }

    public String getExposedName(boolean local)
    {
        return local ? localRemoteName : remoteName;
    }

    public String getExposedHomeName(boolean local)
    {
        return local ? localHomeName : homeName;
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
     * lookups in initialize need no try block.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
