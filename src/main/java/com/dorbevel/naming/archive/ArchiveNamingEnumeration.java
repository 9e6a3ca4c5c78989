package com.dorbevel.naming.archive;

import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;

/**
 * Lists zip entries of one archive directory as name/class pairs. Entries ending in '/' are
 * subdirectories (class javax.naming.Context); the names are given without their directory
 * prefix.
 */
public class ArchiveNamingEnumeration implements NamingEnumeration {
	private Iterator entries;
	private String className;

	public ArchiveNamingEnumeration(List entries, ArchiveContext context) {
		this.entries = entries.iterator();
		if (context instanceof ContentArchiveContext)
			className = "[B";
		else if (context instanceof SerializableArchiveContext)
			className = "java.io.Serializable";
		else
			className = ZipEntry.class.getName();
	}

	public boolean hasMore() {
		return entries.hasNext();
	}

	public boolean hasMoreElements() {
		return entries.hasNext();
	}

	public Object nextElement() {
		return next();
	}

	public Object next() {
		String name = ((ZipEntry) entries.next()).getName();
		boolean directory = name.endsWith("/");
		if (directory)
			name = name.substring(0, name.length() - 1);
		name = name.substring(name.lastIndexOf('/') + 1);
		return new NameClassPair(name, directory ? "javax.naming.Context" : className);
	}

	public void close() {
	}
}
