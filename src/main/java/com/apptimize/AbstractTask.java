/*
 * Base for cancellable units of work whose execution may throw IOException.
 */
package com.apptimize;

import java.io.IOException;

public abstract class AbstractTask {
    static final String TAG = AbstractTask.class.getSimpleName();

    public abstract void execute() throws IOException;

    public abstract void cancel();
}
