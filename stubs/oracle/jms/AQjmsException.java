// Stand-in for Oracle AQ JMS: a JMSException carrying the Oracle error number.
package oracle.jms;

import javax.jms.JMSException;

public class AQjmsException extends JMSException
{
    private int errorNumber;

    public AQjmsException(String reason, int errorNumber)
    {
        super(reason, String.valueOf(errorNumber));
        this.errorNumber = errorNumber;
    }

    public int getErrorNumber()
    {
        return errorNumber;
    }
}
