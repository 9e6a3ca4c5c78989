/*
 * Checks a ThreadPool in two ways. Tasks launched straight onto it run on pool threads, and an
 * AwareRunnable is given its thread through run(Thread). A TaskManager that uses the pool runs an
 * added task over and over. Each test waits on a CountDownLatch with a five-second limit instead
 * of sleeping, then destroys the pool.
 */
package com.dorbevel.util;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolTest
{
  /**
   * With two threads at most, six launched tasks all run, on pool threads, and an AwareRunnable is
   * handed the thread it runs on.
   */
  @Test
  public void runsLaunchedTasksOnPoolThreads() throws Exception
  {
    ThreadPool pool = new ThreadPool(1, 2, 0, 1000);
    pool.init();
    // Six counts: one from each of the five plain tasks and one from the AwareRunnable.
    final CountDownLatch done = new CountDownLatch(6);
    final Set threads = Collections.synchronizedSet(new HashSet());

    for (int i=0; i<5; i++)
      pool.launch(new Runnable()
      {
        public void run()
        {
          threads.add(Thread.currentThread());
          done.countDown();
        }
      });
    pool.launch(new AwareRunnable()
    {
      public void run()
      {
        // An AssertionError here is thrown on a pool thread, not the test thread. The test still
        // fails, because the latch then never reaches zero and the await below returns false.
        fail("run() called instead of run(Thread)");
      }

      public void run(Thread thread)
      {
        if (thread == Thread.currentThread() && thread instanceof ThreadPoolThread)
          done.countDown();
      }
    });

    assertTrue(done.await(5, TimeUnit.SECONDS));
    assertTrue(threads.size() <= 2);
    assertTrue(pool.getThreadCount() <= 2);
    pool.destroy();
  }

  @Test
  public void taskManagerRunsTasksPeriodically() throws Exception
  {
    ThreadPool pool = new ThreadPool();
    TaskManager manager = new TaskManager(20, pool, pool);
    final CountDownLatch runs = new CountDownLatch(3);
    manager.addTask(new Runnable()
    {
      public void run()
      {
        runs.countDown();
      }
    }, 30);
    manager.start();
    try
    {
      assertTrue(runs.await(5, TimeUnit.SECONDS));
    }
    finally
    {
      manager.stop();
      pool.destroy();
    }
  }
}
