package com.dorbevel.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The system properties while the server runs. It remembers the first value set for each key (the
 * value the VM started with), which getCoreProperty answers even after code in the server changed it.
 */
public class ApplicationServerSystemProperties extends java.util.Properties {
    private Map core = new HashMap();

    public synchronized Object put(Object key, Object value) {
        if (!core.containsKey(key))
            core.put(key, value);
        return super.put(key, value);
    }

    public synchronized void putAll(Map map) {
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            put(entry.getKey(), entry.getValue());
        }
    }

    public synchronized String getCoreProperty(String key) {
        Object value = core.get(key);
        return value instanceof String ? (String) value : null;
    }
}
