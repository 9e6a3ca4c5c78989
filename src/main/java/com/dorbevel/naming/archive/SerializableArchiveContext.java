/*
 * Stores bound objects in a zip archive, one Java-serialized object per entry. writeObject
 * serializes a value into a new entry of the archive being written. getObject deserializes an
 * entry back, resolving classes through the calling thread's context class loader.
 */
package com.dorbevel.naming.archive;

import com.dorbevel.io.ClassLoaderObjectInputStream;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.NamingException;

/**
 * Each entry holds one serialized object, read back with the thread's context class loader.
 */
public class SerializableArchiveContext extends ArchiveContext {
	public SerializableArchiveContext(File archive, boolean burst) {
		super(archive, burst);
	}

	protected Object getObject(ZipEntry en) throws IOException, NamingException {
		ClassLoaderObjectInputStream in = new ClassLoaderObjectInputStream(getZip()
				.getInputStream(en), Thread.currentThread().getContextClassLoader());
		try {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			// A class the loader cannot find becomes a NamingException that carries only the
			// original message.
			throw new NamingException("Class not found: " + e.getMessage());
		} finally {
			in.close();
		}
	}

	protected void writeObject(ZipOutputStream zout, String name, Object object)
			throws IOException, NamingException {
		if (!(object instanceof Serializable)) {
			// As in ContentArchiveContext: the pending writes are dropped and the file is kept.
			newEntries = null;
			throw new NamingException("Bound objects must be Serializable (not "
					+ object.getClass().getName() + ")");
		}
		zout.putNextEntry(new ZipEntry(name));
		// Not closed, because closing it would also close zout and end the whole archive; flushing
		// pushes its buffered bytes into the entry before closeEntry.
		ObjectOutputStream out = new ObjectOutputStream(zout);
		out.writeObject(object);
		out.flush();
		zout.closeEntry();
	}
}
