/*
 * Maps naming operations onto a directory tree: a name is a path below the directory in file, a
 * plain file is a bound object and a directory is a subcontext. Lookups turn a name into a File
 * through getFile, then readObject turns that file into a value. bind and rebind go through
 * writeObject; subclasses replace it along with readObject, getClassName and createContext, so
 * subcontexts keep the same flavor. The only state is the directory and the environment table, and
 * each call checks the file system again.
 */
package com.dorbevel.naming.file;

import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.naming.FlatContext;
import com.dorbevel.naming.MapNamingEnumeration;
import com.dorbevel.naming.RelativeContext;
import com.dorbevel.util.LengthContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

/**
 * Naming context over a directory. Files are bound objects and directories are subcontexts. This
 * base class looks files up as java.io.File and binds File or byte[] values; subclasses change
 * readObject, writeObject and getClassName.
 */
public class FileContext extends FlatContext
		implements LastModifiedContainer, LengthContainer, RelativeContext {
	protected File file;
	protected Hashtable environment;

	/**
	 * The directory is not created here; createSubcontext and bind create what they need.
	 */
	public FileContext(File file, Hashtable environment) {
		this.file = file;
		this.environment = environment;
	}

	public File getFile() {
		return file;
	}

	/**
	 * The empty name stands for this directory itself; any other name, including one with
	 * separators such as "a/b", is resolved below it.
	 */
	protected File getFile(String name) {
		return name.length() == 0 ? file : new File(file, name);
	}

	/**
	 * The subcontext for a directory, of the same flavor as this context.
	 */
	protected FileContext createContext(File dir) {
		return new FileContext(dir, environment);
	}

	protected Object readObject(File f) throws IOException, NamingException {
		return f;
	}

	protected void writeObject(File f, Object object) throws IOException,
			NamingException {
		byte[] data;
		if (object instanceof byte[])
			data = (byte[]) object;
		else if (object instanceof File)
			data = com.dorbevel.io.IOUtils.getContent((File) object);
		else
			throw new NamingException("Bound objects must be of type File or byte[] (not "
					+ object.getClass().getName() + ")");
		write(f, data, 0, data.length);
	}

	/**
	 * The class name a listing gives for a file.
	 */
	protected String getClassName() {
		return "java.io.File";
	}

	protected static void write(File f, byte[] data, int offset, int length)
			throws IOException {
		com.dorbevel.io.IOUtils.makePath(f);
		// FileOutputStream truncates an existing file, so rebind replaces content rather than
		// appending; the stream is closed even if the write throws.
		OutputStream out = new FileOutputStream(f);
		try {
			out.write(data, offset, length);
		} finally {
			out.close();
		}
	}

	public Object lookup(String name) throws NamingException {
		File f = getFile(name);
		// Directories are checked first so they resolve to contexts; the empty name returns this
		// same instance rather than a new one.
		if (f.isDirectory())
			return name.length() == 0 ? this : createContext(f);
		if (!f.exists())
			throw new NameNotFoundException(name);
		try {
			return readObject(f);
		} catch (IOException e) {
			// The IOException is reduced to its message; the NamingException is built without a
			// cause.
			throw new NamingException("IO Error: " + e.getMessage());
		}
	}

	public Object lookupLink(String name) throws NamingException {
		return lookup(name);
	}

	public void bind(String name, Object object) throws NamingException {
		// exists() is also true for a directory, so binding over a subcontext fails here; the
		// write itself is left to rebind.
		if (getFile(name).exists())
			throw new NameAlreadyBoundException(name);
		rebind(name, object);
	}

	public void rebind(String name, Object object) throws NamingException {
		// Null is rejected up front, so writeObject implementations can call methods on the value
		// without checking.
		if (object == null)
			throw new NullPointerException("value");
		File f = getFile(name);
		// A directory is refused before writeObject runs, since a file write cannot replace it.
		if (f.isDirectory())
			throw new NamingException(name + " is a directory");
		try {
			writeObject(f, object);
		} catch (IOException e) {
			throw new NamingException("IO Error: " + e.getMessage());
		}
	}

	/**
	 * Removes a file, or a directory with its content. An absent name is not an error.
	 */
	public void unbind(String name) throws NamingException {
		File f = getFile(name);
		if (f.isDirectory())
			destroySubcontext(name);
		else if (f.exists() && !f.delete())
			throw new NamingException("Unable to delete " + f);
	}

	public void rename(String oldName, String newName) throws NamingException {
		File from = getFile(oldName);
		File to = getFile(newName);
		// Both checks run before any change, so a missing source or an existing target leaves the
		// tree untouched; renameTo can still fail, for example across file systems.
		if (!from.exists())
			throw new NameNotFoundException(oldName);
		if (to.exists())
			throw new NameAlreadyBoundException(newName);
		try {
			com.dorbevel.io.IOUtils.makePath(to);
		} catch (IOException e) {
			throw new NamingException(e.getMessage());
		}
		if (!from.renameTo(to))
			throw new NamingException("Unable to rename " + from + " to " + to);
	}

	/**
	 * Shared by list and listBindings: a missing name gives NameNotFoundException and a plain file
	 * gives NotContextException.
	 */
	protected File getDirectory(String name) throws NamingException {
		File dir = getFile(name);
		if (!dir.exists())
			throw new NameNotFoundException(name);
		if (!dir.isDirectory())
			throw new NotContextException(name);
		return dir;
	}

	/**
	 * Names in alphabetical order.
	 */
	public NamingEnumeration list(String name) throws NamingException {
		// listFiles returns null on an I/O error, which the loop treats as an empty listing; the
		// TreeMap sorts by String order, so "B" comes before "a".
		File[] files = getDirectory(name).listFiles();
		Map map = new TreeMap();
		for (int i = 0; files != null && i < files.length; i++)
			map.put(files[i].getName(), files[i].isDirectory()
					? "javax.naming.Context" : getClassName());
		return new MapNamingEnumeration(map, false);
	}

	public NamingEnumeration listBindings(String name) throws NamingException {
		File[] files = getDirectory(name).listFiles();
		// Child names are built relative to this context so lookup can resolve them: name "conf"
		// and child "a.xml" give "conf/a.xml".
		String prefix = name.length() == 0 ? "" : name + "/";
		Map map = new TreeMap();
		for (int i = 0; files != null && i < files.length; i++) {
			// Each child is fully looked up, so files go through readObject (for content contexts,
			// their whole content is read) and directories become new contexts.
			Object o = lookup(prefix + files[i].getName());
			// Each entry pairs the runtime class name of the looked-up object with the object,
			// unlike list, which reports the fixed name from getClassName.
			map.put(files[i].getName(), new Object[] { o.getClass().getName(), o });
		}
		return new MapNamingEnumeration(map, true);
	}

	public Context createSubcontext(String name) throws NamingException {
		File dir = getFile(name);
		if (dir.exists())
			throw new NameAlreadyBoundException(name);
		// mkdirs also creates missing parent directories, so "a/b/c" works when only this
		// directory exists; a false result is reported as failure.
		if (!dir.mkdirs())
			throw new NamingException("Unable to create directory " + dir);
		return createContext(dir);
	}

	/**
	 * Deletes the directory and everything in it. An absent name is not an error.
	 */
	public void destroySubcontext(String name) throws NamingException {
		File dir = getFile(name);
		if (!dir.exists())
			return;
		if (!dir.isDirectory())
			throw new NotContextException(name);
		if (!delete(dir))
			throw new NamingException("Unable to delete " + dir);
	}

	/**
	 * Deletes children before their directory because File.delete refuses a non-empty directory; a
	 * child's failure is not returned, but it leaves the parent non-empty, so the final delete
	 * reports it.
	 */
	private static boolean delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		return f.delete();
	}

	public Object addToEnvironment(String key, Object value) {
		// The environment can be null when the context was constructed that way; it is created on
		// the first add.
		if (environment == null)
			environment = new Hashtable();
		return environment.put(key, value);
	}

	public Object removeFromEnvironment(String key) {
		return environment == null ? null : environment.remove(key);
	}

	public Hashtable getEnvironment() {
		// A clone is returned, so changes to the result do not reach this context's table.
		return environment == null ? new Hashtable() : (Hashtable) environment.clone();
	}

	public void close() {
	}

	public String getNameInNamespace() {
		return file.getPath();
	}

	/**
	 * 0 when the file does not exist.
	 */
	public long getLastModified(String name) {
		return getFile(name).lastModified();
	}

	public boolean setLastModified(String name, long time) {
		return getFile(name).setLastModified(time);
	}

	public long getLength(String name) {
		return getFile(name).length();
	}

	/**
	 * Resolves a name beside this directory, as ArchiveContext does beside its archive. A
	 * directory gives a context of this flavor; a file gives an archive context through
	 * ContextUtils.
	 */
	public Context getRelative(String name) throws NamingException {
		// Siblings are resolved against the parent of this directory: name "other" beside
		// "/data/site" means "/data/other".
		File parent = file.getAbsoluteFile().getParentFile();
		File f = new File(parent, name);
		// A name that leads back to this directory is refused rather than giving a second context
		// for it.
		if (f.equals(file.getAbsoluteFile()))
			throw new NamingException("Relative was myself");
		if (!f.exists())
			throw new NamingException("Relative " + name + " does not exist (" + f + ")");
		if (f.isDirectory())
			return createContext(f);
		try {
			return com.dorbevel.naming.ContextUtils.getContext(f.toURI().toURL(), false);
		} catch (IOException e) {
			throw new NamingException("IO Error: " + e.getMessage());
		}
	}

	public boolean equals(Object o) {
		// Equal only with the same concrete class and path, so a content context and a
		// serializable context over one directory differ; File.equals compares path names, not the
		// directories they denote.
		return o != null && o.getClass() == getClass()
				&& ((FileContext) o).file.equals(file);
	}

	public int hashCode() {
		return file.hashCode();
	}

	public String toString() {
		return file.getPath();
	}
}
