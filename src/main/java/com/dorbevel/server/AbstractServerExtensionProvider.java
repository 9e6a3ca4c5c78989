/*
 * Gives the four extension hooks shown here empty bodies, so a subclass overrides only those it
 * needs.
 */
package com.dorbevel.server;

import com.dorbevel.util.AttributeContainer;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * A provider that does nothing at each call; extensions override what they need.
 */
public abstract class AbstractServerExtensionProvider implements ServerExtensionProvider {
    public void preInitApplicationServer(AttributeContainer config, AttributeContainer server) {
    }

    public void postInitApplicationServer(AttributeContainer config, AttributeContainer server) {
    }

    public boolean parseApplicationServerMainNode(XMLApplicationServerConfig config, Node node) throws InstantiationException {
        // Always false, so this provider parses no main node.
        return false;
    }

    public void writeApplicationServerMainNodes(XMLApplicationServerConfig config, PrintWriter out, String indention) throws IOException {
    }
}
