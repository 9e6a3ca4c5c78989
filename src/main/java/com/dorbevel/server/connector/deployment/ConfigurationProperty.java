/*
 * Reads one config-property element of a resource adapter descriptor into four strings and writes
 * it back as that element. The name and type are required; the description and value may be
 * absent.
 */
package com.dorbevel.server.connector.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * A config-property of a resource adapter: description, config-property-name,
 * config-property-type and an optional config-property-value.
 */
public class ConfigurationProperty implements XMLizable {
	private String description;
	private String name;
	private String type;
	private String value;

	public ConfigurationProperty(Node node) throws InstantiationException {
		description = XMLUtils.getSubnodeValue(node, "description");
		name = XMLUtils.getSubnodeValue(node, "config-property-name");
		type = XMLUtils.getSubnodeValue(node, "config-property-type");
		value = XMLUtils.getSubnodeValue(node, "config-property-value");
		// Rejecting a missing name or type here means writeXML can always print those two, while a
		// missing value simply stays null.
		if (name == null || type == null)
			throw new InstantiationException("config-property needs a config-property-name and a config-property-type");
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public void writeXML(PrintWriter out, String indention) {
		out.println(indention + "<config-property>");
		if (description != null)
			out.println(indention + "\t<description>" + XMLUtils.encode(description) + "</description>");
		out.println(indention + "\t<config-property-name>" + XMLUtils.encode(name) + "</config-property-name>");
		out.println(indention + "\t<config-property-type>" + XMLUtils.encode(type) + "</config-property-type>");
		// A null value leaves out config-property-value entirely, so a property without one reads
		// back as null again.
		if (value != null)
			out.println(indention + "\t<config-property-value>" + XMLUtils.encode(value) + "</config-property-value>");
		out.println(indention + "</config-property>");
	}
}
