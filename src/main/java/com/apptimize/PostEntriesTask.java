/*
 * Hands the posted entries and their HTTP connection back to the StoreWriter on the thread that
 * runs this task, calling StoreWriter.start before handlePosted.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

class PostEntriesTask extends BaseTask {
    final List postedEntries;
    final StoreWriter writer;
    final HttpURLConnection httpURLConnection;

    PostEntriesTask(StoreWriter storeWriter, List postedEntries, HttpURLConnection connection) {
        super();
        writer = storeWriter;
        this.postedEntries = postedEntries;
        httpURLConnection = connection;
    }

    @Override
    public void run() {
        // start must come first, the same order LatchTimeoutTask and UserIdSubmitTask use.
        StoreWriter.start(writer);
        writer.handlePosted(postedEntries, httpURLConnection);
    }
}
