// Stand-in for Oracle ONS (notification service of the process manager, OPMN): one notification.
package oracle.ons;

import java.util.Properties;

public class Notification
{
    private String type;
    private String affectedComponents;
    private String affectedInstances;
    private byte[] body;
    private Properties properties = new Properties();

    public Notification(String type, String affectedComponents, String affectedInstances, byte[] body)
    {
        this.type = type;
        this.affectedComponents = affectedComponents;
        this.affectedInstances = affectedInstances;
        this.body = body;
    }

    public void setProperty(String name, String value)
    {
        properties.setProperty(name, value);
    }

    public String type()
    {
        return type;
    }
}
