package com.dorbevel.server.jms;

/**
 * Abstract base class used to represent a named property value.
 */
public abstract class Property {

    /**
     * Public and mutable. Subclasses supply the value as object, string and double.
     */
    public String name;

    public abstract Object getObjectValue();
    public abstract String getStringValue();
    public abstract double getDoubleValue();
}
