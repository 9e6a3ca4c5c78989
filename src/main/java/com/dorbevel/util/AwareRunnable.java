package com.dorbevel.util;

/**
 * A task that wants the thread it runs on; ThreadPool calls run(Thread) instead of run().
 */
public interface AwareRunnable
  extends Runnable
{
  public void run(Thread thread);
}
