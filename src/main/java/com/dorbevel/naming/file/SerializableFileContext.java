/*
 * Directory-backed naming context that stores each bound value as the Java serialization of one
 * object in its own file. On lookup it deserializes the file, resolving classes through the
 * thread's context class loader. Subdirectories become contexts of the same kind.
 */
package com.dorbevel.naming.file;

import com.dorbevel.io.ClassLoaderObjectInputStream;
import com.dorbevel.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * Each file holds one serialized object, read back with the thread's context class loader.
 */
public class SerializableFileContext extends FileContext {
	public SerializableFileContext(File file, Hashtable environment) {
		super(file, environment);
	}

	protected FileContext createContext(File dir) {
		return new SerializableFileContext(dir, environment);
	}

	protected Object readObject(File f) throws IOException, NamingException {
		// The whole file is read into memory before the object stream is built over it.
		ClassLoaderObjectInputStream in = new ClassLoaderObjectInputStream(
				new ByteArrayInputStream(IOUtils.getContent(f)), Thread.currentThread()
						.getContextClassLoader());
		try {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			// A class the loader cannot find becomes a NamingException with only the original
			// message.
			throw new NamingException("Class not found: " + e.getMessage());
		} finally {
			in.close();
		}
	}

	protected void writeObject(File f, Object object) throws IOException,
			NamingException {
		// Checked before serializing, so nothing is written for a non-serializable value and an
		// existing file keeps its content.
		if (!(object instanceof Serializable))
			throw new NamingException("Bound objects must be Serializable (not "
					+ object.getClass().getName() + ")");
		byte[] data = IOUtils.getSerialized(object);
		write(f, data, 0, data.length);
	}

	protected String getClassName() {
		return "java.io.Serializable";
	}
}
