/*
 * Walks an ORCollection's objects array, always prefetching the next live element into
 * currentObject. It yields plain elements and the newValue of ChangedValue slots, and skips
 * removed slots. lastPos holds the slot of the element that next last returned, so remove can mark
 * it removed through the collection; it then resets to -1, which makes a second remove throw.
 */
package com.dorbevel.server.ejb;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ORCollectionIterator implements Iterator {
    private ORCollection collection;
    private int pos;
    private int lastPos;
    private Object currentObject;

    public ORCollectionIterator(ORCollection collection) {
        this.collection = collection;
        getNextObject();
    }

    public boolean hasNext() {
        return currentObject != null;
    }

    public Object next() {
        Object current = currentObject;
        if (current == null)
            throw new java.util.NoSuchElementException();
        getNextObject();
        return current;
    }

    protected void getNextObject() {
        // pos points just past currentObject's slot, so pos - 1 is the slot of the element about
        // to be returned. The constructor's call gives -1, so remove before next throws.
        lastPos = pos - 1;
        collection.checkScope();
        Object[] objects = collection.objects;
        int length = objects.length;
        while (pos < length) {
            Object object = objects[pos++];
            if (!(object instanceof ChangedValue)) {
                currentObject = object;
                return;
            }
            ChangedValue change = (ChangedValue) object;
            if (change.newValue != null) {
                currentObject = change.newValue;
                return;
            }
        }
        currentObject = null;
    }

    public void remove() {
        if (lastPos < 0)
            throw new IllegalStateException();
        collection.remove(lastPos);
        lastPos = -1;
    }
}
