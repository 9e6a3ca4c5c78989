/*
 * Holds the resource-adapter section of a connector deployment descriptor: the class and interface
 * names for the managed connection factory, connection factory and connection, a transaction
 * level, a reauthentication flag, and three lists of nested entries. It is filled either from a
 * DOM element by the Node constructor or through the setters, and writeXML turns it back into a
 * <resourceadapter> element. Adding to any of the lists, and removing a security permission or
 * authentication mechanism, reports the change through the inherited firePropertyChangeEvent.
 */
package com.dorbevel.server.connector.deployment;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.Subject;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceAdapter extends AbstractDescribable implements XMLizable {
	/**
	 * These three codes are the only values transactionSupport is ever set to. The field starts at
	 * 0, so an adapter whose descriptor has no transaction-support element reads as
	 * NO_TRANSACTION.
	 */
	public final static int NO_TRANSACTION = 0;
	public final static int LOCAL_TRANSACTION = 1;
	public final static int XA_TRANSACTION = 2;

	private String managedConnectionFactoryClass;
	private String connectionFactoryInterface;
	private String connectionFactoryImplementationClass;
	private String connectionInterface;
	private String connectionImplementationClass;
	private int transactionSupport;
	private boolean reauthenticationSupport;
	/**
	 * The three lists stay null until their first add. The getters hide this by returning the
	 * shared Collections.EMPTY_LIST, which is immutable, so callers must add through the add
	 * methods rather than through the returned list.
	 */
	private List configurationProperties;
	private List securityPermissions;
	private List authenticationMechanisms;
	private Subject caller;

	/**
	 * Walks only the direct children of the element, so nested values are reached through the
	 * ConfigurationProperty, SecurityPermission and AuthenticationMechanism constructors. Any of
	 * those may throw InstantiationException, which aborts construction.
	 */
	public ResourceAdapter(Node parent) throws InstantiationException {
		NodeList nodes = parent.getChildNodes();
		if (nodes != null)
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				String nodeName = node.getNodeName();
				
				// Check for '#text' ==>  not a well formed element
				if ( !nodeName.startsWith("#") ){
					// Text is read for every element, including the list elements whose value is
					// then unused because they are parsed from the node itself.
					String value = XMLUtils.getStringValue(node);

					// Names are matched exactly and case-sensitively, and unknown elements are
					// skipped. A repeated scalar element overwrites the earlier value, while
					// repeated list elements accumulate in document order.
					if (nodeName.equals("managedconnectionfactory-class"))
						this.managedConnectionFactoryClass = value;
					else if (nodeName.equals("connectionfactory-interface"))
						this.connectionFactoryInterface = value;
					else if (nodeName.equals("connectionfactory-impl-class"))
						this.connectionFactoryImplementationClass = value;
					else if (nodeName.equals("connection-interface"))
						this.connectionInterface = value;
					else if (nodeName.equals("connection-impl-class"))
						this.connectionImplementationClass = value;
					else if (nodeName.equals("transaction-support"))
						setTransactionSupport(value);
					else if (nodeName.equals("config-property"))
						addConfigurationProperty(new ConfigurationProperty(node));
					else if (nodeName.equals("reauthentication-support"))
						setReauthenticationSupported("true".equals(value));
					else if (nodeName.equals("security-permission"))
						addSecurityPermission(new SecurityPermission(node));
					else if (nodeName.equals("authentication-mechanism"))
						addAuthenticationMechanism(new AuthenticationMechanism(node));
				}
			}
	}

	public ResourceAdapter(String name) {
		setName(name);
	}

	public void addConfigurationProperty(ConfigurationProperty property) {
		if (this.configurationProperties == null)
			this.configurationProperties = new ArrayList();
		this.configurationProperties.add(property);
		// The old value is null and the new value is the added element, which tells listeners this
		// was an insertion rather than a replacement.
		firePropertyChangeEvent("configurationProperties", null, property);
	}

	/**
	 * Accepts both spellings without regard to case, so "XATransaction" and "xa_transaction" both
	 * give XA_TRANSACTION. Any other text leaves the current level unchanged. A null value throws
	 * NullPointerException.
	 */
	public void setTransactionSupport(String value) {
		if (value.equalsIgnoreCase("NoTransaction") || value.equalsIgnoreCase("no_transaction"))
			transactionSupport = NO_TRANSACTION;
		else if (value.equalsIgnoreCase("LocalTransaction") || value.equalsIgnoreCase("local_transaction"))
			transactionSupport = LOCAL_TRANSACTION;
		else if (value.equalsIgnoreCase("XATransaction") || value.equalsIgnoreCase("xa_transaction"))
			transactionSupport = XA_TRANSACTION;
	}

	/**
	 * Writes the scalar values first, then any security permissions, authentication mechanisms and
	 * configuration properties, each nested one tab deeper. Lists that were never created are
	 * omitted entirely.
	 */
	public void writeXML(PrintWriter out, String indention) throws IOException {
		out.println(indention + "<resourceadapter>");
		out.println(indention + "\t<managedconnectionfactory-class>"
				+ XMLUtils.encode(this.managedConnectionFactoryClass)
				+ "</managedconnectionfactory-class>");
		out.println(indention + "\t<connectionfactory-interface>"
				+ XMLUtils.encode(this.connectionFactoryInterface)
				+ "</connectionfactory-interface>");
		out.println(indention + "\t<connectionfactory-impl-class>"
				+ XMLUtils.encode(this.connectionFactoryImplementationClass)
				+ "</connectionfactory-impl-class>");
		out.println(indention + "\t<connection-interface>"
				+ XMLUtils.encode(this.connectionInterface)
				+ "</connection-interface>");
		out.println(indention + "\t<connection-impl-class>"
				+ XMLUtils.encode(this.connectionImplementationClass)
				+ "</connection-impl-class>");
		// The level is always written in the underscore form, so a descriptor that read
		// "LocalTransaction" is written back as "local_transaction". setTransactionSupport accepts
		// both forms when the descriptor is read again.
		out.println(indention + "\t<transaction-support>"
				+ getTransactionSupportName(this.transactionSupport)
				+ "</transaction-support>");
		out.println(indention + "<reauthentication-support>"
				+ this.reauthenticationSupport
				+ "</reauthentication-support>");
		if (securityPermissions != null)
			XMLUtils.writeAll(this.securityPermissions, out, indention + "\t");
		if (authenticationMechanisms != null)
			XMLUtils.writeAll(this.authenticationMechanisms, out, indention + "\t");
		if (configurationProperties != null)
			XMLUtils.writeAll(this.configurationProperties, out, indention
					+ "\t");
		out.println(indention + "</resourceadapter>");
	}

	public void writeOrionXML(PrintWriter out, String indention)
			throws IOException {

	}

	/**
	 * Any code other than 1 or 2 maps to "no_transaction". It is the inverse of
	 * setTransactionSupport for the underscore names.
	 */
	public static String getTransactionSupportName(int type) {
		if (type == LOCAL_TRANSACTION)
			return "local_transaction";
		else if (type == XA_TRANSACTION)
			return "xa_transaction";
		else
			return "no_transaction";
	}

	public Subject getCaller() {
		return this.caller;
	}

	public String getManagedConnectionFactoryClass() {
		return managedConnectionFactoryClass;
	}

	public String getConnectionFactoryImplementationClass() {
		return connectionFactoryImplementationClass;
	}

	public String getConnectionFactoryInterface() {
		return connectionFactoryInterface;
	}

	public String getConnectionInterface() {
		return connectionInterface;
	}

	public String getConnectionImplementationClass() {
		return connectionImplementationClass;
	}

	/**
	 * Identity is the name alone, so two adapters with different classes but the same name compare
	 * equal.
	 */
	public boolean equals(Object other) {
		if (other instanceof ResourceAdapter)
			return ((ResourceAdapter) other).getName().equals(getName());
		else
			return false;
	}

	public void setManagedConnectionFactoryClass(String type) {
		this.managedConnectionFactoryClass = type;
	}

	public void setConnectionFactoryClass(String type) {
		this.connectionFactoryImplementationClass = type;
	}

	public void setConnectionFactoryInterface(String type) {
		this.connectionFactoryInterface = type;
	}

	public void setConnectionInterface(String type) {
		this.connectionInterface = type;
	}

	public void setConnectionClass(String type) {
		this.connectionImplementationClass = type;
	}

	public int getTransactionSupport() {
		return transactionSupport;
	}

	public List getConfigurationProperties() {
		if (configurationProperties == null)
			return Collections.EMPTY_LIST;
		else
			return configurationProperties;
	}

	/**
	 * Requires that a configuration property has already been added and that pos is a valid index.
	 * Unlike the other remove methods, it fires no change event.
	 */
	public void removeConfigurationProperty(int pos) {
		this.configurationProperties.remove(pos);
	}

	public boolean isReauthenticationSupported() {
		return reauthenticationSupport;
	}

	public void setReauthenticationSupported(boolean support) {
		this.reauthenticationSupport = support;
	}

	public void addSecurityPermission(SecurityPermission permission) {
		if (securityPermissions == null)
			this.securityPermissions = new ArrayList();
		this.securityPermissions.add(permission);
		firePropertyChangeEvent("securityPermissions", null, permission);
	}

	/**
	 * Same preconditions as the other removals. The event carries the removed element as the old
	 * value and null as the new value.
	 */
	public void removeSecurityPermission(int pos) {
		Object permission = this.securityPermissions.remove(pos);
		firePropertyChangeEvent("securityPermissions", permission, null);
	}

	public List getSecurityPermissions() {
		if (securityPermissions == null)
			return Collections.EMPTY_LIST;
		else
			return securityPermissions;
	}

	public void addAuthenticationMechanism(AuthenticationMechanism auth) {
		if (authenticationMechanisms == null)
			this.authenticationMechanisms = new ArrayList();
		this.authenticationMechanisms.add(auth);
		firePropertyChangeEvent("authenticationMechanisms", null, auth);
	}

	public void removeAuthenticationMechanism(int pos) {
		Object auth = this.authenticationMechanisms.remove(pos);
		firePropertyChangeEvent("authenticationMechanisms", auth, null);
	}

	public List getAuthenticationMechanisms() {
		if (authenticationMechanisms == null)
			return Collections.EMPTY_LIST;
		else
			return authenticationMechanisms;
	}

}
