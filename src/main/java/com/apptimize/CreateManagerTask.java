/*
 * Builds a LifecycleTracker from the application context and the class loader of a second context,
 * and publishes it through an AtomicReference so another thread can read it after the task runs.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class CreateManagerTask extends BaseTask {
  final AtomicReference managerReference;
  final Context appCtx;
  final Context ctx;

  CreateManagerTask(final Context appCtx, final Context ctx,
                    final AtomicReference managerReference) {
    this.appCtx = appCtx;
    this.ctx = ctx;
    this.managerReference = managerReference;
  }

  @Override
  public void run() {
    // appCtx must be an Application instance, or this cast throws ClassCastException.
    final LifecycleTracker manager = new LifecycleTracker((Application) appCtx, ctx.getClassLoader());
    managerReference.set(manager);
  }
}
