// Stand-in for Oracle DMS: a state holding its last value; nothing is published.
package oracle.dms.instrument;

public class State implements StateIntf
{
    protected String name;
    protected String unit;
    protected String description;
    protected Object value;

    protected State(String name, String unit, String description, Object value)
    {
        this.name = name;
        this.unit = unit;
        this.description = description;
        this.value = value;
    }

    public static State create(String path, String unit, String description, Object value)
    {
        return new State(path, unit, description, value);
    }

    public static State create(String path, String unit, String description, long value)
    {
        return new State(path, unit, description, Long.valueOf(value));
    }

    public static State create(NounIntf parent, String name, String unit, String description, Object value)
    {
        return new State(parent + "/" + name, unit, description, value);
    }

    public static State create(NounIntf parent, String name, String unit, String description, long value)
    {
        return create(parent, name, unit, description, Long.valueOf(value));
    }

    public synchronized void update(long value)
    {
        this.value = Long.valueOf(value);
    }

    public synchronized void increment(int delta)
    {
        value = Long.valueOf((value instanceof Number ? ((Number) value).longValue() : 0) + delta);
    }

    public String toString()
    {
        return name + "=" + value;
    }
}
