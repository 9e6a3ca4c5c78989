/*
 * Archive context whose values are raw bytes: lookup reads an entry's full content into a byte
 * array, and binding accepts byte arrays or strings and writes them as the entry body.
 */
package com.dorbevel.naming.archive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.NamingException;

public class ContentArchiveContext extends ArchiveContext {
	public ContentArchiveContext(File archive, boolean burst) {
		super(archive, burst);
	}

	protected Object getObject(ZipEntry en) throws IOException, NamingException {
		// The buffer is sized from the entry's recorded size. The loop reads until the buffer is
		// full or the stream ends, since one read may return fewer bytes.
		byte content[] = new byte[(int) en.getSize()];
		InputStream in = getZip().getInputStream(en);
		try {
			int current = 0;
			int max = 0;
			for (; current < content.length
					&& (max = in.read(content, current, content.length - current)) >= 0; current += max) {
			}
		} finally {
			if (in != null)
				in.close();
		}
		return content;
	}

	protected void writeObject(ZipOutputStream zout, String name,
			Object object) throws IOException, NamingException {
		byte o[];
		if (object instanceof byte[])
			o = (byte[]) object;
		else if (object instanceof String)
			o = ((String) object).getBytes();
		else {
			// Any other type clears the staged map and aborts the rewrite with an error naming the
			// rejected class.
			newEntries = null;
			throw new NamingException(
					(new StringBuffer())
							.append(
									"Bound objects must be of type byte[] (not ")
							.append(object.getClass().getName()).append(")")
							.toString());
		}
		ZipEntry ze = new ZipEntry(name);
		zout.putNextEntry(ze);
		zout.write(o);
		zout.closeEntry();
	}
}
