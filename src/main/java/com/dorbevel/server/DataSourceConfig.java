package com.dorbevel.server;

import com.dorbevel.sql.DriverManagerDataSource;
import com.dorbevel.sql.DriverManagerXADataSource;
import com.dorbevel.sql.OrionCMTDataSource;
import com.dorbevel.sql.OrionPooledDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * One entry of the data-sources file:
 * <pre>
 * &lt;data-sources&gt;
 *   &lt;data-source class="com.dorbevel.sql.OrionPooledDataSource" name="..." location="jdbc/..."
 *     connection-driver="..." url="..." username="..." password="..." max-connections="..."/&gt;
 * &lt;/data-sources&gt;
 * </pre>
 * Each attribute maps onto one data source setter. All entries share one physical source, a
 * DriverManagerDataSource over connection-driver/url/username/password. <code>class</code> picks
 * what is bound at <code>location</code>: that DriverManagerDataSource, an OrionPooledDataSource
 * over it, or an OrionCMTDataSource (emulated XA in transactions, the pool outside of them).
 * pooled-location, xa-location and ejb-location bind a pooled source, a DriverManagerXADataSource
 * and a CMT source as well. schema names the database-schema file of the source.
 */
public class DataSourceConfig implements Serializable {
	public static final String DRIVER_MANAGER = "com.dorbevel.sql.DriverManagerDataSource";
	public static final String POOLED = "com.dorbevel.sql.OrionPooledDataSource";
	public static final String CMT = "com.dorbevel.sql.OrionCMTDataSource";

	private static final Set NAMES = new HashSet(Arrays.asList(new String[] { "class", "name",
		"location", "pooled-location", "xa-location", "ejb-location", "connection-driver", "url",
		"username", "password", "max-connections", "min-connections", "wait-timeout",
		"inactivity-timeout", "max-connect-attempts", "connection-retry-interval", "auto-commit",
		"stmt-cache-size", "schema" }));

	private static final String[] NUMBERS = { "max-connections", "min-connections", "wait-timeout",
		"inactivity-timeout", "max-connect-attempts", "connection-retry-interval", "stmt-cache-size" };

	/**
	 * Attribute name to value, as given.
	 */
	protected Map settings;

	/**
	 * Takes the attribute names of the data-sources file as keys; class defaults to
	 * DriverManagerDataSource. location and url are required.
	 */
	public DataSourceConfig(Map settings) throws InstantiationException {
		this.settings = new LinkedHashMap(settings);
		for (Iterator i = this.settings.keySet().iterator(); i.hasNext();) {
			Object key = i.next();
			if (!NAMES.contains(key))
				throw new InstantiationException("Unknown data-source attribute '" + key + "'");
		}
		if (get("location") == null || get("url") == null)
			throw new InstantiationException("A data-source needs a location and a url");
		String className = getClassName();
		if (!className.equals(DRIVER_MANAGER) && !className.equals(POOLED) && !className.equals(CMT))
			throw new InstantiationException("Unknown data-source class '" + className + "'");
		for (int i = 0; i < NUMBERS.length; i++) {
			try {
				if (get(NUMBERS[i]) != null)
					Long.parseLong(get(NUMBERS[i]));
			} catch (NumberFormatException e) {
				throw new InstantiationException("Invalid " + NUMBERS[i] + " of data-source '"
					+ get("location") + "': " + get(NUMBERS[i]));
			}
		}
	}

