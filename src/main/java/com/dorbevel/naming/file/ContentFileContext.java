/*
 * Directory-backed naming context whose files are read back as their raw bytes and whose bound
 * values are written out as bytes. Subdirectories come back as contexts of the same kind through
 * createContext.
 */
package com.dorbevel.naming.file;

import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * Files are looked up as their content (byte[]); byte[], ByteString and String values are
 * written as file content.
 */
public class ContentFileContext extends FileContext {
	public ContentFileContext(File file, Hashtable environment) {
		super(file, environment);
	}

	protected FileContext createContext(File dir) {
		return new ContentFileContext(dir, environment);
	}

	protected Object readObject(File f) throws IOException, NamingException {
		return com.dorbevel.io.IOUtils.getContent(f);
	}

	protected void writeObject(File f, Object object) throws IOException,
			NamingException {
		if (object instanceof byte[])
			write(f, (byte[]) object, 0, ((byte[]) object).length);
		else if (object instanceof ByteString) {
			ByteString bs = (ByteString) object;
			// Only the slice from offset for length bytes is written, so a ByteString over a
			// larger buffer stores just its own bytes.
			write(f, bs.data, bs.offset, bs.length);
		} else if (object instanceof String) {
			// Encoded with the platform default charset, so the stored bytes depend on the JVM's
			// settings.
			byte[] b = ((String) object).getBytes();
			write(f, b, 0, b.length);
		} else
			throw new NamingException("Bound objects must be of type byte[] (not "
					+ object.getClass().getName() + ")");
	}

	/**
	 * "[B" is the JVM's name for byte[], which list reports for every plain file.
	 */
	protected String getClassName() {
		return "[B";
	}
}
