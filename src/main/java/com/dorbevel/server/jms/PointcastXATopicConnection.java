/*
 * Adds XA topic sessions to PointcastTopicConnection, so it can act as an XATopicConnection.
 */
package com.dorbevel.server.jms;

import java.io.IOException;
import java.net.InetAddress;

import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

public class PointcastXATopicConnection
       extends PointcastTopicConnection
       implements XATopicConnection {

    public PointcastXATopicConnection(InetAddress address, int port,
                                    String username, String password)
    throws IOException {

        super(address, port, username, password);
    }

    public XATopicSession createXATopicSession() {

        DorbevelXATopicSession session = new DorbevelXATopicSession(this);
        // Adds the session to the inherited sessions list, the same list ordinary sessions join.
        sessions.add(session);
        return session;
    }
}
