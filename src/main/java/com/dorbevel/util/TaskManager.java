package com.dorbevel.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs tasks periodically. Every granularity milliseconds it launches, on the thread pool, each
 * task whose interval has passed and whose previous run has finished. Its own loop runs on the
 * second pool (the one for long-running loops such as listeners).
 */
public class TaskManager
  implements Runnable
{
  private static final long DEFAULT_GRANULARITY = 1000;

  private long granularity;
  private ThreadPool threadPool;
  private ThreadPool loopPool;
  private List tasks = new ArrayList();
  private boolean running;
  private boolean looping;

  private class Entry
    implements Runnable
  {
    Runnable task;
    long interval;
    long nextRun;
    boolean busy;

    public void run()
    {
      try
      {
        task.run();
      }
      finally
      {
        synchronized (TaskManager.this)
        {
          busy = false;
        }
      }
    }
  }

  /**
   * A granularity of 0 or less means one second.
   */
  public TaskManager(long granularity, ThreadPool threadPool, ThreadPool loopPool)
  {
    this.granularity = granularity > 0 ? granularity : DEFAULT_GRANULARITY;
    this.threadPool = threadPool;
    this.loopPool = loopPool;
  }

  /**
   * Runs task every interval milliseconds, the first time one interval after it is added; an
   * interval of 0 or less runs it at every tick.
   */
  public synchronized void addTask(Runnable task, long interval)
  {
    Entry entry = new Entry();
    entry.task = task;
    entry.interval = Math.max(interval, 0);
    entry.nextRun = System.currentTimeMillis() + entry.interval;
    tasks.add(entry);
  }

  public synchronized void start()
  {
    running = true;
    if (looping)
      return;

    looping = true;
    if (loopPool != null)
      loopPool.launch(this);
    else
    {
      Thread thread = new Thread(this, "TaskManager");
      thread.setDaemon(true);
      thread.start();
    }
  }

  /**
   * Launches no more tasks until start is called again; tasks already running finish.
   */
  public synchronized void stop()
  {
    running = false;
    notifyAll();
  }

  public void run()
  {
    List due = new ArrayList();
    while (true)
    {
      synchronized (this)
      {
        try
        {
          if (running)
            wait(granularity);
        }
        catch (InterruptedException e)
        {
          running = false;
        }
        if (!running)
        {
          looping = false;
          return;
        }

        long now = System.currentTimeMillis();
        for (int i=0; i<tasks.size(); i++)
        {
          Entry entry = (Entry) tasks.get(i);
          if (!entry.busy && now >= entry.nextRun)
          {
            entry.busy = true;
            entry.nextRun = now + entry.interval;
            due.add(entry);
          }
        }
      }

      for (int i=0; i<due.size(); i++)
      {
        Entry entry = (Entry) due.get(i);
        try
        {
          if (threadPool != null)
            threadPool.launch(entry);
          else
            entry.run();
        }
        catch (RuntimeException e)
        {
          synchronized (this)
          {
            entry.busy = false;
          }
          e.printStackTrace();
        }
      }
      due.clear();
    }
  }
}
