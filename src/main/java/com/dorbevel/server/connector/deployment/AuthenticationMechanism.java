/*
 * Reads one authentication-mechanism element of a resource adapter descriptor into three strings
 * and writes it back as that element. The description is optional; the type and credential
 * interface are required.
 */
package com.dorbevel.server.connector.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * An authentication-mechanism of a resource adapter: description,
 * authentication-mechanism-type (e.g. BasicPassword, Kerbv5) and credential-interface.
 */
public class AuthenticationMechanism implements XMLizable {
	private String description;
	private String type;
	private String credentialInterface;

	/**
	 * Throws InstantiationException when the type or credential interface is absent, so every
	 * constructed instance has both and writeXML can print them without a null check.
	 */
	public AuthenticationMechanism(Node node) throws InstantiationException {
		description = XMLUtils.getSubnodeValue(node, "description");
		type = XMLUtils.getSubnodeValue(node, "authentication-mechanism-type");
		credentialInterface = XMLUtils.getSubnodeValue(node, "credential-interface");
		if (type == null || credentialInterface == null)
			throw new InstantiationException("authentication-mechanism needs an authentication-mechanism-type and a credential-interface");
	}

	public String getType() {
		return type;
	}

	public String getCredentialInterface() {
		return credentialInterface;
	}

	public void writeXML(PrintWriter out, String indention) {
		out.println(indention + "<authentication-mechanism>");
		// The description is the only optional child, so it is the only one written conditionally;
		// the children go out in the order description, type, credential-interface.
		if (description != null)
			out.println(indention + "\t<description>" + XMLUtils.encode(description) + "</description>");
		out.println(indention + "\t<authentication-mechanism-type>" + XMLUtils.encode(type) + "</authentication-mechanism-type>");
		out.println(indention + "\t<credential-interface>" + XMLUtils.encode(credentialInterface) + "</credential-interface>");
		out.println(indention + "</authentication-mechanism>");
	}
}
