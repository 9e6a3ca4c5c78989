package com.dorbevel.server;

import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;

/**
 * Policy for the security sandbox: the server's own code and the libraries on its class path may do
 * anything, all other code gets what the policy in force before it (the system policy) grants.
 */
public class ApplicationServerPolicy extends Policy {
    private Policy parent = Policy.getPolicy();
    private ClassLoader serverLoader = ApplicationServer.class.getClassLoader();

    public boolean implies(ProtectionDomain domain, Permission permission) {
        if (domain != null && domain.getClassLoader() == serverLoader)
            return true;
        return parent != null && parent.implies(domain, permission);
    }

    public void refresh() {
        if (parent != null)
            parent.refresh();
    }
}
