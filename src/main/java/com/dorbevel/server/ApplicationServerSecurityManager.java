package com.dorbevel.server;

import java.security.Permission;

/**
 * The container's security manager. A secure one checks every permission against the policy; a weak
 * one (the server was not started with -secure) only marks that a security manager is present.
 */
public class ApplicationServerSecurityManager extends SecurityManager {
    private boolean secure;

    public ApplicationServerSecurityManager(boolean secure) {
        this.secure = secure;
        if (secure && ApplicationServer.policy == null)
            java.security.Policy.setPolicy(ApplicationServer.policy = new ApplicationServerPolicy());
    }

    public void checkPermission(Permission permission) {
        if (secure)
            super.checkPermission(permission);
    }

    public void checkPermission(Permission permission, Object context) {
        if (secure)
            super.checkPermission(permission, context);
    }
}
