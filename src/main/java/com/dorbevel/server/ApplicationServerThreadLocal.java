package com.dorbevel.server;

/**
 * With -userThreads the server sets one of these on its first thread, so that every thread
 * created later inherits a value: the context container of the thread that created it. A thread
 * started by application code then gets its ThreadState.contextContainer from it.
 */
public class ApplicationServerThreadLocal
  extends InheritableThreadLocal
{
  protected Object childValue(Object parentValue)
  {
    ContextContainer container = ThreadState.getCurrentState().contextContainer;

    return container == null ? parentValue : container;
  }
}
