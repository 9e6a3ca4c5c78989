package com.dorbevel.server.sep.demo;

import com.dorbevel.server.AbstractServerExtensionProvider;
import com.dorbevel.util.AttributeContainer;
import com.dorbevel.util.ThreadPool;

import java.util.Map;

/**
 * Starts the RPC demo server once the application server is initialized. Listed in the file of
 * <sep-config> under the name "RPC":
 * <server-extension-provider name="RPC" class="com.dorbevel.server.sep.demo.RPCServerExtensionProvider">
 *   <property name="port" value="..."/>
 * </server-extension-provider>
 */
public class RPCServerExtensionProvider extends AbstractServerExtensionProvider
{
    public static final String NAME = "RPC";

    private ThreadPool threadPool;

    public void preInitApplicationServer(AttributeContainer config, AttributeContainer server)
    {
        threadPool = (ThreadPool)server.getAttributes().get("threadpool");
    }

    public void postInitApplicationServer(AttributeContainer config, AttributeContainer server)
    {
        Map seps = (Map)config.getAttributes().get("SEPS");
        Map properties = seps == null ? null : (Map)seps.get(NAME);
        String port = properties == null ? null : (String)properties.get("port");
        if (port == null)
        {
            System.err.println("RPC server not started: the extension provider named " + NAME + " needs a port property");
            return;
        }
        new RPCServer(new RPCServerConfig(Integer.parseInt(port.trim())), server, threadPool);
    }
}
