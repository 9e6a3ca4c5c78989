// Stand-in for Oracle ONS: thrown when a subscription cannot be made.
package oracle.ons;

public class SubscriptionException extends Exception
{
    public SubscriptionException(String message)
    {
        super(message);
    }
}
