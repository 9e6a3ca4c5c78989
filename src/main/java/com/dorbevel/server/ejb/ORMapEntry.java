/*
 * Presents one ORMap pair as a Map.Entry by keeping its key and key slot index. Both are passed to
 * the map's getValue and setValue, which try that slot first and fall back to searching by key if
 * the array has changed.
 */
package com.dorbevel.server.ejb;

import java.util.Map;

public class ORMapEntry implements Map.Entry {
    
    private ORMap map;
    private int initialIndex;
    private Object key;

    public ORMapEntry(ORMap map, Object key, int initialIndex) {
        this.map = map;
        this.key = key;
        this.initialIndex = initialIndex;
    }

    public Object getKey() {
        return key;
    }
    
    public Object setValue(Object value) {
        return map.setValue(key, initialIndex, value);
    }
    
    public Object getValue() {
    	Object reply = map.getValue(key, initialIndex);
        return reply;
    }

}
