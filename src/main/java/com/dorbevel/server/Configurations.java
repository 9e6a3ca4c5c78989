/*
 * Loads its settings once, in the constructor; the getters only read them afterwards, trimming
 * each value and falling back to the caller's default.
 */
package com.dorbevel.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings such as monitor.* for OC4JMonitorThread: the system properties, overridden by
 * oc4j.properties in the directory of server.xml when that file exists.
 */
public class Configurations {
    private Properties properties;

    public Configurations(ApplicationServer server) throws IOException {
        // The system properties are defaults: lookups reach them only for keys the file does not
        // set.
        properties = new Properties(System.getProperties());
        java.net.URL url = server.getConfig().getURL();
        // With no config URL, the parent is null, so oc4j.properties is looked for relative to the
        // working directory.
        File file = new File(url == null ? null : new File(url.getFile()).getParentFile(), "oc4j.properties");

        if (file.exists()) {
            InputStream in = new FileInputStream(file);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        }
    }

    public String getString(String key, String defaultValue) {
        String value = properties.getProperty(key);
        return value == null ? defaultValue : value.trim();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key, null);
        // A value present but other than "true", such as "yes", gives false, not the default.
        return value == null ? defaultValue : "true".equalsIgnoreCase(value);
    }

    public long getLong(String key, long defaultValue) {
        try {
            // The value is trimmed first, so " 30 " gives 30, while "30s" fails to parse and the
            // default is returned.
            return Long.parseLong(getString(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
