package com.dorbevel.server.ejb;

/**
 * Stands for a local home in a stream: its location, resolved in the reading application.
 */
public class LocalEJBHomeReferenceHolder
  extends EJBHomeReferenceHolder
{
}
