/*
 * Provides a lazily loaded collection for relationship fields that records changes in place
 * instead of shrinking its array. Elements load from getObjects on first use. A removed slot
 * becomes a ChangedValue with a null newValue, and a dirty add appends ChangedValue(null, object).
 * deleted counts removed slots, so size is the array length minus deleted; the iterator skips
 * removed slots, and clearRemoved compacts them and resets the count. add and remove take a dirty
 * flag; updateManyToMany passes false, which stores elements unwrapped, deletes array entries
 * outright and leaves the dirty flag alone.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.Replaceable;

import java.sql.SQLException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class ORCollection
	extends AbstractCollection
	implements Replaceable {
	public DorbevelEntityContext context;
	public Object primaryKey;
	/**
	 * Null until first loaded; each slot holds either a plain element or a ChangedValue.
	 */
	protected Object[] objects;
	protected Object[] added;
	/**
	 * Number of slots removed since the last clearRemoved; it is subtracted from the array length
	 * in size.
	 */
	protected int deleted;
	protected boolean dirty;

	/**
	 * Copies through the iterator, so checkScope runs and the collection is marked dirty unless
	 * isImmutable is true.
	 */
	public Object getReplacement() {
		return new ArrayList(this);
	}

	public void clear() {
		clear(true);
	}

	/**
	 * Marks every element as removed. notifyRemovedObject is only called
	 * when notifyRemoved is true.
	 */
	public void clear(boolean notifyRemoved) {
		// Slots already removed are skipped, so they are not counted twice. Example: three slots
		// with one removed gives deleted 1; clear adds 2, so deleted becomes 3 and size becomes 0.
		if (objects == null)
			objects = getObjects();
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof ChangedValue) {
				ChangedValue changed = (ChangedValue) objects[i];
				if (changed.newValue != null) {
					if (notifyRemoved)
						notifyRemovedObject(changed.newValue);
					changed.newValue = null;
					deleted++;
				}
			} else {
				if (notifyRemoved)
					notifyRemovedObject(objects[i]);
				objects[i] = new ChangedValue(objects[i], null);
				deleted++;
			}
		}
		dirty = true;
	}

	public int size() {
		if (objects == null)
			objects = getObjects();
		return objects.length - deleted;
	}

	public Iterator iterator() {
		checkScope();
		if (objects == null)
			objects = getObjects();
		// Iteration counts as a possible change unless the subclass reports the collection as
		// immutable.
		if (!isImmutable())
			dirty = true;
		return new ORCollectionIterator(this);
	}

	/**
	 * Used by the iterator's remove; it always notifies, and a slot that is already removed is
	 * left unchanged.
	 */
	protected void remove(int pos) {
		dirty = true;
		if (objects[pos] instanceof ChangedValue) {
			if (((ChangedValue) objects[pos]).newValue != null) {
				notifyRemovedObject(((ChangedValue) objects[pos]).newValue);
				deleted++;
				((ChangedValue) objects[pos]).newValue = null;
			}
		} else {
			notifyRemovedObject(objects[pos]);
			objects[pos] = new ChangedValue(objects[pos], null);
			deleted++;
		}
	}

	public boolean remove(Object object) {
		return remove(object, true, true);
	}

	/**
	 * With dirty true, a match is marked removed and counted in deleted. With dirty false, the
	 * matching slot is cut from the array without notification or dirtying. A candidate that
	 * matches neither by identity nor by equals is cast to EntityEJBObject for the primary-key
	 * check.
	 */
	public boolean remove(Object object, boolean dirty, boolean doMethodCalls) {
		int i;
		if (objects == null)
			objects = getObjects();
		if (dirty) {
			for (i = 0; i < objects.length; i++) {
				Object other = objects[i];
				if (other instanceof ChangedValue) {
					ChangedValue change = (ChangedValue) other;
					if (change.newValue != null
						&& (
							object == change.newValue
								|| object.equals(change.newValue)
								|| ((EntityEJBObject) object).hasSamePrimaryKey(
										change.newValue)
						)) {
						if (doMethodCalls)
							notifyRemovedObject(object);
						change.newValue = null;
						deleted++;
						this.dirty = true;
						return true;
					}
				} else if (
					object == other
						|| object.equals(other)
						|| ((EntityEJBObject) object).hasSamePrimaryKey(other)
						) {
					if (doMethodCalls)
						notifyRemovedObject(object);
					objects[i] = new ChangedValue(other, null);
					deleted++;
					this.dirty = true;
					return true;
				}
			}
		} else {
			for (i = 0; i < objects.length; i++) {
				Object other = objects[i];
				if (other instanceof ChangedValue) {
					ChangedValue change = (ChangedValue) other;
					if ((change.newValue != null)
						&& ((object == change.newValue
							|| object.equals(change.newValue))
							|| ((EntityEJBObject) change.newValue).hasSamePrimaryKey(
								object))) {
						// Copies around index i; for example, length 4 with i=1 copies slot 0 and
						// slots 2 to 3 into a new array of length 3.
						Object[] newObjects = new Object[objects.length - 1];
						System.arraycopy(objects, 0, newObjects, 0, i);
						System.arraycopy(
							objects,
							i + 1,
							newObjects,
							i,
							objects.length - (i + 1));
						objects = newObjects;
						return true;
					}
				} else {
					if (object == other
						|| object.equals(other)
						|| ((EntityEJBObject) object).hasSamePrimaryKey(other)) {
						Object[] newObjects = new Object[objects.length - 1];
						System.arraycopy(objects, 0, newObjects, 0, i);
						System.arraycopy(
							objects,
							i + 1,
							newObjects,
							i,
							objects.length - (i + 1));
						objects = newObjects;
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean add(Object object) {
		return add(object, true, true);
	}

	/**
	 * Null is rejected and duplicates found by contains return false. Because contains loads the
	 * objects, the append below always has a loaded array.
	 */
	public boolean add(Object object, boolean dirty, boolean doMethodCalls) {
		if (object == null)
			throw new IllegalArgumentException(
				"Illegal adding of null to a collection cmr-field, see the EJB specification 10.3.8");
		if (contains(object))
			return false;
		// notifyAddedObject, and through it initializeObject, runs before the element is stored.
		if (doMethodCalls)
			notifyAddedObject(object);
		if (!dirty && objects == null)
			objects = getObjects();
		if (dirty)
			this.dirty = true;
		if (objects != null) {
			Object[] oldArray = objects;
			Object[] newArray = new Object[oldArray.length + 1];
			System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
			// A dirty add is recorded as a change with no old value; a non-dirty add stores the
			// bare element.
			newArray[oldArray.length] = dirty
				? new ChangedValue(null, object)
				: object;
			objects = newArray;
			return true;
		}
		if (added == null) {
			Object[] newArray = new Object[1];
			newArray[0] = dirty
				? new ChangedValue(null, object)
				: object;
			added = newArray;
		} else {
			Object[] oldArray = added;
			Object[] newArray = new Object[oldArray.length + 1];
			System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
			newArray[oldArray.length] = dirty
				? new ChangedValue(null, object)
				: object;
			added = newArray;
		}
		return true;
	}

	/**
	 * Removed slots never match. Live slots match by identity, by equals or by primary key, so
	 * null returns false before any cast.
	 */
	public boolean contains(Object other) {
		if (other == null)
			return false;
		if (objects == null)
			objects = getObjects();
		for (int i = 0; i < objects.length; i++) {
			Object object = objects[i];
			if (object instanceof ChangedValue) {
				ChangedValue change = (ChangedValue) object;
				if (change.newValue != null
					&& (other == change.newValue
						|| other.equals(change.newValue)
						|| ((EntityEJBObject) other).hasSamePrimaryKey(
							change.newValue))) {
					return true;
				}
			} else if (
				other == object
					|| other.equals(object)
					|| ((EntityEJBObject) other).hasSamePrimaryKey(object)) {
				return true;
			}
		}
		return false;
	}

	public boolean isDirty() {
		return dirty;
	}

	// ----- Abstract Methods -----

	public abstract Object[] getObjects();

	public abstract void checkScope();
	public abstract boolean isImmutable();
	public abstract void persist(DataSourceConnection dc) throws SQLException;

	// ----- Internal Methods -----

	protected void clearRemoved() {
		// Drops every ChangedValue slot by moving the last slot into its place and rechecking that
		// index, so element order is not kept. Example: [a, X, b, Y] with X and Y as ChangedValues
		// becomes [a, Y, b], then [a, b].
		int length = objects.length;
		for (int i = 0; i < length; i++) {
			if (objects[i] instanceof ChangedValue) {
				// move the last element here and check this slot again
				objects[i] = objects[--length];
				i--;
			}
		}
		if (length != objects.length) {
			Object[] newValues = new Object[length];
			System.arraycopy(objects, 0, newValues, 0, length);
			objects = newValues;
		}
		deleted = 0;
	}

	// ----- Additional Methods -----

	public void initializeObject(Object entity) {
	}

	// ----- ContainerManagedObject interface implementation -----

	public void __clearDirty()
	 {
		this.dirty = false;
	}

	public void __setDirty(String name)
	 {
		this.dirty = true;
	}

	public DorbevelEntityContext __getContext() {
		return context;
	}

	// ---------- Support for CMP n:n relationship

	public void updateManyToMany(Object obj, boolean add) {
		// Passes dirty false, so the other side of the relationship is updated without marking
		// this collection dirty, while add and remove still make the notify calls.
		if (add) {
			add(obj, false, true);
		} else
			remove(obj, false, true);

		// notifyRemovedObject() or notifyAddedObject() is called in remove/add
	}

	public void notifyRemovedObject(Object obj) {
	}

	/**
	 * initializeObject does nothing here; subclasses can override it to prepare each added
	 * element.
	 */
	public void notifyAddedObject(Object obj) {
		initializeObject(obj);
	}

}
