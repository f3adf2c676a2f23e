package eu.almevik.morena.util;

import eu.almevik.morena.Configuration;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool of a device, with daemon threads, so that it never keeps the JVM alive. Its core of
 * one thread runs a device's tasks in order; up to Configuration.getThreadPoolMaxSize() threads
 * run only once the bounded queue is full.
 */
public class MorenaExecutor extends ThreadPoolExecutor {

  public MorenaExecutor(BlockingQueue<Runnable> queue) {
    // One core thread. With an unbounded queue the pool never grows past it, and extra threads end
    // after 60 idle seconds.
    super(1, Configuration.getThreadPoolMaxSize(), 60L,
        TimeUnit.SECONDS, queue, new ThreadFactory() {
          public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "morena executor");
            thread.setDaemon(true);
            return thread;
          }
        });
  }
}
