// Stand-in for Oracle ONS: a subscriber. No ONS daemon is reachable from this build, so nothing ever arrives:
// receive(timeout) waits the timeout and answers null.
package oracle.ons;

public class Subscriber
{
    private String filter;
    private String component;

    public Subscriber(String filter, String component, long timeout) throws SubscriptionException
    {
        this.filter = filter;
        this.component = component;
    }

    public Notification receive(long timeout)
    {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
        }
        return null;
    }
}
