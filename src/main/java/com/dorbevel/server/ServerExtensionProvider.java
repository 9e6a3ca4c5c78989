package com.dorbevel.server;

import com.dorbevel.util.AttributeContainer;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * An extension started with the server (listed in the file of <sep-config>). It is called before and
 * after the server initializes, and may read and write its own elements of server.xml.
 */
public interface ServerExtensionProvider {
    public void preInitApplicationServer(AttributeContainer config, AttributeContainer server);

    public void postInitApplicationServer(AttributeContainer config, AttributeContainer server);

    /**
     * @return true if the provider consumed the element
     */
    public boolean parseApplicationServerMainNode(XMLApplicationServerConfig config, Node node) throws InstantiationException;

    public void writeApplicationServerMainNodes(XMLApplicationServerConfig config, PrintWriter out, String indention) throws IOException;
}
