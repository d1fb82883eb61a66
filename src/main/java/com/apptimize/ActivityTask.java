/*
 * One piece of work to run against a given Activity.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityTask {
    void execute(Activity activity);
}
