package com.apptimize;

import java.util.Timer;
import java.util.TimerTask;

// Makes the timers and schedulers of the SDK's delayed work.
public class TimerFactory {

    // A new daemon Timer for a one-off delayed run (the WebSocket reconnect).
    public Timer newTimer() {
        return new Timer(TimerFactory.class.getSimpleName(), true);
    }

    // A re-armable delayed run of the task.
    public Scheduler create(BaseTask task) {
        return new Scheduler(task);
    }

    // Adapts a task for java.util.Timer.
    static TimerTask timerTask(final Runnable task) {
        return new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        };
    }
}
