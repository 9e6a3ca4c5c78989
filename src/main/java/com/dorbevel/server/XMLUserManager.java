/*
 * Keeps an application server's users and groups in two name-keyed maps that are loaded from a
 * principals XML document and can be written back in the same shape. Loading goes through
 * parseDeploymentMainNode, which hands users and groups sections to the per-entry parsers, and all
 * other nodes to the superclass. Lookups and the anonymous user fall back to an optional parent
 * manager when a name is not found locally. Writes to either map are done while holding that map's
 * lock, and the same locks guard reads, creation and listing.
 */
package com.dorbevel.server;

import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.rmi.RMIPermission;
import com.dorbevel.util.ClassUtils;
import com.dorbevel.xml.XMLConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.URL;
import java.security.Permission;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUserManager extends XMLConfig implements UserManager {
    protected UserManager parent;
    /**
     * Group name to Group; it only ever holds locally parsed or created groups, never entries from
     * the parent.
     */
    protected Map groups = new HashMap();
    /**
     * User name to ApplicationServerUser; lookup methods cast values to that class, so only such
     * users may be stored.
     */
    protected Map users = new HashMap();
    /**
     * Filled lazily by getAnonymousUser and kept from then on.
     */
    protected User anonymousUser;

    public XMLUserManager() {
        // The cast picks the superclass constructor that takes an XMLConfig, passing no enclosing
        // config.
        super((XMLConfig) null);
    }

    /**
     * This method allows the UserManager to set up a parent.
     */
    public void setParent(UserManager parent) {
        this.parent = parent;
    }

    /**
     * Needs a "path" property naming a local file, turns it into a file URL and loads it through
     * init(URL); read errors come back as InstantiationException with the path in the message.
     */
    public void init(Properties properties) throws InstantiationException {
        String spath = properties.getProperty("path");

        if (spath == null) {
            throw new InstantiationException("Missing 'path' property, required for XMLUserManager");
        }

        try {
            URL url = new File(spath).toURL();
            init(url);
        } catch (IOException ioe) {
            throw new InstantiationException(
                    "Error reading configuration '" + spath + "': " + ioe.getMessage());
        }
    }

    /**
     * Add a new User with given password.
     */
    public User createUser(String username, String password) {
        ApplicationServerUser user;

        synchronized (users) {
            // getUser also asks the parent, so a name that only the parent knows is refused here
            // too.
            if (getUser(username) != null)
                throw new IllegalArgumentException("User '" + username + "' already exists");

            user = new ApplicationServerUser(this, username, password);

            users.put(username, user);
        }

        return user;
    }

    /**
     * Remove a user previously created/returned by createUser(...) and getUser();
     */
    public boolean remove(User u) {
        synchronized (users) {
            // Returns true only if the name was present. Only this manager's map changes;
            // the parent's users are not touched.
            return (users.remove(u.getName()) != null);
        }
    }

    /**
     * Routes the top-level children of the principals document: "users" and "groups" are handled
     * here, any other name goes to the superclass.
     */
    protected void parseDeploymentMainNode(Node node) throws InstantiationException {
        String nodeName = node.getNodeName();

        if (nodeName.equals("users")) {
            parseUsersNode(node);
        } else if (nodeName.equals("groups")) {
            parseGroupsNode(node);
        } else {
            super.parseDeploymentMainNode(node);
        }
    }

    public void reset() {
        groups.clear();
        users.clear();
    }

    protected void parseUsersNode(Node node) throws InstantiationException {
        NodeList childs = node.getChildNodes();

        for (int i = 0; i < childs.getLength(); i++) {
            Node subnode = childs.item(i);
            String nodeName = subnode.getNodeName();

            if (nodeName.equals("user"))
                parseUserNode(subnode);
        }
    }

    protected void parseGroupsNode(Node node) throws InstantiationException {
        NodeList childs = node.getChildNodes();

        for (int i = 0; i < childs.getLength(); i++) {
            Node subnode = childs.item(i);
            String nodeName = subnode.getNodeName();

            if (nodeName.equals("group"))
                parseGroupNode(subnode);
        }
    }

    /**
     * Unlike getOrCreateUser, a second user with the same name stops loading with an
     * InstantiationException.
     */
    protected void parseUserNode(Node node) throws InstantiationException {
        ApplicationServerUser user = new ApplicationServerUser(node, this);

        if (users.containsKey(user.getName()))
            throw new InstantiationException(
                    "Duplicate user: " + user.getName() + " in " + getURL());

        users.put(user.getName(), user);
    }

    protected void parseGroupNode(Node node) throws InstantiationException {
        ApplicationServerGroup group = new ApplicationServerGroup(
                XMLUtils.getNodeAttribute(node, "name"));

        // A group whose name is null is dropped with no error, before any of its children are
        // read.
        if (group.getName() == null)
            return;

        NodeList childs = node.getChildNodes();

        for (int i = 0; i < childs.getLength(); i++) {
            Node subnode = childs.item(i);
            String nodeName = subnode.getNodeName();

            if (nodeName.equals("description")) {
                group.setDescription(XMLUtils.getStringValue(subnode));
            } else if (nodeName.equals("permission")) {
                // The permission text comes from the name attribute if present, otherwise from the
                // element's text content.
                String permStr = XMLUtils.getNodeAttribute(subnode, "name");

                if (permStr == null)
                    permStr = XMLUtils.getStringValue(subnode);

                if (permStr != null) {
                    // Two names are matched ignoring case, so "RMI:Login" gives the same login
                    // permission; anything else is treated as a class name to instantiate.
                    if (permStr.equalsIgnoreCase("administration")) {
                        group.addPermission(AdministrationPermission.INSTANCE);
                    } else if (permStr.equalsIgnoreCase("rmi:login")) {
                        group.addPermission(new RMIPermission("login"));
                    } else {
                        try {
                            // Uses this class's loader; if the created object is not a Permission
                            // the cast fails and the entry is skipped, and a null result adds
                            // nothing.
                            Permission perm = (Permission) ClassUtils.getInstance(
                                    permStr, getClass().getClassLoader());

                            if (perm != null)
                                group.addPermission(perm);
                        } catch (ClassCastException exc) {
                        } ;
                    }
                }
            }
        }

        // The duplicate check runs only after the whole group element has been parsed.
        if (groups.containsKey(group.getName()))
            throw new InstantiationException(
                    "Duplicate group: " + group.getName() + " in " + getURL());

        // Only the attribute value "true", in any case, marks a default group; addDefaultGroup
        // does nothing in this class.
        if ("true".equalsIgnoreCase(XMLUtils.getNodeAttribute(node, "default"))) {
            addDefaultGroup(group.getName());
            group.setDefault(true);
        }

        groups.put(group.getName(), group);
    }

    /**
     * Returns the existing local user or adds a new one under that name; it never looks at the
     * parent.
     */
    protected ApplicationServerUser getOrCreateUser(String name) {
        ApplicationServerUser user = (ApplicationServerUser) users.get(name);

        if (user == null) {
            user = new ApplicationServerUser(this, name);
            users.put(name, user);
        }

        return user;
    }

    protected Group getOrCreateGroup(String name) {
        Group group = (Group) groups.get(name);

        if (group == null) {
            group = new ApplicationServerGroup(name);
            groups.put(name, group);
        }

        return group;
    }

    protected void initialize(Node config) {
    }

    /**
     * Synchronized on the manager so only one anonymous user is built. With a parent the parent's
     * user is reused; otherwise a locked "guest" user is created and stored under "guest",
     * replacing any user already there.
     */
    public synchronized User getAnonymousUser() {
        if (anonymousUser == null) {
            if (parent != null) {
                this.anonymousUser = parent.getAnonymousUser();
            } else {
                ApplicationServerUser anonymousUser = new ApplicationServerUser(this, "guest");

                anonymousUser.setLocked(true);

                this.anonymousUser = anonymousUser;

                if (this.users != null)
                    synchronized (this.users) {
                        this.users.put("guest", this.anonymousUser);
                    }
            }
        }

        return anonymousUser;
    }

    /**
     * The local map wins, so a local group hides a parent group with the same name; null only when
     * neither has it.
     */
    public Group getGroup(String name) {
        if (groups != null) {
            synchronized (groups) {
                Group value = (Group) groups.get(name);

                if (value != null)
                    return value;
            }
        }

        if (parent != null) {
            return parent.getGroup(name);
        }

        return null;
    }

    public User getUser(String name) {
        if (users != null) {
            synchronized (users) {
                ApplicationServerUser value = (ApplicationServerUser) users.get(name);

                if (value != null)
                    return value;
            }
        }

        if (parent != null) {
            return parent.getUser(name);
        }

        return null;
    }

    /**
     * Searches local users only, never the parent, and returns the first one holding the
     * administration permission in the map's iteration order, which HashMap does not fix.
     */
    public User getAdminUser() {
        if (users != null) {
            synchronized (users) {
                Iterator it = users.values().iterator();

                while (it.hasNext()) {
                    ApplicationServerUser user = (ApplicationServerUser) it.next();

                    if (user.hasPermission(AdministrationPermission.INSTANCE))
                        return user;
                }
            }
        }

        return null;
    }

    public String getDTDPath() {
        return "META-INF/principals.dtd";
    }

    /**
     * Writes the XML declaration and DOCTYPE, a blank line, then the document with no indentation.
     */
    protected synchronized void writeConfig(PrintWriter out) throws IOException {
        out.println("<?xml version=\"1.0\"?>");
        out.println(
                "<!DOCTYPE principals PUBLIC \"//Dorbevel - Orion Principals//\" \""
                        + "http://xmlns.oracle.com/ias/" + "dtds/principals.dtd\">");
        out.println();
        writeXML(out, "");
    }

    /**
     * Groups come before users; with indent "" the outer tag has none, the section tags one tab
     * and each entry two tabs.
     */
    public void writeXML(PrintWriter out, String indent) throws IOException {
        out.println(indent + "<principals>");
        out.println(indent + "\t<groups>");

        if (groups != null)
            XMLUtils.writeAll(groups.values(), out, (indent + "\t\t"));

        out.println(indent + "\t</groups>");

        out.println(indent + "\t<users>");

        if (users != null)
            XMLUtils.writeAll(users.values(), out, (indent + "\t\t"));

        out.println(indent + "\t</users>");

        out.println(indent + "</principals>");
    }

    public void verifyDocumentType(String documentType) throws InstantiationException {
        // The root element must be exactly "principals"; otherwise loading fails with an
        // InstantiationException naming the document type found.
        if (!documentType.equals("principals"))
            throw new InstantiationException(getName() + " contained a " + documentType
                    + " file, not a principals file as expected");
    }

    /**
     * Return a set of all default groups.
     */
    public Set getDefaultGroups() {
        return Collections.EMPTY_SET;
    }

    /**
     * Add a new group to the default groups.
     */
    public void addDefaultGroup(String groupname) {
    }

    /**
     * Get the user which certificate has the given issuerDN and the given serial
     */
    public User getUser(String issuerDN, BigInteger serial) {
        if (users != null) {
            synchronized (users) {
                Iterator uit = users.values().iterator();

                while (uit.hasNext()) {
                    ApplicationServerUser u = (ApplicationServerUser) uit.next();

                    BigInteger userSerial = u.getCertificateSerial();

                    if ((userSerial != null) && userSerial.equals(serial)
                            && issuerDN.equals(u.getCertificateIssuerDN()))
                        return u;
                }
            }
        }

        if (parent != null) {
            return parent.getUser(issuerDN, serial);
        }

        return null;
    }

    /**
     * Get the user which is represented by the certificate.
     */
    public User getUser(X509Certificate cert) {
        return getUser(cert.getIssuerDN().getName(), cert.getSerialNumber());
    }

    /**
     * Create a new group.
     */
    public Group createGroup(String name) throws InstantiationException {
        // Holding the groups lock across the check and the put keeps two callers from both
        // creating the same name; as in createUser, a name known to the parent is refused.
        synchronized (groups) {
            if (getGroup(name) != null)
                throw new IllegalArgumentException("group " + name + " already exists");

            Group nugroup = new ApplicationServerGroup(name);

            groups.put(name, nugroup);

            return nugroup;
        }
    }

    /**
     * Get the parent.
     */
    public UserManager getParent() {
        return parent;
    }

    /**
     * Get a list of users
     */
    public List getUsers(int startRow, int maxRows) {
        synchronized (users) {
            // Copies the values before sorting, so users must be mutually Comparable and the map
            // itself is never reordered.
            List sorted = new ArrayList(users.values());

            Collections.sort(sorted);

            // The result is a view over the sorted copy from index startRow up to, but not
            // including, index maxRows; subList throws IndexOutOfBoundsException when these fall
            // outside the list.
            return sorted.subList(startRow, maxRows);
        }
    }

    /**
     * Get a list of groups
     */
    public List getGroups(int startRow, int maxRows) {
        synchronized (groups) {
            List sorted = new ArrayList(groups.values());

            Collections.sort(sorted);

            return sorted.subList(startRow, maxRows);
        }
    }

    /**
     * Get the number of users.
     */
    public int getUserCount() {

        synchronized (users) {
            return users.size();
        }
    }

    /**
     * Get the number of groups.
     */
    public int getGroupCount() {

        synchronized (groups) {
            return groups.size();
        }
    }

    /*
     * remove a group
     */
    public boolean remove(Group g) {
        return (groups.remove(g.getName()) != null);
    }
}
