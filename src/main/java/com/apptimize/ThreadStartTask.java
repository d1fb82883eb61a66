/*
 * Serves as the body of the dispatcher's worker thread: it records the thread id, marks the
 * dispatcher started, releases the latch and then enters the worker loop.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class ThreadStartTask extends BaseTask {
  final TaskDispatcher taskDispatcher;
  final CountDownLatch latch;

  ThreadStartTask(final TaskDispatcher taskDispatcher, final CountDownLatch latch) {
    this.taskDispatcher = taskDispatcher;
    this.latch = latch;
  }

  @Override
  public void run() {
    taskDispatcher.workerThreadId = Thread.currentThread().getId();
    taskDispatcher.started = true;
    // The id and the started flag are set before countDown, so a thread returning from await on
    // this latch sees both.
    latch.countDown();
    taskDispatcher.runWorkerLoop();
  }
}