	/**
	 * Reads the data-sources file: a root element holding data-source elements.
	 */
	public static List read(URL url) throws IOException, InstantiationException {
		Element root;
		try (InputStream in = url.openStream()) {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in, url.toString()).getDocumentElement();
		} catch (ParserConfigurationException | SAXException e) {
			throw new InstantiationException("Error parsing " + url + ": " + e.getMessage());
		}
		List configs = new ArrayList();
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (!node.getNodeName().equals("data-source"))
				throw new InstantiationException("Unknown element <" + node.getNodeName() + "> in " + url);
			Map settings = new LinkedHashMap();
			NamedNodeMap attributes = node.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++)
				settings.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
			configs.add(new DataSourceConfig(settings));
		}
		return configs;
	}

	protected String get(String name) {
		return (String) settings.get(name);
	}

	public String getClassName() {
		return get("class") == null ? DRIVER_MANAGER : get("class");
	}

	public String getName() {
		return get("name") == null ? get("location") : get("name");
	}

	public String getLocation() {
		return get("location");
	}

	public String getPooledLocation() {
		return get("pooled-location");
	}

	public String getXALocation() {
		return get("xa-location");
	}

	/**
	 * Where the source for container-managed transactions (EJB) is bound: ejb-location, or
	 * location when class is OrionCMTDataSource; null if neither.
	 */
	public String getEJBLocation() {
		if (get("ejb-location") == null && getClassName().equals(CMT))
			return getLocation();
		return get("ejb-location");
	}

	public String getSchema() {
		return get("schema");
	}

	/**
	 * Builds the configured sources, keyed by the JNDI location each is to be bound at; the
	 * driver class is loaded through the given loader when the server's own loader lacks it.
	 */
	public Map createDataSources(ClassLoader loader) throws InstantiationException {
		DriverManagerDataSource physical = new DriverManagerDataSource();
		physical.setDataSourceName(getName());
		physical.setURL(get("url"));
		if (get("username") != null)
			physical.setLogin(get("username"), get("password"));
		if (get("stmt-cache-size") != null)
			physical.setCacheSize(Integer.parseInt(get("stmt-cache-size")));
		if (get("connection-driver") != null)
			physical.instantiateDataSourceDriver(get("connection-driver"), loader);

		Map sources = new LinkedHashMap();
		String className = getClassName();
		if (className.equals(DRIVER_MANAGER)) {
			physical.setLocation(getLocation());
			if (get("auto-commit") != null)
				physical.setDefaultAutoCommit(Boolean.valueOf(get("auto-commit")).booleanValue());
			sources.put(getLocation(), physical);
		}
		if (className.equals(POOLED) || getPooledLocation() != null) {
			OrionPooledDataSource pooled = new OrionPooledDataSource(physical);
			configure(pooled, className.equals(POOLED) ? getLocation() : getPooledLocation());
			if (get("auto-commit") != null)
				pooled.setAutoCommit(Boolean.valueOf(get("auto-commit")).booleanValue());
			if (className.equals(POOLED))
				sources.put(getLocation(), pooled);
			if (getPooledLocation() != null)
				sources.put(getPooledLocation(), pooled);
		}
		DriverManagerXADataSource xa = new DriverManagerXADataSource(physical);
		if (getEJBLocation() != null) {
			OrionCMTDataSource cmt = new OrionCMTDataSource();
			cmt.setXADataSource(xa);
			cmt.setNonTXDataSource(physical);
			configure((OrionPooledDataSource) cmt.nonTXSource, getEJBLocation());
			configure(cmt, getEJBLocation());
			if (className.equals(CMT))
				sources.put(getLocation(), cmt);
			sources.put(getEJBLocation(), cmt);
		}
		if (getXALocation() != null)
			sources.put(getXALocation(), xa);
		return sources;
	}

	/**
	 * The source bound at location.
	 */
	public DataSource createDataSource(ClassLoader loader) throws InstantiationException {
		return (DataSource) createDataSources(loader).get(getLocation());
	}

	protected void configure(OrionPooledDataSource pool, String location) {
		pool.setDataSourceName(getName());
		pool.setLocation(location);
		if (get("max-connections") != null)
			pool.setMaxConnections(Integer.parseInt(get("max-connections")));
		if (get("min-connections") != null)
			pool.setMinConnections(Integer.parseInt(get("min-connections")));
		if (get("wait-timeout") != null)
			pool.setWaitTimeout(Long.parseLong(get("wait-timeout")));
		if (get("inactivity-timeout") != null)
			pool.setTimeout(Integer.parseInt(get("inactivity-timeout")));
		if (get("max-connect-attempts") != null)
			pool.setMaxConnectionAttempts(Integer.parseInt(get("max-connect-attempts")));
		if (get("connection-retry-interval") != null)
			pool.setConnectionRetryInterval(Long.parseLong(get("connection-retry-interval")));
	}

	public String toString() {
		return "DataSourceConfig" + settings;
	}
}
