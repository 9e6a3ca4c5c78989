/*
 * Provides a lazily loaded map stored as a flat objects array of alternating key and value slots.
 * A changed value becomes a ChangedValue holding the old and new values, and a removed one is a
 * ChangedValue with a null newValue while its key stays in place. deleted counts removed pairs, so
 * size is the pair count minus deleted, until clearRemoved compacts the array. ORMapEntry reaches
 * values through getValue and setValue, which try the key's slot index first and fall back to a
 * key search. Reads as well as writes set dirty unless isImmutable returns true.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.Replaceable;

import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Set;

public abstract class ORMap
    extends AbstractMap
    implements Replaceable, ContainerManagedObject {

    public DorbevelEntityContext context;
    public Object primaryKey;
    protected Object[] objects;
    protected Object[] added;
    protected int deleted;
    public boolean dirty;

    public int size() {
        if (objects == null)
            objects = getObjects();
        // Example: six slots are three pairs; with one removed, size is 2.
        return objects.length / 2 - deleted;
    }

    public abstract Object[] getObjects();

    public Set entrySet() {
        if (objects == null)
            objects = getObjects();
        return new ORMapEntrySet(this);
    }

    /**
     * initialIndex is a key slot. The fast path needs the very same key object at that slot;
     * otherwise get scans by equals.
     */
    Object getValue(Object key, int initialIndex) {
        if (!dirty && !isImmutable())
            dirty = true;
        if (objects.length > initialIndex && key == objects[initialIndex]) {
            Object reply = objects[initialIndex + 1];
            return (reply instanceof ChangedValue) ? ((ChangedValue)reply).newValue : reply;
        }
        return get(key);
    }

    public Object remove(Object key) {
        if (objects == null)
            objects = getObjects();
        for (int i = 0; i < objects.length; i += 2) {
            Object arrayKey = objects[i];
            // key must be non-null because equals is called on it. The removed pair keeps its key
            // slot.
            if (arrayKey == key || key.equals(arrayKey))
                return remove(i);
        }
        return null;
    }

    public Object put(Object key, Object value) {
    	notifyAddedObject(value);
        if (value == null) {
            throw new java.lang.UnsupportedOperationException("Null values not allowed");
        }
        if (objects == null)
            objects = getObjects();
        dirty = true;
        for (int i = 0; i < objects.length; i += 2) {
            Object arrayKey = objects[i];
            // Putting a removed key revives it, so deleted drops by one; for example, deleted 1
            // becomes 0 and size grows by one.
            if (arrayKey == key || key.equals(arrayKey)) {
                Object previous = objects[i + 1];
                if (previous instanceof ChangedValue) {
                    ChangedValue change = (ChangedValue) previous;
                    previous = change.newValue;
                    if (previous == null) {
                        deleted--;
                    }
                    change.newValue = value;
                    return previous;
                }
                // The first change to a loaded value keeps that value as the ChangedValue's old
                // value.
                objects[i + 1] = new ChangedValue(previous, value);
                return previous;
            }
        }
        // not found
        Object[] oldObjects = objects;
        // A new key is appended as two slots, and its value is recorded as a change with no old
        // value.
        Object[] newObjects = new Object[oldObjects.length+2];
        System.arraycopy(oldObjects, 0, newObjects, 0, oldObjects.length);
        newObjects[oldObjects.length] = key;
        newObjects[oldObjects.length+1] = new ChangedValue(null, value);
        objects = newObjects;
        return null;
    }

    public Object get(Object key) {
        if (objects == null)
            objects = getObjects();
        if (!dirty && !isImmutable())
            dirty = true;
        for (int i = 0; i < objects.length; i += 2) {
            Object arrayKey = objects[i];
            if (arrayKey == key || key.equals(arrayKey)) {
                Object object = objects[i + 1];
                if (object instanceof ChangedValue)
                    return ((ChangedValue)object).newValue;
                return object;
            }
        }
        // A missing key and a removed key both return null.
        return null;
    }

    Object setValue(Object key, int initialIndex, Object value) {
    	notifyAddedObject(value);
        if (value == null) {
            throw new java.lang.UnsupportedOperationException("Null values not allowed");
        }
        if (objects.length > initialIndex && key == objects[initialIndex]) {
            dirty = true;
            Object previous = objects[initialIndex + 1];
            if (previous instanceof ChangedValue) {
                ChangedValue change = (ChangedValue) previous;
                previous = change.newValue;
                if (previous == null)
                    deleted--;
                change.newValue = value;
                return previous;
            }
            objects[initialIndex + 1] = new ChangedValue(previous, value);
            return previous;
        }
        return put(key, value);
    }

    /**
     * i is the key slot and i + 1 the value slot. An already removed value returns null and is not
     * counted in deleted again.
     */
    Object remove(int i) {
        dirty = true;
        Object previous = objects[i + 1];
        if (previous instanceof ChangedValue) {
            previous = ((ChangedValue)previous).newValue;
            if (previous != null)
                deleted++;
            ((ChangedValue)objects[i + 1]).newValue = null;
        } else {
            deleted++;
            objects[i + 1] = new ChangedValue(previous, null);
        }
        return previous;
    }

    public abstract void persist(DataSourceConnection dc) throws SQLException;

    public abstract boolean isImmutable();

    /**
     * Loads objects if needed. Every pair is marked removed, so deleted becomes the pair
     * count.
     */
    public void clear() {
        if (objects == null)
            objects = getObjects();
        for (int i = 0; i < objects.length; i += 2) {
            if (objects[i + 1] instanceof ChangedValue)
                ((ChangedValue)objects[i + 1]).newValue = null;
            else
                objects[i + 1] = new ChangedValue(objects[i + 1], null);
        }
        deleted = objects.length / 2;
        dirty = true;
    }
    
    public boolean isdirty(){
    	return dirty;
    }

	public Object getReplacement() {
		return new HashMap(this);
	}

    /**
     * Every pair whose value slot is a ChangedValue is dropped by moving the last pair into its
     * place and rechecking. Example: [k1, v1, k2, CV, k3, v3] becomes [k1, v1, k3, v3].
     */
    protected void clearRemoved() {
        int length = objects.length;
        for (int i = 0; i < length; i += 2) {
            if (objects[i + 1] instanceof ChangedValue) {
                objects[i]     = objects[length - 2];
                objects[i + 1] = objects[length - 1];
                i -= 2;
                length -= 2;
            }
        }
        if (length != objects.length) {
            Object[] newValues = new Object[length];
            System.arraycopy(objects, 0, newValues, 0, length);
            objects = newValues;
        }
        deleted = 0;
    }
    
	public void __clearDirty() {
		dirty = false;
	}

	/**
	 * Sets dirty whatever the argument is; the String overload is left abstract for subclasses.
	 */
	public void __setDirty(Object obj) {
		dirty = true;
	}

	public abstract void __setDirty(String name);

	public DorbevelEntityContext __getContext() {
		return context;
	}

    public void initializeObject(Object entity) {
    }


    public void notifyAddedObject(Object obj) {
    	this.initializeObject(obj);
    }
    public void notifyRemovedObject(Object obj) {
    }
}
