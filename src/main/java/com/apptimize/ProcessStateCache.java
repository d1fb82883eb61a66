/*
 * Decides whether per-device diagnostic logging is on and tracks signs that stored state is
 * suspect, keeping its findings per process. The constructor resolves the current process name,
 * which suffixes the names of a loaded entry, a created entry and a cache file. It loads both
 * entries through StorageUtils, reads any id left in the cache file, and marks the device as seen
 * when that id, a marker in the loaded entry, or a loaded entry not a minute newer than the
 * created one is found. It then sets blocked and listed from device-id sets kept in preferences.
 * Later, applyServerConfig can switch logging on, log prefixes messages with why logging is on,
 * and sendPending reports findings through the config source's error reporter.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessStateCache {
    /**
     * Table filled once by the static initializer; every key, file name and log text in this class
     * is looked up here by index.
     */
    private static final String[] strings;
    private static final String logTag;
    private final Context appContext;
    /**
     * Set in the constructor when the device id is in a preference set; it makes isAllowed false
     * and makes sendPending report a flagged device.
     */
    private final boolean blocked;
    private final File cacheFile;
    /**
     * Entry loaded under preferenceName(); sendPending sets it back to null after reporting it.
     */
    TimedValue currentEntry;
    TimedValue fallbackEntry;
    /**
     * Read and written under this object's lock in isEnabled, setEnabled and applyServerConfig;
     * true on the constructor's early-return paths, otherwise it starts equal to listed.
     */
    private boolean enabled;
    /**
     * True when the device id is in a preference set or in the server's enabled list; log then
     * uses a prefix carrying the device id.
     */
    private boolean listed;
    /**
     * Empty unless the constructor resolved it; an empty name selects the unsuffixed form in
     * cacheFileName, entryName and preferenceName.
     */
    private String processName;
    private final boolean verbose;
    /**
     * Reason shown in log lines and sent by sendPending; it comes from the cache file or from one
     * of two fixed strings.
     */
    private String storedId;

    /**
     * With neither verbose nor resolveProcessName, or below API 19, no storage work is done and
     * logging is enabled at once. On those paths cacheFile stays null, while readStoredId,
     * deleteStoredFile and writeStoredValue use it directly.
     */
    public ProcessStateCache(Context context, ConfigSource configSource, boolean resolveProcessName, boolean verbose) {
        processName = "";
        currentEntry = null;
        fallbackEntry = null;
        storedId = null;
        enabled = false;
        listed = false;
        appContext = context.getApplicationContext();
        this.verbose = verbose;
        if (!verbose && !resolveProcessName) {
            cacheFile = null;
            blocked = false;
            storedId = null;
            listed = false;
            enabled = true;
            return;
        }
        // Older devices log a notice and take the same enabled-without-storage path.
        if (Build.VERSION.SDK_INT < 19) {
            cacheFile = null;
            blocked = false;
            storedId = null;
            listed = false;
            enabled = true;
            Apptimize.notice(strings[23]);
            return;
        }
        if (resolveProcessName) {
            // Matches this process's pid among the running app processes; any exception, or no
            // match, leaves the name empty so the unsuffixed names are used.
            try {
                int myPid = android.os.Process.myPid();
                for (ActivityManager.RunningAppProcessInfo processInfo : ((ActivityManager) context.getSystemService(strings[24])).getRunningAppProcesses()) {
                    if (processInfo.pid == myPid) {
                        processName = processInfo.processName;
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // processName must be settled before here, because preferenceName, entryName and
        // cacheFileName all read it.
        currentEntry = StorageUtils.loadStorage(context, configSource, preferenceName());
        if (currentEntry != null) {
            Logger.debugInternal(logTag, strings[26] + currentEntry.getTimestamp().getTime() + " " + currentEntry.getTimestamp() + strings[22] + currentEntry.getValue());
        }
        fallbackEntry = StorageUtils.createStorage(context, configSource, entryName());
        if (fallbackEntry != null) {
            Logger.debugInternal(logTag, strings[31] + fallbackEntry.getTimestamp().getTime() + " " + fallbackEntry.getTimestamp());
        }
        // Disk reads are allowed under StrictMode only for locating and reading the file, and the
        // previous policy is restored in finally even if reading throws.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskReads();
        try {
            cacheFile = new File(context.getCacheDir(), cacheFileName());
            storedId = readStoredId();
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
        // An id found in the cache file marks the device as seen, then the file is deleted so the
        // same id is not read again at the next start.
        if (storedId != null) {
            recordSeen();
            cacheFile.delete();
        }
        // A loaded value whose first piece equals a fixed marker sets storedId to a fixed reason,
        // replacing any id read from the file.
        if (currentEntry != null && currentEntry.getValue() != null && currentEntry.getValue().length() > 0) {
            String[] parts = currentEntry.getValue().split("");
            if (parts.length > 0 && parts[0].equals(strings[28])) {
                storedId = strings[25];
                recordSeen();
            }
        }
        // The current entry is considered stale when it is not at least a minute newer than the fallback entry.
        if (storedId == null && currentEntry != null && fallbackEntry != null
                && currentEntry.getTimestamp().getTime() < fallbackEntry.getTimestamp().getTime() + 60000L) {
            // Runs only if no earlier check set storedId. Example: fallback at 1,000,000 ms and
            // current at 1,030,000 ms gives 1,030,000 < 1,060,000, so this branch runs; a current
            // entry at 1,060,000 or later would not.
            storedId = strings[32];
            recordSeen();
        }
        // blocked and listed come from two separate preference sets, both checked against the same
        // device id.
        Set<String> blockedIds = loadSet(strings[29]);
        blocked = blockedIds.contains(Bootstrapper.getDeviceId());
        Logger.debugInternal(logTag, strings[30] + blocked + strings[27] + blockedIds);
        listed = loadSet(strings[21]).contains(Bootstrapper.getDeviceId());
        enabled = listed;
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        // Each char is XORed with the mask its index modulo 5 selects, so decoding the output
        // again gives back the input.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 107;
                    break;
                case 1:
                    mask = 64;
                    break;
                case 2:
                    mask = 9;
                    break;
                case 3:
                    mask = 124;
                    break;
                default:
                    mask = 58;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }

    /**
     * Saves the second server list to preferences, then, in finally so it runs even if saving
     * throws, enables logging when the device id is in the first list. enabled and listed change
     * together under the lock, and logDiagnosticsEnabled runs only on a false-to-true change.
     * Absence from the list never disables anything here.
     */
    public void applyServerConfig(JSONObject config) {
        Set<String> enabledIds = parseSet(config, strings[7]);
        try {
            Set<String> otherIds = parseSet(config, strings[8]);
            saveSet(strings[6], new JSONArray(otherIds).toString());
        } finally {
            if (enabledIds.contains(Bootstrapper.getDeviceId())) {
                boolean wasDisabled = true;
                synchronized (this) {
                    if (enabled) {
                        wasDisabled = false;
                    }
                    enabled = true;
                    listed = true;
                }
                if (wasDisabled) {
                    Apptimize.logDiagnosticsEnabled();
                }
            }
        }
    }

    /**
     * Combines a prefix, the process name when known, and the device id, so each process and
     * device gets its own cache file.
     */
    private String cacheFileName() {
        if (processName.equals(""))
            return strings[38] + Bootstrapper.getDeviceId();
        return strings[37] + processName + "" + Bootstrapper.getDeviceId();
    }

    private String defaultName() {
        return strings[35];
    }

    private String entryName() {
        if (processName.equals(""))
            return strings[0];
        return strings[1] + processName;
    }

    /**
     * Resolves the storage file under the same name used to load currentEntry.
     */
    public String getCachePath(Context context) {
        return StorageUtils.getFile(context, preferenceName()).getAbsolutePath();
    }

    /**
     * With Flags.useExternalData the file sits in the external data directory; otherwise
     * StorageUtils resolves it under the same default name.
     */
    public String getFilePath(Context context) {
        File file;
        if (Flags.useExternalData) {
            file = new File(ApptimizeUtils.getExternalDataFile(), defaultName());
            return file.getAbsolutePath();
        }
        file = StorageUtils.getFile(context, defaultName());
        return file.getAbsolutePath();
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns false without logging while disabled, and true otherwise, even when the level maps
     * to no case. The prefix is chosen in order: listed device with its id, then verbose mode,
     * then neither; a reason is added only when storedId is set.
     */
    public boolean log(ApptimizeOptions.LogLevel level, String tag, String message) {
        if (!isEnabled())
            return false;
        String prefix;
        if (listed) {
            prefix = strings[15] + Bootstrapper.getDeviceId() + strings[16];
        } else if (verbose) {
            prefix = strings[14];
        } else {
            prefix = strings[12];
        }
        String reason = "";
        if (storedId != null)
            reason = strings[17] + storedId + "";
        String line = prefix + reason + strings[13] + message;
        // LogLevelMap turns the enum ordinal into a case number; anything outside 1 to 5 falls to
        // default and writes nothing.
        switch (LogLevelMap.ordinalToCase[level.ordinal()]) {
            case 1:
                Logger.verbose(tag, line);
                break;
            case 2:
                Logger.debug(tag, line);
                break;
            case 3:
                Logger.info(tag, line);
                break;
            case 4:
                Logger.warning(tag, line);
                break;
            case 5:
                Logger.error(tag, line);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Returns a fresh mutable set, empty when the preference is missing; on malformed JSON it logs
     * and returns whatever was added before the error.
     */
    private synchronized Set<String> loadSet(String key) {
        Set<String> values = new HashSet<>();
        String json = PreferenceProvider.getInstance().getString(appContext, key, null);
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    values.add(array.getString(i));
                }
            } catch (JSONException e) {
                Logger.error(logTag, strings[2], e);
            }
        }
        return values;
    }

    private synchronized void saveSet(String key, String value) {
        PreferenceProvider.getInstance().putString(appContext, key, value);
    }

    /**
     * Unlike loadSet, a bad element is logged and skipped so later elements are still read; a
     * missing or non-array key gives an empty set.
     */
    private static Set<String> parseSet(JSONObject config, String key) {
        Set<String> values = new HashSet<>();
        JSONArray array = config.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    values.add(array.getString(i));
                } catch (JSONException e) {
                    Logger.error(logTag, strings[36], e);
                }
            }
        }
        return values;
    }

    private String preferenceName() {
        if (processName.equals(""))
            return strings[19];
        return strings[20] + processName;
    }

    /**
     * Returns null when the file is absent, and also when opening or reading fails, since the
     * exception is only logged; an empty file makes next throw and so also yields null. Only the
     * first token before the delimiter is returned.
     */
    public String readStoredId() {
        if (!cacheFile.exists())
            return null;
        Scanner scanner = null;
        String value = null;
        try {
            scanner = new Scanner(cacheFile, strings[9]);
            value = scanner.useDelimiter(strings[11]).next();
        } catch (Exception e) {
            Logger.debugInternal(logTag, strings[10] + e);
        } finally {
            if (scanner != null)
                scanner.close();
        }
        return value;
    }

    /**
     * Logs storedId, so callers set it first; the device id is added to a set loaded under one key
     * and saved under another.
     */
    private void recordSeen() {
        String deviceId = Bootstrapper.getDeviceId();
        Logger.infoInternal(logTag, strings[40] + storedId);
        Set<String> seenIds = loadSet(strings[41]);
        seenIds.add(deviceId);
        saveSet(strings[39], new JSONArray(seenIds).toString());
    }

    /**
     * The loaded entry is reported at most once because currentEntry is cleared afterwards, with
     * its value attached only when non-empty. A non-empty storedId is reported and returns early,
     * so the blocked report goes out only when there is no stored id.
     */
    public void sendPending(ConfigSource configSource) {
        if (currentEntry != null) {
            Map params = new HashMap<>();
            if (currentEntry.getValue() != null && currentEntry.getValue().length() > 0)
                params.put(strings[33], currentEntry.getValue());
            configSource.getErrorReporter().report(ConfigError.STORED_ENTRY, params);
            currentEntry = null;
        }
        if (storedId != null && storedId.length() != 0) {
            Map params = new HashMap<>();
            params.put(strings[34], storedId);
            configSource.getErrorReporter().report(ConfigError.FLAGGED_DEVICE, params);
            return;
        }
        if (blocked)
            configSource.getErrorReporter().report(ConfigError.FLAGGED_DEVICE);
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Loads each file in the storage directory whose name starts with one of three prefixes;
     * results are discarded, so only loadStorage's side effects matter. A null listing, which
     * listFiles gives when the directory cannot be read, skips the loop.
     */
    public static void processStoredFiles(Context context, ConfigSource configSource) {
        File[] files = StorageUtils.getFilesDirectory(context).listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.getName().startsWith(strings[3]) || file.getName().startsWith(strings[4])
                        || file.getName().startsWith(strings[5])) {
                    StorageUtils.loadStorage(context, configSource, file.getName());
                }
            }
        }
    }

    /**
     * Disk writes are allowed only around the delete, and the earlier policy is restored
     * afterwards.
     */
    public synchronized void deleteStoredFile() {
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    /**
     * True only when the device is neither blocked nor already enabled.
     */
    public synchronized boolean isAllowed() {
        return !blocked && !enabled;
    }

    /**
     * Overwrites the cache file and returns true only if writing and closing both succeed; a
     * failed close returns false from inside finally. An unsupported charset name raises
     * UnsupportedEncodingException, an IOException, so it also yields false.
     */
    public synchronized boolean writeStoredValue(String value) {
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream stream = null;
            boolean written;
            try {
                stream = new FileOutputStream(cacheFile);
                byte[] bytes = value.getBytes(strings[18]);
                stream.write(bytes, 0, bytes.length);
                stream.flush();
                written = true;
            } catch (IOException e) {
                written = false;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        return false;
                    }
                }
            }
            return written;
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    static {
        // All 42 slots are filled before strings is assigned, covering indices 0 to 41 used
        // elsewhere.
        String[] decoded = new String[42];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        decoded[6] = decode("");
        decoded[7] = decode("");
        decoded[8] = decode("");
        decoded[9] = decode("");
        decoded[10] = decode("");
        decoded[11] = decode("");
        decoded[12] = decode("");
        decoded[13] = decode("");
        decoded[14] = decode("");
        decoded[15] = decode("");
        decoded[16] = decode("");
        decoded[17] = decode("");
        decoded[18] = decode("");
        decoded[19] = decode("");
        decoded[20] = decode("");
        decoded[21] = decode("");
        decoded[22] = decode("");
        decoded[23] = decode("");
        decoded[24] = decode("");
        decoded[25] = decode("");
        decoded[26] = decode("");
        decoded[27] = decode("");
        decoded[28] = decode("");
        decoded[29] = decode("");
        decoded[30] = decode("");
        decoded[31] = decode("");
        decoded[32] = decode("");
        decoded[33] = decode("");
        decoded[34] = decode("");
        decoded[35] = decode("");
        decoded[36] = decode("");
        decoded[37] = decode("");
        decoded[38] = decode("");
        decoded[39] = decode("");
        decoded[40] = decode("");
        decoded[41] = decode("");
        strings = decoded;
        logTag = ProcessStateCache.class.getSimpleName();
    }
}
