// Stand-in for Oracle AQ JMS (JMS over Oracle Advanced Queuing): its session type, for the casts on AQ-only paths.
// No AQ provider is in this build, so no session is ever of this type.
package oracle.jms;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public abstract class AQjmsSession implements QueueSession, TopicSession
{
    public abstract void setCloseCheckInterval(int seconds) throws JMSException;

    public abstract TopicSubscriber getDurableSubscriber(Topic topic, String name) throws JMSException;
}
