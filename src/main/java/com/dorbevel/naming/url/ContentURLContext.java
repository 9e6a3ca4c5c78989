package com.dorbevel.naming.url;

import com.dorbevel.io.IOUtils;

import java.io.IOException;
import java.net.URL;

/**
 * Names are looked up as the content (byte[]) found at their URL.
 */
public class ContentURLContext extends URLContext {
	public ContentURLContext(URL url) {
		super(url);
	}

	protected URLContext createContext(URL url) {
		return new ContentURLContext(url);
	}

	protected Object readObject(URL url) throws IOException {
		return IOUtils.getContent(url);
	}
}
