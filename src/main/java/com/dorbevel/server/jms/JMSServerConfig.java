package com.dorbevel.server.jms;

import com.dorbevel.server.ServerConfig;

import java.util.List;

/**
 * The configuration of a JMS server (jms.xml).
 */
public interface JMSServerConfig
  extends ServerConfig
{
  /**
   * String[] { name, location } of each queue.
   */
  public List getQueues();

  /**
   * String[] { name, location } of each topic.
   */
  public List getTopics();

  /**
   * The QueueConnectionFactoryConfigs.
   */
  public List getQueueConnectionFactories();

  /**
   * The TopicConnectionFactoryConfigs.
   */
  public List getTopicConnectionFactories();
}
