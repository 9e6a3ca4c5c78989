package com.dorbevel.naming.archive;

import com.dorbevel.io.IOUtils;
import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.MapNamingEnumeration;
import com.dorbevel.naming.RelativeContext;
import com.dorbevel.naming.memory.FlatMapContext;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.LengthContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

/**
 * A jar (or ear/war) held in memory. Its bytes come from the constructor or, lazily, from the
 * entry name in the parent context; entries are looked up as byte[] and directories as
 * subcontexts. Changes are kept in memory until flush writes the rebuilt archive back into the
 * parent (a file, or an entry of an enclosing archive); with autoFlush every change is written
 * at once.
 */
public class MemoryArchiveContext extends FlatMapContext
		implements LastModifiedContainer, LengthContainer, RelativeContext {
	private static final String MANIFEST = "META-INF/MANIFEST.MF";

	/**
	 * The entries of an archive: name to byte[] content and name to entry time. Directory entries
	 * are not kept.
	 */
	public static class Archive {
		Map entries = Collections.synchronizedMap(new LinkedHashMap());
		Map times = Collections.synchronizedMap(new HashMap());

		public Archive(byte[] data, int offset, int length) throws IOException {
			if (data == null || length == 0)
				return;
			ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data, offset, length));
			for (ZipEntry en; (en = in.getNextEntry()) != null;)
				if (!en.isDirectory()) {
					entries.put(en.getName(), in.readAllBytes());
					times.put(en.getName(), Long.valueOf(en.getTime()));
				}
			in.close();
		}

		/**
		 * Null when there is no such file entry.
		 */
		public ByteString getContent(String name) {
			byte[] b = (byte[]) entries.get(name);
			return b == null ? null : new ByteString(b);
		}

		/**
		 * The manifest goes first, as jar readers expect.
		 */
		public byte[] toByteArray() throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream zout = new ZipOutputStream(out);
			synchronized (entries) {
				if (entries.containsKey(MANIFEST))
					write(zout, MANIFEST);
				for (Iterator i = entries.keySet().iterator(); i.hasNext();) {
					String name = (String) i.next();
					if (!name.equals(MANIFEST))
						write(zout, name);
				}
			}
			zout.close();
			return out.toByteArray();
		}

		private void write(ZipOutputStream zout, String name) throws IOException {
			ZipEntry ze = new ZipEntry(name);
			Long time = (Long) times.get(name);
			if (time != null && time.longValue() > 0)
				ze.setTime(time.longValue());
			zout.putNextEntry(ze);
			zout.write((byte[]) entries.get(name));
			zout.closeEntry();
		}
	}

	protected Context parent;
	protected String name;
	protected boolean autoFlush;
	protected Archive archive;
	/**
	 * The archive bytes as last loaded or flushed; null means they are read from the parent.
	 */
	protected ByteString data;
	protected boolean modified;
	protected long loadedLastModified;

	/**
	 * Nothing is read here: the archive is loaded on first use. With data null it is read from
	 * parent's entry name; a missing entry gives an empty archive.
	 */
	public MemoryArchiveContext(Context parent, String name, byte[] data, int offset,
			int length, boolean autoFlush) throws NamingException, IOException {
		this.parent = parent;
		this.name = name;
		this.autoFlush = autoFlush;
		if (data != null)
			this.data = new ByteString(data, offset, length);
	}

	public Context getParent() {
		return parent;
	}

	public String getName() {
		return name;
	}

	public boolean getAutoFlush() {
		return autoFlush;
	}

	public void setAutoFlush(boolean autoFlush) {
		this.autoFlush = autoFlush;
	}

	public void load() throws NamingException, IOException {
		if (data == null && parent != null)
			data = readFromParent();
		archive = data == null ? new Archive(null, 0, 0)
				: new Archive(data.data, data.offset, data.length);
		bindings = archive.entries;
		modified = false;
		loadedLastModified = getLastModified();
	}

	private ByteString readFromParent() throws NamingException, IOException {
		if (parent instanceof MemoryArchiveContext)
			return ((MemoryArchiveContext) parent).lookupString(name);
		Object o;
		try {
			o = parent.lookup(name);
		} catch (NameNotFoundException e) {
			return null;
		}
		if (o instanceof byte[])
			return new ByteString((byte[]) o);
		if (o instanceof ByteString)
			return (ByteString) o;
		if (o instanceof File)
			return new ByteString(IOUtils.getContent((File) o));
		throw new NamingException(name + " is not an archive (" + o.getClass().getName() + ")");
	}

	/**
	 * Drops the loaded entries and unsaved changes; the next use reads the archive again.
	 */
	public synchronized void unload() {
		super.unload();
		archive = null;
		modified = false;
		if (parent != null)
			data = null;
	}

	/**
	 * False once the parent's copy of the archive changed after it was loaded here.
	 */
	public boolean isUpToDate() {
		if (archive == null)
			return true;
		if (parent instanceof MemoryArchiveContext
				&& !((MemoryArchiveContext) parent).isUpToDate())
			return false;
		try {
			return getLastModified() == loadedLastModified;
		} catch (IOException e) {
			return false;
		}
	}

	public synchronized Archive getArchive() throws NamingException {
		try {
			if (bindings == null)
				load();
		} catch (IOException e) {
			throw new NamingException("IO error: " + e.getMessage());
		}
		return archive;
	}

	/**
	 * The content of a file entry (a leading '/' is ignored), or null if there is none.
	 */
	public ByteString lookupString(String name) throws NamingException {
		if (name.startsWith("/"))
			name = name.substring(1);
		return getArchive().getContent(name);
	}

	/**
	 * The archive bytes, including unsaved changes.
	 */
	public synchronized ByteString getData() throws NamingException, IOException {
		Archive a = getArchive();
		if (modified || data == null)
			return new ByteString(a.toByteArray());
		return data;
	}

	protected void bindInternally(String name, Object object, boolean doCheckForExistence)
			throws NamingException {
		getArchive();
		byte[] content;
		if (object instanceof byte[])
			content = (byte[]) object;
		else if (object instanceof ByteString) {
			ByteString bs = (ByteString) object;
			content = Arrays.copyOfRange(bs.data, bs.offset, bs.offset + bs.length);
		} else if (object instanceof String)
			content = ((String) object).getBytes();
		else
			throw new NamingException("Bound objects must be of type byte[] (not "
					+ object.getClass().getName() + ")");
		super.bindInternally(name, content, doCheckForExistence);
		archive.times.put(name, Long.valueOf(System.currentTimeMillis()));
		modified = true;
	}

	public void rebind(String name, Object object) throws NamingException {
		bindInternally(name, object, false);
		save();
	}

	public void unbind(String name) throws NamingException {
		Archive a = getArchive();
		if (a.entries.remove(name) == null)
			throw new NameNotFoundException(name);
		a.times.remove(name);
		modified = true;
		save();
	}

	/**
	 * Moves a file entry, or a directory with everything below it.
	 */
	public synchronized void rename(String oldName, String newName) throws NamingException {
		Archive a = getArchive();
		Map moved = new LinkedHashMap();
		synchronized (a.entries) {
			for (Iterator i = a.entries.keySet().iterator(); i.hasNext();) {
				String n = (String) i.next();
				if (n.equals(oldName) || n.startsWith(oldName + "/"))
					moved.put(n, newName + n.substring(oldName.length()));
			}
			if (moved.isEmpty())
				throw new NameNotFoundException(oldName);
			for (Iterator i = moved.values().iterator(); i.hasNext();)
				if (a.entries.containsKey(i.next()))
					throw new NameAlreadyBoundException(newName);
			for (Iterator i = moved.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				a.entries.put(e.getValue(), a.entries.remove(e.getKey()));
				a.times.put(e.getValue(), a.times.remove(e.getKey()));
			}
		}
		modified = true;
		save();
	}

	/**
	 * Removes every entry below the directory. An absent directory is not an error. FlatMapContext
	 * declares no checked exceptions here, so a NamingException comes out as
	 * IllegalStateException.
	 */
	public synchronized void destroySubcontext(String name) {
		try {
			Archive a = getArchive();
			if (a.entries.containsKey(name))
				throw new NotContextException(name);
			String prefix = name + "/";
			synchronized (a.entries) {
				for (Iterator i = a.entries.keySet().iterator(); i.hasNext();) {
					String n = (String) i.next();
					if (n.startsWith(prefix)) {
						i.remove();
						a.times.remove(n);
						modified = true;
					}
				}
			}
			save();
		} catch (NamingException e) {
			throw new IllegalStateException("Naming error: " + e.getMessage(), e);
		}
	}

	/**
	 * A trailing '/' (as SubContext passes it) is dropped. As in destroySubcontext, a
	 * NamingException comes out as IllegalStateException.
	 */
	public NamingEnumeration listBindings(String name) {
		if (name.endsWith("/"))
			name = name.substring(0, name.length() - 1);
		String prefix = name.length() == 0 ? "" : name + "/";
		Map map = new TreeMap();
		try {
			for (NamingEnumeration e = list(name); e.hasMore();) {
				NameClassPair ncp = (NameClassPair) e.next();
				Object o = lookup(prefix + ncp.getName());
				map.put(ncp.getName(), new Object[] { o.getClass().getName(), o });
			}
		} catch (NamingException e) {
			throw new IllegalStateException("Naming error: " + e.getMessage(), e);
		}
		return new MapNamingEnumeration(map, true);
	}

	/**
	 * Called after every change: writes the archive back only with autoFlush.
	 */
	public void save() throws NamingException {
		if (autoFlush)
			flush();
	}

	/**
	 * Writes the rebuilt archive into the parent if anything changed.
	 */
	public synchronized void flush() throws NamingException {
		if (!modified)
			return;
		try {
			byte[] b = archive.toByteArray();
			if (parent != null)
				parent.rebind(name, b);
			data = new ByteString(b);
			modified = false;
			loadedLastModified = getLastModified();
		} catch (IOException e) {
			throw new NamingException("IO Error: " + e.getMessage());
		}
	}

	/**
	 * The time of the archive itself in its parent, 0 if unknown.
	 */
	public long getLastModified() throws IOException {
		return parent instanceof LastModifiedContainer
				? ((LastModifiedContainer) parent).getLastModified(name) : 0;
	}

	/**
	 * -1 when the entry is absent.
	 */
	public long getLastModified(String name) throws IOException {
		try {
			Long time = (Long) getArchive().times.get(name);
			return time != null ? time.longValue() : -1;
		} catch (NamingException e) {
			throw new IOException(e.getMessage());
		}
	}

	public boolean setLastModified(String name, long time) throws IOException {
		try {
			Archive a = getArchive();
			if (!a.entries.containsKey(name))
				return false;
			a.times.put(name, Long.valueOf(time));
			modified = true;
			save();
			return true;
		} catch (NamingException e) {
			throw new IOException(e.getMessage());
		}
	}

	public long getLength(String name) throws IOException {
		try {
			byte[] b = (byte[]) getArchive().entries.get(name);
			return b != null ? b.length : 0;
		} catch (NamingException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Opens a name beside this archive in its parent, e.g. a jar named in the manifest Class-Path.
	 */
	public Context getRelative(String name) throws NamingException {
		if (parent == null)
			throw new NamingException("Relative " + name + " of " + this + ": no parent");
		try {
			return ContextUtils.getContext(parent, name, autoFlush);
		} catch (IOException e) {
			throw new NamingException("IO Error: " + e.getMessage());
		}
	}

	public String getNameInNamespace() {
		return name;
	}

	public boolean equals(Object o) {
		if (!(o instanceof MemoryArchiveContext))
			return false;
		MemoryArchiveContext c = (MemoryArchiveContext) o;
		return name.equals(c.name) && (parent == null ? c.parent == null : parent.equals(c.parent));
	}

	public int hashCode() {
		return name.hashCode() + (parent == null ? 0 : parent.hashCode());
	}

	public String toString() {
		return parent + "/" + name + " archive";
	}
}
