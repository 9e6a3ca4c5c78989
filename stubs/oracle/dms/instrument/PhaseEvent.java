// Stand-in for Oracle DMS: an inert phase event; tokens are times in ms, and nothing is measured or published.
package oracle.dms.instrument;

public class PhaseEvent extends Sensor implements PhaseEventIntf
{
    protected String description;

    protected PhaseEvent(String name, String description)
    {
        super(name);
        this.description = description;
    }

    public static PhaseEvent create(String path, String description, int metrics)
    {
        PhaseEvent event = new PhaseEvent(path, description);
        event.deriveMetric(metrics);
        return event;
    }

    public static PhaseEvent create(NounIntf parent, String name, String description)
    {
        return new PhaseEvent(parent + "/" + name, description);
    }

    public long start()
    {
        return System.currentTimeMillis();
    }

    public void start(long token)
    {
    }

    public void stop(long token)
    {
    }

    public void stop(long startToken, long stopToken)
    {
    }

    public void abort(long token)
    {
    }
}
