// Working replacement for the maker's library: a pool of worker threads running queued tasks.
package jp.ac.tokushima_u.db.common;

import java.util.ArrayDeque;

/**
 * Tasks are queued (blocking the caller while the queue is full) and run by up to `workers`
 * threads, started on demand. Without keep-alive an idle thread ends; with it, it waits for work.
 */
public class TaskWorkers {
  public interface W1<T> { void work(T a) throws Exception; }
  public interface W2<A, B> { void work(A a, B b) throws Exception; }

  private final Object lock = new Object();
  private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
  private int workers, threads, idle, busy, queueSize = Integer.MAX_VALUE, priority = Thread.NORM_PRIORITY;
  private boolean keepAlive, daemon;

  public TaskWorkers(int workers) { this.workers = Math.max(1, workers); }

  public void setWorkers(int n) { synchronized (lock) { workers = Math.max(1, n); } }
  public void setWorkerKeepAlive(boolean b) { synchronized (lock) { keepAlive = b; lock.notifyAll(); } }
  public void setWorkerAsDaemon(boolean b) { synchronized (lock) { daemon = b; } }
  public void setWorkerPriority(int p) { synchronized (lock) { priority = p; } }
  public void setTaskQueueSize(int n) { synchronized (lock) { queueSize = Math.max(1, n); lock.notifyAll(); } }

  public void startWorker(Runnable task) { submit(task, Integer.MAX_VALUE); }
  public <T> void startWorker(W1<T> task, T arg) { submit(() -> call(() -> task.work(arg)), Integer.MAX_VALUE); }
  /** As startWorker(task, arg), but the caller first waits until fewer than `pending` tasks wait in the queue. */
  public <T> void startWorker(W1<T> task, T arg, int pending) { submit(() -> call(() -> task.work(arg)), pending); }
  public <A, B> void startWorker(W2<A, B> task, A a, B b) { submit(() -> call(() -> task.work(a, b)), Integer.MAX_VALUE); }

  /** True while a task is queued or running. */
  public boolean hasTasks() { synchronized (lock) { return !queue.isEmpty() || busy > 0; } }

  /** Blocks until every queued and running task has finished. */
  public void waitForWorkers() {
    synchronized (lock) {
      while (!queue.isEmpty() || busy > 0) {
        try { lock.wait(); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); return; }
      }
    }
  }

  private interface Body { void run() throws Exception; }
  private static void call(Body b) {
    try { b.run(); } catch (Exception ex) { ex.printStackTrace(); }
  }

  private void submit(Runnable task, int pending) {
    synchronized (lock) {
      while (queue.size() >= Math.min(pending, queueSize)) {
        try { lock.wait(); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); break; }
      }
      queue.add(task);
      if (idle > 0) lock.notifyAll();
      else if (threads < workers) {
        Thread t = new Thread(this::loop, "TaskWorkers-" + threads);
        t.setDaemon(daemon);
        t.setPriority(priority);
        threads++;
        t.start();
      }
    }
  }

  private void loop() {
    for (;;) {
      Runnable task;
      synchronized (lock) {
        while (queue.isEmpty()) {
          if (!keepAlive || threads > workers) { threads--; lock.notifyAll(); return; }
          idle++;
          try { lock.wait(); } catch (InterruptedException ex) { threads--; lock.notifyAll(); return; } finally { idle--; }
        }
        task = queue.poll();
        busy++;
        lock.notifyAll();
      }
      try { task.run(); } catch (Throwable ex) { ex.printStackTrace(); } finally {
        synchronized (lock) { busy--; lock.notifyAll(); }
      }
    }
  }
}
