package com.dorbevel.server;

import java.security.CodeSource;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;

/**
 * Policy for the security sandbox: the server's own code may do anything, all other code gets what
 * the policy in force before it (the system policy) grants.
 */
public class ApplicationServerPolicy extends Policy {
    private Policy parent = Policy.getPolicy();
    private CodeSource serverCode = ApplicationServer.class.getProtectionDomain().getCodeSource();

    public boolean implies(ProtectionDomain domain, Permission permission) {
        CodeSource source = domain == null ? null : domain.getCodeSource();
        if (source != null && serverCode != null && serverCode.implies(source))
            return true;
        return parent != null && parent.implies(domain, permission);
    }

    public void refresh() {
        if (parent != null)
            parent.refresh();
    }
}
