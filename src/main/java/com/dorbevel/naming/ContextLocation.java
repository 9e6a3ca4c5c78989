/*
 * Records where a naming context came from, with context, source context, code source and
 * protection domain in public fields, and lazily reads and caches the manifest at
 * META-INF/MANIFEST.MF inside the context. getManifest loads it at most once until cleanManifest
 * resets the cache; getManifestAttribute reads main attributes through it.
 */
package com.dorbevel.naming;

import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.naming.Context;
import javax.naming.NamingException;

public class ContextLocation {
	public Context				context;
	public Context				sourceContext;
	public CodeSource			codeSource;
	public ProtectionDomain domain;

	/**
	 * Cached manifest; stays null when none was found, so manifest_loaded, not this field, tells
	 * whether loading was attempted.
	 */
	private Manifest not_loaded_yet = null;

	private boolean manifest_loaded = false;

	public String toString() {
		return "[" + context + "]";
	}

	private InputStream getManifestData() throws IOException, NamingException {
		if (context instanceof MemoryArchiveContext) {
			ByteString bs = ((MemoryArchiveContext) context).getArchive().getContent("META-INF/MANIFEST.MF");
			if (bs != null)
				return new ByteArrayInputStream(bs.data, bs.offset, bs.length);
			return null;
		}
		else
			return new ByteArrayInputStream((byte[]) context.lookup("META-INF/MANIFEST.MF"));
	}

	public String getManifestAttribute(Attributes.Name name) throws IOException, NamingException {
		Manifest man = getManifest();
		if (man != null)
			return man.getMainAttributes().getValue(name);
		return null;
	}

	public synchronized Manifest getManifest() throws IOException, NamingException {
		InputStream in = null;
		try {
			if (!manifest_loaded) {
				// The flag is set before reading, so a failed load isn't retried until
				// cleanManifest.
				manifest_loaded = true;
				in = getManifestData();
				if (in != null) {
					not_loaded_yet = new Manifest(in);
					in.close();
				}
			}
			return not_loaded_yet;
		}
		finally {
			if (in != null)
				in.close();
		}
	}

	public synchronized void cleanManifest() {
		not_loaded_yet = null;
		manifest_loaded = false;
	}
}
