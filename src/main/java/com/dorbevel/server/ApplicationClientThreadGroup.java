package com.dorbevel.server;

/**
 * The thread group of an application client; every thread the client starts belongs to it, which
 * is how ApplicationClient.getCurrentClient finds the client.
 */
public class ApplicationClientThreadGroup
  extends ThreadGroup
{
  private ApplicationClient client;

  public ApplicationClientThreadGroup(ThreadGroup parent, String name, ApplicationClient client)
  {
    super(parent, name == null ? "Application client" : name);
    this.client = client;
  }

  public ApplicationClient getApplicationClient()
  {
    return client;
  }
}
