package com.dorbevel.util;

import java.util.HashSet;
import java.util.LinkedList;

/**
 * Runs launched tasks on a set of reused ThreadPoolThreads. Threads are started as tasks arrive,
 * up to the maximum; then tasks wait in a queue (launch blocks while a bounded queue is full).
 * A thread idle for the keep-alive time ends, unless that would leave fewer than the minimum.
 */
public class ThreadPool
{
  protected int minPoolSize;
  protected int maxPoolSize;
  protected int queueSize;
  protected long keepAliveTime;
  protected ThreadGroup threadGroup;
  protected String name;

  private LinkedList queue = new LinkedList();
  private HashSet expiring = new HashSet();
  private int threadCount;
  private int idleCount;
  private boolean destroyed;

  /**
   * An unbounded pool with no minimum; idle threads end after a minute.
   */
  public ThreadPool()
  {
    this(0, Integer.MAX_VALUE, 0, 60000);
  }

  /**
   * A queueSize of 0 or less means no bound; a keepAliveTime of 0 or less keeps idle threads.
   */
  public ThreadPool(int minPoolSize, int maxPoolSize, int queueSize, long keepAliveTime)
  {
    this.minPoolSize = minPoolSize;
    this.maxPoolSize = Math.max(maxPoolSize, 1);
    this.queueSize = queueSize;
    this.keepAliveTime = keepAliveTime;
    this.name = getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1);
  }

  /**
   * Starts the minimum number of threads.
   */
  public synchronized void init()
  {
    destroyed = false;
    while (threadCount < minPoolSize)
      startThread(null);
  }

  public void setThreadGroup(ThreadGroup threadGroup)
  {
    this.threadGroup = threadGroup;
  }

  public int getMinPoolSize()
  {
    return minPoolSize;
  }

  public int getMaxPoolSize()
  {
    return maxPoolSize;
  }

  public synchronized int getThreadCount()
  {
    return threadCount;
  }

  public synchronized void launch(Runnable task)
  {
    if (idleCount <= queue.size() && threadCount < maxPoolSize)
    {
      startThread(task);
      return;
    }

    while (queueSize > 0 && queue.size() >= queueSize && !destroyed)
    {
      try
      {
        wait();
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
        throw new IllegalStateException("Interrupted while waiting to launch a task");
      }
    }
    queue.addLast(task);
    notifyAll();
  }

  private void startThread(Runnable task)
  {
    ThreadPoolThread thread = createThread(task);
    threadCount++;
    thread.start();
  }

  /**
   * Makes a pool thread that runs task first (task may be null). Subclasses make their own kind.
   */
  protected ThreadPoolThread createThread(Runnable task)
  {
    ThreadPoolThread thread = new ThreadPoolThread(this, task, name, threadGroup);
    thread.setName(name + "-" + thread.getId_2());
    return thread;
  }

  /**
   * Called by the pool's threads: the next task, or null when the thread is to end.
   */
  protected synchronized Runnable getTask(ThreadPoolThread thread)
  {
    Thread.interrupted();
    long idleSince = System.currentTimeMillis();
    idleCount++;
    try
    {
      while (queue.isEmpty())
      {
        if (destroyed)
          return null;

        long waitTime = 0;
        if (keepAliveTime > 0 && threadCount - expiring.size() > minPoolSize)
        {
          waitTime = idleSince + keepAliveTime - System.currentTimeMillis();
          if (waitTime <= 0)
          {
            expiring.add(thread);
            return null;
          }
        }
        try
        {
          wait(waitTime);
        }
        catch (InterruptedException e)
        {
          return null;
        }
      }
      Runnable task = (Runnable) queue.removeFirst();
      notifyAll();
      return task;
    }
    finally
    {
      idleCount--;
    }
  }

  synchronized void threadEnded(ThreadPoolThread thread)
  {
    expiring.remove(thread);
    threadCount--;
    if (!queue.isEmpty() && threadCount < maxPoolSize)
      startThread(null);
  }

  /**
   * Idle threads end; running tasks finish, and tasks still queued, or launched later, are still
   * run (each thread then ends when the queue is empty). init() starts the pool again.
   */
  public synchronized void destroy()
  {
    destroyed = true;
    notifyAll();
  }
}
