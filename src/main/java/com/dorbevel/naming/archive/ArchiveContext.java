/*
 * Exposes a zip archive as a flat JNDI naming context: names are entry paths, and directories are
 * implied by "/" prefixes or empty entries. Writes are staged in a map of pending entries.
 * flushCache then rebuilds the whole archive in memory by copying the untouched existing entries
 * and appending the staged ones, and overwrites the file. endMode runs after each operation but
 * flushes and closes the shared ZipFile only when burst mode is off or the call is forced.
 * Subclasses decide how entries become objects through getObject and writeObject.
 */
package com.dorbevel.naming.archive;

import com.dorbevel.io.IOUtils;
import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.naming.AwareSubContext;
import com.dorbevel.naming.FlatContext;
import com.dorbevel.naming.RelativeContext;
import com.dorbevel.naming.file.ContentFileContext;
import com.dorbevel.naming.file.FileContext;
import com.dorbevel.naming.file.SerializableFileContext;
import com.dorbevel.util.LengthContainer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;

public class ArchiveContext extends FlatContext
		implements LastModifiedContainer, LengthContainer, RelativeContext {
	/**
	 * Sentinels compared by identity in the write map: REMOVE_OBJECT drops a name,
	 * DESTROY_DIRECTORY requests removal of a whole subtree, and BYTEARRAY_DIRECTORY marks a new
	 * directory entry.
	 */
	private static final Object REMOVE_OBJECT = new Object();
	private static final Object DESTROY_DIRECTORY = new Object();
	private static final byte BYTEARRAY_DIRECTORY[] = new byte[0];
	/**
	 * Results of exists(): no entry, an entry with content, or a directory (an empty entry, or a
	 * prefix of other entries).
	 */
	private static final int EXISTS_NO = 0;
	private static final int EXISTS_OBJECT = 1;
	private static final int EXISTS_CONTEXT = 2;
	/**
	 * Pending changes keyed by entry name. It is null when nothing is staged, is created lazily by
	 * getWriteMap and is reset to null after each flush.
	 */
	protected Map newEntries;
	/**
	 * Subtree to leave out of the next rewrite; flushCache clears it.
	 */
	protected String deleteDirectory;
	protected File file;
	protected ZipFile zip;
	/**
	 * When true, staged writes and the open ZipFile persist between operations until a forced
	 * endMode, setBurstMode, setReadMode or close.
	 */
	protected boolean burstMode;

	public ArchiveContext(File archive, boolean burst) {
		burstMode = true;
		file = archive;
		burstMode = burst;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Runs endMode at once, so turning burst mode off flushes pending writes and closes the
	 * archive.
	 */
	public synchronized void setBurstMode(boolean f) throws NamingException {
		burstMode = f;
		endMode();
	}

	public String getNameInNamespace() throws NamingException {
		return file != null ? file.getPath() : null;
	}

	/**
	 * Default mapping returns the raw ZipEntry; subclasses override it to read content.
	 */
	protected Object getObject(ZipEntry en) throws IOException, NamingException {
		return en;
	}

	/**
	 * Default writes only an empty entry under the name and ignores the object's content.
	 */
	protected void writeObject(ZipOutputStream zout, String name,
			Object object) throws IOException, NamingException {
		ZipEntry ze = new ZipEntry(name);
		zout.putNextEntry(ze);
		zout.closeEntry();
	}

	public void rebind(String name, Object object) throws NamingException {
		if (object == null) throw new NullPointerException("value");
		else {
			bind(name, object, true);
			return;
		}
	}

	/**
	 * A forced bind of null stages REMOVE_OBJECT, so the entry is skipped when the archive is
	 * rewritten.
	 */
	public void unbind(String name) throws NamingException {
		bind(name, null, true);
	}

	public void bind(String name, Object object) throws NamingException {
		if (object == null) throw new NullPointerException("value");
		else {
			bind(name, object, false);
			return;
		}
	}

	/**
	 * Opens lazily and caches the ZipFile; endMode and flushCache close and null it, so the next
	 * call reopens the updated file.
	 */
	public ZipFile getZip() throws IOException {
		if (zip == null)
			zip = new ZipFile(file);
		return zip;
	}

	public Map getWriteMap() {
		if (newEntries == null)
			newEntries = new HashMap();
		return newEntries;
	}

	/**
	 * A present entry counts as an object only if its size is positive, so an empty entry reads as
	 * a context. Otherwise any entry starting with name + "/" makes it a context; for example, "a"
	 * is a context when "a/b.txt" exists. If the archive file is missing, nothing exists.
	 */
	protected int exists(String name) throws IOException {
		if (file.exists()) {
			ZipEntry en = getZip().getEntry(name);
			if (en != null)
				return en.getSize() > 0L ? EXISTS_OBJECT : EXISTS_CONTEXT;
			String fullname = name.concat("/");
			Enumeration e = getZip().entries();
			do {
				if (!e.hasMoreElements())
					break;
				en = (ZipEntry) e.nextElement();
				if (en.getName().startsWith(fullname))
					return EXISTS_CONTEXT;
			} while (true);
		}
		return EXISTS_NO;
	}

	/**
	 * Existence is checked against the archive on disk, not against staged entries. With force
	 * false, existing names are rejected, and null stages a removal. The finally block always
	 * calls endMode, so in non-burst mode each write is flushed at once. A subcontext is returned
	 * only for a new directory.
	 */
	public Object bind(String name, Object object, boolean force)
			throws NamingException {
		try {
			int exists;
			try {
				exists = exists(name);
				if (object == DESTROY_DIRECTORY) {
					if (exists == EXISTS_CONTEXT) {
						// Forced through endMode(true) even in burst mode. getWriteMap makes
						// newEntries non-null so that flushCache actually rewrites the file and
						// honours deleteDirectory.
						deleteDirectory = name;
						getWriteMap();
						endMode(true);
						return null;
					}
					if (exists == EXISTS_OBJECT)
						throw new NotContextException(name);
					else
						throw new NameNotFoundException(name);
				}
				if (object == BYTEARRAY_DIRECTORY && exists != EXISTS_NO)
					throw new NameAlreadyBoundException(name);
				if (!force && exists != EXISTS_NO)
					throw new NameAlreadyBoundException(name);
				if (object == null)
					getWriteMap().put(name, REMOVE_OBJECT);
				else
					getWriteMap().put(name, object);
			} catch (IOException i) {
				throw new NamingException("IO Error: " + i.getMessage());
			}
		} finally {
			endMode();
		}
		return object == BYTEARRAY_DIRECTORY ? new AwareSubContext(
				this, name) : null;
	}

	protected void endMode() throws NamingException {
		endMode(false);
	}

	/**
	 * force bypasses burst mode. Pending entries are flushed before the ZipFile is closed, and
	 * newEntries is cleared even if flushing fails.
	 */
	protected void endMode(boolean force) throws NamingException {
		if (burstMode && !force)
			return;
		if (newEntries != null)
			try {
				flushCache();
			} catch (IOException i) {
				throw new NamingException("IO Error: " + i.getMessage());
			} finally {
				newEntries = null;
			}
		if (zip != null)
			try {
				zip.close();
				zip = null;
			} catch (IOException i) {
				zip = null;
				throw new NamingException("IO Error: " + i.getMessage());
			}
	}

	public synchronized void rename(String oldName, String newName)
			throws NamingException {
		byte data[] = null;
	}

	/**
	 * Copies every existing entry that is neither staged nor inside deleteDirectory, then appends
	 * the staged entries. Skipping the staged names lets the new values replace the old ones. The
	 * zip field is used directly after getZip has opened it.
	 */
	protected void writeEntries(ZipOutputStream zout) throws IOException,
			NamingException {
		if (file.exists()) {
			Enumeration e = getZip().entries();
			do {
				if (!e.hasMoreElements())
					break;
				ZipEntry en = (ZipEntry) e.nextElement();
				if (!getWriteMap().containsKey(en.getName())
						&& (deleteDirectory == null || !(en.getName().equals(deleteDirectory)
								|| en.getName().startsWith(deleteDirectory + "/")))) {
					// A known size fills the buffer in a loop, because read may return fewer bytes
					// than asked. A size of zero or unknown (-1) falls back to IOUtils.getContent.
					int length = (int) en.getSize();
					InputStream in = zip.getInputStream(en);
					byte content[];
					if (length > 0) {
						content = new byte[length];
						int current = 0;
						int max = 0;
						for (; current < length
								&& (max = in.read(content, current,
										content.length - current)) >= 0; current += max) {
						}
					} else {
						content = com.dorbevel.io.IOUtils.getContent(in);
					}
					in.close();
					ZipEntry ze = new ZipEntry(en.getName());
					ze.setSize(content.length);
					zout.putNextEntry(ze);
					zout.write(content);
					zout.flush();
					zout.closeEntry();
				}
			} while (true);
		}
		for (Iterator e2 = getWriteMap().entrySet().iterator(); e2.hasNext();) {
			Map.Entry entry = (Map.Entry) e2.next();
			if (entry.getValue() == REMOVE_OBJECT)
				continue;
			String name = (String) entry.getKey();
			// New directories are written as name + "/" with no data; for example, "docs" becomes
			// "docs/".
			if (entry.getValue() == BYTEARRAY_DIRECTORY) {
				zout.putNextEntry(new ZipEntry((new StringBuffer()).append(
						name).append('/').toString()));
				zout.flush();
				zout.closeEntry();
			} else {
				writeObject(zout, name, entry.getValue());
			}
		}
	}

	/**
	 * Flushes any staged writes, then in burst mode keeps a freshly opened ZipFile for the
	 * following reads.
	 */
	public void setReadMode() throws NamingException {
		try {
			flushCache();
			if (zip == null && burstMode)
				zip = new ZipFile(file);
		} catch (IOException i) {
			throw new NamingException("IO Error: " + i.getMessage());
		}
	}

	/**
	 * The new archive is built fully in memory before the file is opened for writing. The cached
	 * ZipFile is closed first because it still reads the old file. Staged state is cleared in
	 * finally, whether or not writing succeeds.
	 */
	protected void flushCache() throws IOException, NamingException {
		if (newEntries != null)
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ZipOutputStream zout = new ZipOutputStream(out);
				writeEntries(zout);
				zout.flush();
				zout.close();
				byte data[] = out.toByteArray();
				if (zip != null) {
					zip.close();
					zip = null;
				}
				FileOutputStream real = new FileOutputStream(file);
				real.write(data);
				real.close();
			} finally {
				newEntries = null;
				deleteDirectory = null;
			}
	}

	/**
	 * An empty name is this context. A missing entry that is a directory prefix, with a name not
	 * ending in ".class", becomes a subcontext. A non-empty, non-directory entry goes through
	 * getObject, and then the archive is force-closed. Zero-sized entries become subcontexts.
	 */
	public synchronized Object lookup(String name) throws NamingException {
		Object result;
		if (name.equals(""))
			return this;
		try {
			setReadMode();
			if (zip == null)
				zip = new ZipFile(file);
			ZipEntry en = zip.getEntry(name);
			if (en == null) {
				if (!name.endsWith(".class")
						&& containsDirectory(name, zip.entries())) {
					AwareSubContext subcontext = new AwareSubContext(this, name);
					return subcontext;
				}
				throw new NameNotFoundException(name);
			}
			if (en.getSize() > 0L && !en.isDirectory()) {
				Object object = getObject(en);
				endMode(true);
				if (zip != null)
					zip.close();
				zip = null;
				return object;
			}
			AwareSubContext subcontext = new AwareSubContext(this, name);
			result = subcontext;
		} catch (IOException i) {
			throw new NamingException("IO Error: " + i.getMessage());
		} finally {
			endMode();
		}
		return result;
	}

	/**
	 * Lists direct children only: an entry whose last "/" sits at name.length() is a child. For
	 * example, listing "a" over "a/x.txt" and "a/b/y.txt" adds "a/x.txt" as an entry, while
	 * "a/b/y.txt" reaches the else branch and yields "a/b". The directory's own "a/" entry is
	 * skipped by the length check. At the root, names without "/" are children.
	 */
	public synchronized NamingEnumeration list(String name)
			throws NamingException {
		List enumeration;
		List directories;
		try {
			enumeration = new ArrayList();
			directories = new ArrayList();
			String dirPath = name.equals("") ? name : (new StringBuffer()).append(name)
					.append("/").toString();
			setReadMode();
			if (zip == null)
				zip = new ZipFile(file);
			Enumeration e = zip.entries();
			do {
				if (!e.hasMoreElements())
					break;
				ZipEntry en = (ZipEntry) e.nextElement();
				String entryName = en.getName();
				if (entryName.startsWith(dirPath))
					if (entryName.lastIndexOf('/') == name.length()
							|| name.length() == 0
							&& entryName.lastIndexOf('/') < 0) {
						if (en.getSize() > 0L)
							enumeration.add(en);
						else if (entryName.length() != name.length() + 1
								&& !directories.contains(en.getName()))
							directories.add(en.getName());
					} else {
						String subdir = entryName.substring(0, entryName
								.indexOf('/', name.length() + 1));
						if (!directories.contains(subdir))
							directories.add(subdir);
					}
			} while (true);
			// Collected directories are returned as synthetic entries with a trailing "/".
			for (int i = 0; i < directories.size(); i++)
				enumeration.add(new ZipEntry((new StringBuffer()).append(
						(String) directories.get(i)).append("/").toString()));

			ArchiveNamingEnumeration naming = new ArchiveNamingEnumeration(
					enumeration, this);
			return naming;
		} catch (IOException i) {
			throw new NamingException("IO Error: " + i.getMessage());
		} finally {
			endMode();
		}
	}

	/**
	 * True when an entry lies under name + "/", or when it is exactly name with no content. It
	 * consumes the enumeration it is given.
	 */
	protected boolean containsDirectory(String name, Enumeration entries) {
		do {
			if (!entries.hasMoreElements())
				break;
			ZipEntry zipEntry = (ZipEntry) entries.nextElement();
			String entryName = zipEntry.getName();
			if (entryName.startsWith(name)
					&& (entryName.startsWith((new StringBuffer()).append(
							name).append("/").toString()) || entryName.length() == name
							.length() && zipEntry.getSize() <= 0L))
				return true;
		} while (true);
		return false;
	}

	public synchronized NamingEnumeration listBindings(String name)
			throws NamingException {
		throw new OperationNotSupportedException("Listing not supported");
	}

	public synchronized void destroySubcontext(String name)
			throws NamingException {
		bind(name, DESTROY_DIRECTORY, true);
	}

	public synchronized Context createSubcontext(String name)
			throws NamingException {
		// Fails if the name already exists. The cast holds because bind returns an AwareSubContext
		// for BYTEARRAY_DIRECTORY.
		return (Context) bind(name, BYTEARRAY_DIRECTORY, false);
	}

	public synchronized Object lookupLink(String name) throws NamingException {
		throw new OperationNotSupportedException("lookupLink() not supported");
	}

	public Object addToEnvironment(String key, Object value)
			throws NamingException {
		// Only "burstmode" is read, through Boolean.valueOf, so any value other than "true" in any
		// case turns burst mode off. Setting it here does not flush.
		if (key.equals("burstmode"))
			burstMode = Boolean.valueOf(value.toString()).booleanValue();
		return null;
	}

	public Object removeFromEnvironment(String key) throws NamingException {
		return null;
	}

	public Hashtable getEnvironment() throws NamingException {
		return new Hashtable();
	}

	/**
	 * Flushes staged writes and closes the ZipFile whatever the burst mode.
	 */
	public void close() throws NamingException {
		try {
			flushCache();
			if (zip != null)
				zip.close();
			zip = null;
		} catch (IOException i) {
			zip = null;
			throw new NamingException("IO Error: " + i.getMessage());
		}
	}

	public boolean setLastModified(String name, long time) {
		return false;
	}

	/**
	 * Unknown names give -1. endMode runs after the lookup, so a non-burst context closes the
	 * archive again.
	 */
	public long getLastModified(String name) throws IOException {
		try {
			if (zip == null)
				zip = new ZipFile(file);
			ZipEntry en = zip.getEntry(name);
			endMode();
			return en != null ? en.getTime() : -1L;
		} catch (NamingException i) {
			throw new IOException(i.getMessage());
		}
	}

	/**
	 * Unknown names give 0.
	 */
	public long getLength(String name) throws IOException {
		if (zip == null)
			zip = new ZipFile(file);
		ZipEntry en = zip.getEntry(name);
		try {
			endMode();
			return en != null ? en.getSize() : 0L;
		} catch (NamingException i) {
			throw new IOException(i.getMessage());
		}
	}

	/**
	 * Equality and hashCode depend only on the archive file.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof ArchiveContext))
			return false;
		else
			return ((ArchiveContext) o).file.equals(file);
	}

	public int hashCode() {
		return file.hashCode() + 5;
	}

	/**
	 * Resolves a sibling of the archive in the same directory; for example, "/data/a.zip" with
	 * "b.zip" gives "/data/b.zip". A directory becomes a file context and a file becomes an
	 * archive context, matching this object's content or serializable kind, with burst mode off.
	 */
	public Context getRelative(String name) throws NamingException {
		if (name.equals(file.getName()))
			throw new NamingException("Relative was myself");
		String n = (new StringBuffer())
				.append(
						file.getPath().substring(
								0,
								file.getPath().lastIndexOf(File.separator) + 1))
				.append(name).toString();
		File fil = new File(n);
		if (!fil.exists())
			throw new NamingException((new StringBuffer()).append("Relative ")
					.append(name).append(" does not exist (").append(fil)
					.append(")").toString());
		if (fil.isDirectory()) {
			if (this instanceof ContentArchiveContext)
				return new ContentFileContext(fil, null);
			if (this instanceof SerializableArchiveContext)
				return new SerializableFileContext(fil, null);
			else
				return new FileContext(fil, null);
		}
		if (this instanceof ContentArchiveContext)
			return new ContentArchiveContext(fil, false);
		if (this instanceof SerializableArchiveContext)
			return new SerializableArchiveContext(fil, false);
		else
			return new ArchiveContext(fil, false);
	}

	public String toString() {
		return (new StringBuffer()).append(file).append(" archive")
				.toString();
	}
}
