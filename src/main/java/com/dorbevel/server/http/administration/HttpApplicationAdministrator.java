package com.dorbevel.server.http.administration;

import java.rmi.Remote;

/**
 * Remote administration of one web module of an application.
 */
public interface HttpApplicationAdministrator extends Remote {
}
