/*
 * Read-only naming context that resolves names as URLs relative to a base URL. The constructor
 * derives base by adding a trailing slash. lookup resolves a name against base and hands it to
 * readObject, which subclasses replace to return content instead of the URL. Names ending in '/'
 * become new contexts of the same flavor through createContext. Every writing and listing method
 * throws, and environment changes are ignored.
 */
package com.dorbevel.naming.url;

import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.naming.FlatContext;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * Read-only naming context below a base URL. A name is resolved against the base; a name ending
 * in '/' gives a subcontext. This base class looks names up as URLs; ContentURLContext reads
 * their content. URLs cannot be listed or written.
 */
public class URLContext extends FlatContext implements LastModifiedContainer {
	protected URL url;
	/**
	 * url with a trailing '/' added, so relative names resolve below it rather than beside it.
	 */
	protected URL base;

	public URLContext(URL url) {
		this.url = url;
		try {
			String s = url.toExternalForm();
			base = s.endsWith("/") ? url : new URL(s + "/");
		} catch (MalformedURLException e) {
			// If the extended form does not parse, the URL as given is used as base.
			base = url;
		}
	}

	public URL getURL() {
		return url;
	}

	protected URL getURL(String name) throws NamingException {
		try {
			// Standard relative resolution: an absolute URL given as name replaces the base
			// entirely.
			return new URL(base, name);
		} catch (MalformedURLException e) {
			throw new NamingException("Malformed URL: " + e.getMessage());
		}
	}

	protected URLContext createContext(URL url) {
		return new URLContext(url);
	}

	/**
	 * The object bound at a URL; here the URL itself, once it is known to exist.
	 */
	protected Object readObject(URL url) throws IOException {
		URLConnection con = url.openConnection();
		// Opening the input stream makes the connection fetch the resource, so a missing one fails
		// here; for http URLs a 404 comes out as FileNotFoundException, which lookup turns into
		// NameNotFoundException.
		con.getInputStream().close();
		return url;
	}

	public Object lookup(String name) throws NamingException {
		if (name.length() == 0)
			return this;
		URL u = getURL(name);
		// No request is made for names ending in '/'; the context is created whether or not
		// anything exists there.
		if (name.endsWith("/"))
			return createContext(u);
		try {
			return readObject(u);
		} catch (FileNotFoundException e) {
			throw new NameNotFoundException(name);
		} catch (IOException e) {
			// Any other I/O failure keeps its message and the URL but not its cause.
			throw new NamingException("IO Error reading " + u + ": " + e.getMessage());
		}
	}

	public Object lookupLink(String name) throws NamingException {
		return lookup(name);
	}

	public long getLastModified(String name) throws IOException {
		try {
			URLConnection con = getURL(name).openConnection();
			try {
				// URLConnection gives 0 when the date is unknown; HTTP connections are
				// disconnected afterwards even if this throws.
				return con.getLastModified();
			} finally {
				if (con instanceof HttpURLConnection)
					((HttpURLConnection) con).disconnect();
			}
		} catch (NamingException e) {
			// A malformed name is turned into IOException to fit this method's signature.
			throw new IOException(e.getMessage());
		}
	}

	public boolean setLastModified(String name, long time) {
		// The modification time of a URL cannot be set, so this reports failure every time.
		return false;
	}

	public void bind(String name, Object obj) throws NamingException {
		throw new OperationNotSupportedException("URL contexts are read-only");
	}

	public void rebind(String name, Object obj) throws NamingException {
		throw new OperationNotSupportedException("URL contexts are read-only");
	}

	public void unbind(String name) throws NamingException {
		throw new OperationNotSupportedException("URL contexts are read-only");
	}

	public void rename(String oldName, String newName) throws NamingException {
		throw new OperationNotSupportedException("URL contexts are read-only");
	}

	public Context createSubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException("URL contexts are read-only");
	}

	public void destroySubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException("URL contexts are read-only");
	}

	public NamingEnumeration list(String name) throws NamingException {
		throw new OperationNotSupportedException("URL contexts cannot be listed");
	}

	public NamingEnumeration listBindings(String name) throws NamingException {
		throw new OperationNotSupportedException("URL contexts cannot be listed");
	}

	public Object addToEnvironment(String key, Object value) {
		return null;
	}

	public Object removeFromEnvironment(String key) {
		return null;
	}

	public Hashtable getEnvironment() {
		return new Hashtable();
	}

	public void close() {
	}

	public String getNameInNamespace() {
		return url.toExternalForm();
	}

	public boolean equals(Object o) {
		// Compared by external form, which avoids URL.equals and the host name resolution it may
		// perform.
		return o != null && o.getClass() == getClass()
				&& ((URLContext) o).url.toExternalForm().equals(url.toExternalForm());
	}

	public int hashCode() {
		return url.toExternalForm().hashCode();
	}

	public String toString() {
		return url.toExternalForm();
	}
}
