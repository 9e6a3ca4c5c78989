// Stand-in for Oracle ONS: a publisher. No ONS daemon is reachable from this build, so notifications go nowhere.
package oracle.ons;

public class Publisher
{
    private String component;

    public Publisher(String component)
    {
        this.component = component;
    }

    public void publish(Notification notification)
    {
    }
}
