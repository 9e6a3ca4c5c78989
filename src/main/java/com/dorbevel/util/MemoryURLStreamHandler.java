/*
 * Serves URL content from memory. Without a location name, every connection gets the same byte
 * range. With one, a URL whose path matches the name gets the stored bytes. Any other path is
 * looked up in the location's naming context and its result is turned into bytes for a new
 * connection.
 */
package com.dorbevel.util;

import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.ContextLocation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.naming.NamingException;

public class MemoryURLStreamHandler extends URLStreamHandler {
    byte[] content;
    int offset;
    int length;
    ContextLocation location;
    String locationName;

    public MemoryURLStreamHandler(byte[] content) {
        // Covers the whole array; the array is shared with each connection rather than copied.
        this(content, 0, content.length);
    }

    public MemoryURLStreamHandler(byte[] content, int offset, int length) {
        this.content = content;
        this.offset = offset;
        this.length = length;
    }

    public MemoryURLStreamHandler(byte[] content, ContextLocation loc, String name) {
        this(content);
        this.location = loc;
        this.locationName = name;
    }

    public URLConnection openConnection(URL url) throws IOException {
        if (this.locationName == null) {
            return new MemoryURLConnection(url, this.content, this.offset, this.length);
        } else {
            // Drops the leading '/' of the URL path, so "/a.xml" is compared as "a.xml".
            String file = url.getFile().substring(1);
            if (file.equals(this.locationName)) {
                return new MemoryURLConnection(url, this.content, this.offset, this.length);
            } else {
                try {
                    Object object = this.location.context.lookup(file);
                    byte[] data = null;
                    // Byte arrays are used as is, streams are read fully, and any other object is
                    // serialized.
                    if (object instanceof byte[])
                        data = (byte[]) object;
                    else if (object instanceof InputStream)
                        data = IOUtils.getContent((InputStream) object);
                    else
                        data = IOUtils.getSerialized(object);
                    return new MemoryURLConnection(url, data, 0, data.length);
                } catch (NamingException e) {
                    // If the lookup or read fails, the failure is passed on to the caller.
                    throw new IOException("Lookup failed: " + file, e);
                }
            }
        }
    }
}
