/*
 * Marker RMI interface with no methods; it only tags an implementation as remotely callable.
 */
package com.dorbevel.server.jmx;

import java.rmi.Remote;

public interface NotificationListenerRemote extends Remote
{
}
