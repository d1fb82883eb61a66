/*
 * Removes files from the cache directory whose names are not produced by contextInfo.fileNameFor
 * for the needed URIs. It first turns the URIs into a set of file names, then lists the directory
 * and deletes each file not in that set. StrictMode disk writes are allowed during this work, and
 * the earlier thread policy is restored afterwards.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

class CacheSweepTask extends BaseTask {
    final Set neededUris;
    final ContextInfo contextInfo;

    CacheSweepTask(ContextInfo contextInfo, Set neededUris) {
        this.contextInfo = contextInfo;
        this.neededUris = neededUris;
    }

    @Override
    public void run() {
        int flag = ImageCache.instanceCount;
        // Holding the names in a hash set makes each file check a lookup rather than a scan of the
        // URIs.
        Set neededNames = new HashSet();
        for (URI uri : (Set<URI>) this.neededUris) {
            neededNames.add(this.contextInfo.fileNameFor(uri));
            // Names past the first URI are added only while the instanceCount snapshot is zero.
            if (flag != 0) {
                break;
            }
        }
        // allowThreadDiskWrites returns the policy in force before, which the finally block puts
        // back even if listing or deleting throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            // delete every cached file that no needed URI maps to
            File[] files = ContextInfo.cacheDirectory(this.contextInfo.context).listFiles();
            int length = files.length;
            int i = 0;
            do {
                if (i >= length) {
                    return;
                }
                File file = files[i];
                if (!neededNames.contains(file.getName())) {
                    file.delete();
                }
                i++;
            } while (flag == 0);
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
