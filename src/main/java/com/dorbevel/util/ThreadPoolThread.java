package com.dorbevel.util;

/**
 * A thread that runs its first task, if any, and then the tasks its pool hands it until the pool
 * lets it go. Without a pool it runs the first task only.
 */
public class ThreadPoolThread
  extends Thread
{
  private static int nextId;

  protected ThreadPool pool;
  private Runnable firstTask;
  private int id;

  public ThreadPoolThread(ThreadPool pool, Runnable task, String name)
  {
    this(pool, task, name, null);
  }

  public ThreadPoolThread(ThreadPool pool, Runnable task, String name, ThreadGroup group)
  {
    super(group, (Runnable) null, name);
    this.pool = pool;
    this.firstTask = task;
    synchronized (ThreadPoolThread.class)
    {
      id = ++nextId;
    }
  }

  /**
   * A number unique among these threads (Thread.getId is final and a long).
   */
  public int getId_2()
  {
    return id;
  }

  public void run()
  {
    Runnable task = firstTask;
    firstTask = null;
    if (task != null)
      runTask(task);

    if (pool != null)
    {
      try
      {
        while ((task = pool.getTask(this)) != null)
          runTask(task);
      }
      finally
      {
        pool.threadEnded(this);
      }
    }
  }

  /**
   * Runs one task: an AwareRunnable is given this thread. What the task throws is reported, and
   * the thread goes on with the next one.
   */
  protected void runTask(Runnable task)
  {
    try
    {
      if (task instanceof AwareRunnable)
        ((AwareRunnable) task).run(this);
      else
        task.run();
    }
    catch (Throwable t)
    {
      System.err.println("Error in " + getName() + " running " + task + ": " + t);
      t.printStackTrace();
    }
  }
}
