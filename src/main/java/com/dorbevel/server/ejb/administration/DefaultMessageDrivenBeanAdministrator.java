/*
 * Carries a message-driven bean's name to an administrator by value. Descriptor and home are
 * transient, so they are null after deserialization.
 */
package com.dorbevel.server.ejb.administration;

import com.dorbevel.server.ejb.MessageDrivenHome;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;

import java.io.Serializable;

/**
 * The administration view of a message-driven bean; it travels to the administrator by value.
 */
public class DefaultMessageDrivenBeanAdministrator
  implements Serializable
{
  protected transient MessageDrivenBeanDescriptor descriptor;
  protected transient MessageDrivenHome home;
  /**
   * Copied in the constructor, so getName still works after the object has travelled.
   */
  protected String name;

  public DefaultMessageDrivenBeanAdministrator(MessageDrivenBeanDescriptor descriptor, MessageDrivenHome home)
  {
    this.descriptor = descriptor;
    this.home = home;
    name = descriptor.getName();
  }

  public String getName()
  {
    return name;
  }
}
