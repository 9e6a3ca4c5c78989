/*
 * Keeps a name and tells registered PropertyChangeListeners when setName changes it. The listener
 * support is created only when the first listener is added, so changes made before that fire
 * nothing.
 */
package com.dorbevel.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A named item whose changes can be watched.
 */
public abstract class AbstractDescribable
{
  private String name;
  private transient PropertyChangeSupport support;

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    String old = this.name;
    this.name = name;
    firePropertyChangeEvent("name", old, name);
  }

  public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
  {
    if (support == null)
      support = new PropertyChangeSupport(this);
    support.addPropertyChangeListener(listener);
  }

  public synchronized void removePropertyChangeListener(PropertyChangeListener listener)
  {
    if (support != null)
      support.removePropertyChangeListener(listener);
  }

  protected void firePropertyChangeEvent(String property, Object oldValue, Object newValue)
  {
    // The field is read once into a local because this method is not synchronized, so the null
    // check and the call use the same object.
    PropertyChangeSupport current = support;
    if (current != null)
      current.firePropertyChange(property, oldValue, newValue);
  }
}
