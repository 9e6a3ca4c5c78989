package com.dorbevel.server.sep.demo;

/**
 * Settings of the RPC demo server: the TCP port it listens on.
 */
public class RPCServerConfig
{
    private final int port;

    public RPCServerConfig(int port)
    {
        this.port = port;
    }

    public int getPort()
    {
        return port;
    }
}
