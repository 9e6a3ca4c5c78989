// Stand-in for Oracle DMS: an inert sensor; no registry is kept, so get() finds none and no values are derived.
package oracle.dms.instrument;

public class Sensor implements SensorIntf
{
    protected String name;
    protected int metrics;

    protected Sensor(String name)
    {
        this.name = name;
    }

    public static Sensor get(String path)
    {
        return null;
    }

    public Object getValue(int metric)
    {
        return null;
    }

    public void deriveMetric(int metrics)
    {
        this.metrics = metrics;
    }

    public String toString()
    {
        return name;
    }
}
