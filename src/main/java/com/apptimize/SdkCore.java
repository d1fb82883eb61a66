package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SdkCore {

/**
 * Public and mutable; the second static initializer sets it to text decoded by unscramble, and
 * nothing else in this class writes it.
 */
public static String preferenceName;

    /**
     * Tag passed to every Logger call in this class; set to the simple class name in the second
     * static initializer.
     */
    private static final String logTag;
    /**
     * Table of 74 decoded strings read by fixed index for log messages, property names and method
     * names; assigned once, only after its last slot is filled.
     */
    private static final String[] strings;
static {
    // The loop below makes 74 passes (states -1 through 72), which write slots 0 through 73 once
    // each, so the size matches the number of passes.
    String[] table = new String[74];
    String[] target = table;
    int index = 0;
    String encoded = "";
    // Starting at -1 sends the first pass to the default branch, which fills slot 0; state k then
    // fills slot k+1, so state 0 fills slot 1 and state 72 fills slot 73 and ends the loop.
    int state = -1;
    decode:
    while (true) {
        // Decoding runs at the top of each pass, so the text set by the previous branch is what
        // lands in the slot chosen on this pass.
        String decoded = unscramble(splitChars(encoded));
        switch (state) {
            case 0:
                target[index] = decoded;
                target = table;
                index = 2;
                encoded = "";
                state = 1;
                break;
            case 1:
                target[index] = decoded;
                target = table;
                index = 3;
                encoded = "";
                state = 2;
                break;
            case 2:
                target[index] = decoded;
                target = table;
                index = 4;
                encoded = "";
                state = 3;
                break;
            case 3:
                target[index] = decoded;
                target = table;
                index = 5;
                encoded = "";
                state = 4;
                break;
            case 4:
                target[index] = decoded;
                target = table;
                index = 6;
                encoded = "";
                state = 5;
                break;
            case 5:
                target[index] = decoded;
                target = table;
                index = 7;
                encoded = "";
                state = 6;
                break;
            case 6:
                target[index] = decoded;
                target = table;
                index = 8;
                encoded = "";
                state = 7;
                break;
            case 7:
                target[index] = decoded;
                target = table;
                index = 9;
                encoded = "";
                state = 8;
                break;
            case 8:
                target[index] = decoded;
                target = table;
                index = 10;
                encoded = "";
                state = 9;
                break;
            case 9:
                target[index] = decoded;
                target = table;
                index = 11;
                encoded = "";
                state = 10;
                break;
            case 10:
                target[index] = decoded;
                target = table;
                index = 12;
                encoded = "";
                state = 11;
                break;
            case 11:
                target[index] = decoded;
                target = table;
                index = 13;
                encoded = "";
                state = 12;
                break;
            case 12:
                target[index] = decoded;
                target = table;
                index = 14;
                encoded = "";
                state = 13;
                break;
            case 13:
                target[index] = decoded;
                target = table;
                index = 15;
                encoded = "";
                state = 14;
                break;
            case 14:
                target[index] = decoded;
                target = table;
                index = 16;
                encoded = "";
                state = 15;
                break;
            case 15:
                target[index] = decoded;
                target = table;
                index = 17;
                encoded = "";
                state = 16;
                break;
            case 16:
                target[index] = decoded;
                target = table;
                index = 18;
                encoded = "";
                state = 17;
                break;
            case 17:
                target[index] = decoded;
                target = table;
                index = 19;
                encoded = "";
                state = 18;
                break;
            case 18:
                target[index] = decoded;
                target = table;
                index = 20;
                encoded = "";
                state = 19;
                break;
            case 19:
                target[index] = decoded;
                target = table;
                index = 21;
                encoded = "";
                state = 20;
                break;
            case 20:
                target[index] = decoded;
                target = table;
                index = 22;
                encoded = "";
                state = 21;
                break;
            case 21:
                target[index] = decoded;
                target = table;
                index = 23;
                encoded = "";
                state = 22;
                break;
            case 22:
                target[index] = decoded;
                target = table;
                index = 24;
                encoded = "";
                state = 23;
                break;
            case 23:
                target[index] = decoded;
                target = table;
                index = 25;
                encoded = "";
                state = 24;
                break;
            case 24:
                target[index] = decoded;
                target = table;
                index = 26;
                encoded = "";
                state = 25;
                break;
            case 25:
                target[index] = decoded;
                target = table;
                index = 27;
                encoded = "";
                state = 26;
                break;
            case 26:
                target[index] = decoded;
                target = table;
                index = 28;
                encoded = "";
                state = 27;
                break;
            case 27:
                target[index] = decoded;
                target = table;
                index = 29;
                encoded = "";
                state = 28;
                break;
            case 28:
                target[index] = decoded;
                target = table;
                index = 30;
                encoded = "";
                state = 29;
                break;
            case 29:
                target[index] = decoded;
                target = table;
                index = 31;
                encoded = "";
                state = 30;
                break;
            case 30:
                target[index] = decoded;
                target = table;
                index = 32;
                encoded = "";
                state = 31;
                break;
            case 31:
                target[index] = decoded;
                target = table;
                index = 33;
                encoded = "";
                state = 32;
                break;
            case 32:
                target[index] = decoded;
                target = table;
                index = 34;
                encoded = "";
                state = 33;
                break;
            case 33:
                target[index] = decoded;
                target = table;
                index = 35;
                encoded = "";
                state = 34;
                break;
            case 34:
                target[index] = decoded;
                target = table;
                index = 36;
                encoded = "";
                state = 35;
                break;
            case 35:
                target[index] = decoded;
                target = table;
                index = 37;
                encoded = "";
                state = 36;
                break;
            case 36:
                target[index] = decoded;
                target = table;
                index = 38;
                encoded = "";
                state = 37;
                break;
            case 37:
                target[index] = decoded;
                target = table;
                index = 39;
                encoded = "";
                state = 38;
                break;
            case 38:
                target[index] = decoded;
                target = table;
                index = 40;
                encoded = "";
                state = 39;
                break;
            case 39:
                target[index] = decoded;
                target = table;
                index = 41;
                encoded = "";
                state = 40;
                break;
            case 40:
                target[index] = decoded;
                target = table;
                index = 42;
                encoded = "";
                state = 41;
                break;
            case 41:
                target[index] = decoded;
                target = table;
                index = 43;
                encoded = "";
                state = 42;
                break;
            case 42:
                target[index] = decoded;
                target = table;
                index = 44;
                encoded = "";
                state = 43;
                break;
            case 43:
                target[index] = decoded;
                target = table;
                index = 45;
                encoded = "";
                state = 44;
                break;
            case 44:
                target[index] = decoded;
                target = table;
                index = 46;
                encoded = "";
                state = 45;
                break;
            case 45:
                target[index] = decoded;
                target = table;
                index = 47;
                encoded = "";
                state = 46;
                break;
            case 46:
                target[index] = decoded;
                target = table;
                index = 48;
                encoded = "";
                state = 47;
                break;
            case 47:
                target[index] = decoded;
                target = table;
                index = 49;
                encoded = "";
                state = 48;
                break;
            case 48:
                target[index] = decoded;
                target = table;
                index = 50;
                encoded = "";
                state = 49;
                break;
            case 49:
                target[index] = decoded;
                target = table;
                index = 51;
                encoded = "";
                state = 50;
                break;
            case 50:
                target[index] = decoded;
                target = table;
                index = 52;
                encoded = "";
                state = 51;
                break;
            case 51:
                target[index] = decoded;
                target = table;
                index = 53;
                encoded = "";
                state = 52;
                break;
            case 52:
                target[index] = decoded;
                target = table;
                index = 54;
                encoded = "";
                state = 53;
                break;
            case 53:
                target[index] = decoded;
                target = table;
                index = 55;
                encoded = "";
                state = 54;
                break;
            case 54:
                target[index] = decoded;
                target = table;
                index = 56;
                encoded = "";
                state = 55;
                break;
            case 55:
                target[index] = decoded;
                target = table;
                index = 57;
                encoded = "";
                state = 56;
                break;
            case 56:
                target[index] = decoded;
                target = table;
                index = 58;
                encoded = "";
                state = 57;
                break;
            case 57:
                target[index] = decoded;
                target = table;
                index = 59;
                encoded = "";
                state = 58;
                break;
            case 58:
                target[index] = decoded;
                target = table;
                index = 60;
                encoded = "";
                state = 59;
                break;
            case 59:
                target[index] = decoded;
                target = table;
                index = 61;
                encoded = "";
                state = 60;
                break;
            case 60:
                target[index] = decoded;
                target = table;
                index = 62;
                encoded = "";
                state = 61;
                break;
            case 61:
                target[index] = decoded;
                target = table;
                index = 63;
                encoded = "";
                state = 62;
                break;
            case 62:
                target[index] = decoded;
                target = table;
                index = 64;
                encoded = "";
                state = 63;
                break;
            case 63:
                target[index] = decoded;
                target = table;
                index = 65;
                encoded = "";
                state = 64;
                break;
            case 64:
                target[index] = decoded;
                target = table;
                index = 66;
                encoded = "";
                state = 65;
                break;
            case 65:
                target[index] = decoded;
                target = table;
                index = 67;
                encoded = "";
                state = 66;
                break;
            case 66:
                target[index] = decoded;
                target = table;
                index = 68;
                encoded = "";
                state = 67;
                break;
            case 67:
                target[index] = decoded;
                target = table;
                index = 69;
                encoded = "";
                state = 68;
                break;
            case 68:
                target[index] = decoded;
                target = table;
                index = 70;
                encoded = "";
                state = 69;
                break;
            case 69:
                target[index] = decoded;
                target = table;
                index = 71;
                encoded = "";
                state = 70;
                break;
            case 70:
                target[index] = decoded;
                target = table;
                index = 72;
                encoded = "";
                state = 71;
                break;
            case 71:
                target[index] = decoded;
                target = table;
                index = 73;
                encoded = "";
                state = 72;
                break;
            case 72:
                target[index] = decoded;
                // Publishing the table only after slot 73 is written means readers see a complete
                // array; the labelled break leaves both the switch and the loop.
                strings = table;
                break decode;
            // Reached only by the initial state -1, which matches no case label.
            default:
                target[index] = decoded;
                target = table;
                index = 1;
                encoded = "";
                state = 0;
                break;
        }
    }
}

    static {
        // This block runs after the table block because Java runs static initializers in source
        // order; the values here are decoded directly rather than read from the table.
        logTag = SdkCore.class.getSimpleName();
        preferenceName = unscramble(splitChars(""));

        // Keys accepted by validateProperties; any other key in a checked Properties object causes
        // a ConfigurationException. The unmodifiable wrapper keeps the set fixed after class setup
        // through this reference.
        allowedPropertyKeys = Collections.unmodifiableSet(new HashSet<String>() {{
            add(unscramble(splitChars("")));
            add(unscramble(splitChars("")));
            add(unscramble(splitChars("")));
            add(unscramble(splitChars("")));
            add(unscramble(splitChars("")));
            add(unscramble(splitChars("")));
            add(unscramble(splitChars("")));
            add(unscramble(splitChars("")));
            add(unscramble(splitChars("")));
        }});

        // Alias table for resolveServerUrl: lookupAlias treats a property value as a key here and
        // returns the mapped value, rejecting values that are not keys.
        primaryAliases = Collections.unmodifiableMap(new HashMap<String, String>() {{
            put(unscramble(splitChars("")), unscramble(splitChars("")));
            put(unscramble(splitChars("")), unscramble(splitChars("")));
        }});

        // Alias table used the same way by resolveSourceName, whose result also gates both
        // interval getters.
        secondaryAliases = Collections.unmodifiableMap(new HashMap<String, String>() {{
            put(unscramble(splitChars("")), unscramble(splitChars("")));
            put(unscramble(splitChars("")), unscramble(splitChars("")));
        }});

        // Alias table used the same way by resolveChannel.
        tertiaryAliases = Collections.unmodifiableMap(new HashMap<String, String>() {{
            put(unscramble(splitChars("")), unscramble(splitChars("")));
            put(unscramble(splitChars("")), unscramble(splitChars("")));
        }});
    }

    static final Set<String> allowedPropertyKeys;

    static final Map<String, String> primaryAliases;

    static final Map<String, String> secondaryAliases;

    static final Map<String, String> tertiaryAliases;

    private final Context context;

    /**
     * May be null; each method that refreshes it checks for null first.
     */
    private final RealtimeSession realtimeSession;

    /**
     * Receives nearly all forwarded calls: tests, settings, enrollments, metrics, events and
     * listeners.
     */
    private final ExperimentManager testStore;

    /**
     * Started before the secondary sender in startServices.
     */
    private final EventSender primaryServices;

    private final EventSender secondaryServices;

    /**
     * Supplies the dispatcher for getTracker and the error reporter used on variable mismatches,
     * and is passed to stored-file processing during initialization.
     */
    private final ConfigSource sdkConfig;

    private final Properties properties;

    private final ApptimizeOptions options;

    private final String apiKey;

    /**
     * Only stored here and returned by isEnabled; no method in this class consults it before
     * acting.
     */
    private final boolean enabled;

    /**
     * Stores the collaborators without null checks, so a null experiment store only surfaces when
     * a forwarding method dereferences it.
     */
    public SdkCore(final ExperimentManager testStore,
                         final RealtimeSession realtimeSession,
                         final ConfigSource SDKConfig,
                         final Context context,
                         final String apiKey,
                         final EventSender primaryServices,
                         final EventSender secondaryServices,
                         final ApptimizeOptions options,
                         final Properties properties,
                         final boolean enabled) {
        // The static flag is read once; when it is nonzero, each construction toggles
        // FlowSwitch.flipped, so two constructions leave it as it was.
        int flowFlag = Tracker.flowFlag;
        this.testStore = testStore;
        this.realtimeSession = realtimeSession;
        this.sdkConfig = SDKConfig;
        this.context = context;
        this.apiKey = apiKey;
        this.primaryServices = primaryServices;
        this.secondaryServices = secondaryServices;
        this.options = options;
        this.properties = properties;
        this.enabled = enabled;
        if (flowFlag != 0) {
            FlowSwitch.flipped = !FlowSwitch.flipped;
        }
    }

    /**
     * Runs one test variant by reflection and reports the outcome as a return value: null when the
     * variant or the baseline ran, or when a failure was logged and absorbed, and a
     * RuntimeException when the variant, the baseline or any step threw one. A null entry selects
     * the default method name, and a null store skips enrollment.
     */
    public static RuntimeException invokeTestMethod(final ApptimizeTest testInstance, OverrideTestEntry testEntry, final String testName, final ExperimentManager testStore) {
        int flowFlag = Tracker.flowFlag;
        // Default method name, used when no override entry is given.
        String name = strings[17];
        String variant2AlternativeName = null;
        try {
            if (testEntry != null) {
                name = testEntry.getMethodName();
            }

            Method variantMethod = null;
            try {
                // getMethod finds only public methods, inherited ones included, and with no
                // parameter types given it matches only parameterless ones.
                variantMethod = testInstance.getClass().getMethod(name);
            } catch (NoSuchMethodException e) {
                // Keeps the original name for the warning unless the second substitution below
                // replaces it.
                String reportedName = name;
                // Couldn't find it; try an alternative method name
                if (name.contains(strings[27])) {
                    // Two substitution rules are checked in order; only the first whose marker
                    // text occurs in the name produces an alternative, and neither applies when no
                    // marker occurs.
                    variant2AlternativeName = name.replace(strings[11], strings[22]);
                } else if (name.contains(strings[16])) {
                    variant2AlternativeName = name.replace(strings[13], strings[21]);
                    reportedName = variant2AlternativeName; /* so message includes new variant name */
                }

                // When the alternative exists, name switches to it so the following logs describe
                // the method actually run.
                if (variant2AlternativeName != null) {
                    try {
                        variantMethod = testInstance.getClass().getMethod(variant2AlternativeName);
                        name = variant2AlternativeName;
                    } catch (NoSuchMethodException noSuchMethodException) {
                        // Silence this; it'll be logged in full below.
                    }
                }

                // Both lookups failed: the test falls back to baseline and the caller gets null,
                // or gets the baseline's own RuntimeException through the outer catch.
                if (variantMethod == null) {
                    // We can't find the method; log and baseline
                    String msg = strings[31] + reportedName + strings[36] + testName + strings[25];
                    Logger.warn(logTag, msg);

                    name = strings[15];

                    testInstance.baseline();

                    return null;
                }
            }

            if (testEntry != null) {
                Logger.verbose(logTag, strings[32] + testName + strings[37] + name + strings[33]);
            }

            // Any declared exception that is not a RuntimeException subtype rejects the method
            // before it runs; for example, declaring IOException leads to baseline, while
            // declaring IllegalStateException passes. Declared Errors are rejected too, because
            // Error is not a RuntimeException subtype.
            Class<?>[] exceptionTypes = variantMethod.getExceptionTypes();
            int l = exceptionTypes.length;

            int i = 0;
            while (i < l) {
                Class<?> type = exceptionTypes[i];
                if (!RuntimeException.class.isAssignableFrom(type)) {
                    String msg = strings[18] + name + strings[19] + testName + strings[8];
                    Logger.warn(logTag, msg);

                    name = strings[9];

                    testInstance.baseline();

                    return null;
                }
                i++;
                // With the static flag nonzero, only the first declared exception type is checked.
                if (flowFlag != 0) {
                    break;
                }
            }

            // an override entry is reported to the test store before running
            if (testEntry != null && testStore != null) {
                // Enrollment is recorded before invoking, so it happens even if the variant then
                // throws; the key joins a table prefix and the test name with a null middle part.
                testStore.enrollByName(Constants.buildKey(strings[23], null, testName));
            }


            try {
                // Called with no arguments on the test instance.
                variantMethod.invoke(testInstance);
            } catch (IllegalAccessException e) {
                // Reflection was refused, so baseline runs instead; its own RuntimeException, if
                // any, reaches the outer catch and is returned.
                Logger.info(logTag, strings[12] + name + strings[38] + testName + strings[34], e);

                name = strings[20];

                testInstance.baseline();

                return null;
            } catch (InvocationTargetException e) {
                // The variant itself threw: a RuntimeException cause is returned unwrapped for the
                // caller to rethrow, while checked exceptions and Errors are only logged, null is
                // returned and no baseline runs.
                if (e.getCause() instanceof RuntimeException) {
                    Logger.info(logTag, strings[26] + name + strings[29] + testName + strings[10], e);
                    return (RuntimeException) e.getCause();
                } else {
                    Logger.info(logTag, strings[14] + name + strings[30] + testName + strings[35], e);

                    return null;
                }
            }
        } catch (RuntimeException e) {
            // Catches RuntimeExceptions from lookup, baseline, enrollment or logging and returns
            // them instead of throwing.
            Logger.info(logTag, strings[28] + name + strings[24] + testName + strings[39], e);

            return e;
        }
        return null;
    }

    /**
     * Looks up the override entry of the named test and runs the matching method
     * of the test instance.
     *
     * @param testName The name of the test.
     * @param testInstance The instance of the test runner containing variant methods.
     */
    public RuntimeException runTestAction(String testName, ApptimizeTest testInstance) {
        // Stays null unless the store holds an override entry for the test, in which case that
        // entry's method name is used.
        OverrideTestEntry testEntry = null;
        try {
            // Same key shape as the enrollment key in invokeTestMethod: a table prefix, a null
            // middle part and the test name.
            String key = Constants.buildKey(strings[63], null, testName);

            final TestValue test = testStore.getTest(key);
            // No stored test: logged, and the default method runs below.
            if (test == null) {
                Logger.info(logTag, strings[65] + testName + strings[64]);
                if (Tracker.flowFlag != 0) {
                    Logger.verbose(logTag, strings[68] + testName + strings[67]);
                }
            } else if (!(test instanceof OverrideTestEntry)) {
                Logger.verbose(logTag, strings[68] + testName + strings[67]);
            } else {
                testEntry = (OverrideTestEntry) test;
            }
        } catch (final Exception e) {
            // Any exception during lookup skips reflection entirely: baseline runs here, and its
            // RuntimeException, if any, is returned rather than thrown.
            Logger.error(logTag, strings[66], e);
            try {
                testInstance.baseline();
                return null;
            } catch (final RuntimeException e2) {
                return e2;
            }
        }
        // Gets a null entry on every path except a found override entry.
        return invokeTestMethod(testInstance, testEntry, testName, testStore);
    }

    public ExperimentManager getTestStore() {
        return testStore;
    }

    public RealtimeSession getExperimentManager() {
        return realtimeSession;
    }

    /**
     * Fetched from the config source on each call rather than cached here.
     */
    public EventTracker getTracker() {
        return this.sdkConfig.getDispatcher();
    }

    @SuppressWarnings("unused")
    public void trackEvent(String eventName) {
        this.testStore.trackEvent(eventName);
    }

    @SuppressWarnings("unused")
    public void recordMetric(String eventName, double value) {
        this.testStore.setValue(eventName, value);
    }

    @SuppressWarnings("unused")
    public void incrementMetric(String eventName, double increment) {
        this.testStore.trackValue(eventName, increment);
    }

    @SuppressWarnings("unused")
    public void recordEvent(String eventName, EventKind eventType, Map<String, Object> eventAttributes) {
        // The store receives a copy, so later changes to the caller's map do not reach it; a null
        // map makes the HashMap constructor throw NullPointerException.
        final HashMap<String, Object> copy = new HashMap<>(eventAttributes);
        this.testStore.track(eventName, eventType, copy);
    }

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    public <T> T getVariableValue(final ApptimizeVar<T> var) {
        T defaultValue = VarAccessors.getDefaultValue(var);

        String testKey = VarAccessors.getQualifiedName(var);

        TestValue test = this.testStore.getTest(testKey);
        if (test == null) {
            Logger.info(logTag, strings[54] + Constants.displayKey(testKey) + strings[53]);
            return defaultValue;
        }
        if (!test.getType().equals(VarAccessors.getType(var))) {
            Logger.warn(logTag, strings[51] + Constants.displayKey(testKey) + strings[48] + test.getType() + strings[49]);
            this.sdkConfig.getErrorReporter().report(ConfigError.TYPE_MISMATCH);
            return defaultValue;
        }

        String testVariety;
        if ((testVariety = VarAccessors.getVariety(var)) != null) {
            if (!(test instanceof StringTestValue)) {
                Logger.warn(logTag, strings[52] + Constants.displayKey(testKey) + strings[45]);
                this.sdkConfig.getErrorReporter().report(ConfigError.TYPE_MISMATCH);
                return defaultValue;
            }
            String value = ((StringTestValue) test).getVariety();
            if (!testVariety.equals(value)) {
                Logger.warn(logTag, strings[44] + Constants.displayKey(testKey) + strings[47] + value + strings[46]);
                this.sdkConfig.getErrorReporter().report(ConfigError.TYPE_MISMATCH);
                return defaultValue;
            }
        }

        // Enrollment happens only after every check passes, so a missing or mismatched test never
        // enrolls.
        this.testStore.enrollByName(testKey);

        Object obj;
        // A test marked as using the default yields the variable's own default, except that a
        // nonzero static flag returns the stored value instead.
        if (test.usesDefault()) {
            obj = defaultValue;
            if (Tracker.flowFlag != 0) {
                obj = test.getValue();
            }
        } else {
            obj = test.getValue();
        }

        Logger.verbose(logTag, strings[50] + Constants.displayKey(testKey) + strings[43] + obj + "");

        // Erasure makes this cast unchecked at runtime; a value of another class fails only where
        // the caller uses it as T.
        return (T) obj;
    }

    /**
     * The store is updated before the refresh so the session sees the new attributes; a null
     * session is skipped.
     */
    public void applyOverrides(Map<String, Object> overrides) {
        this.testStore.setUserAttributes(overrides);

        RealtimeSession rtSession = this.getExperimentManager();
        if (null != rtSession) {
            rtSession.refresh();
        }
    }

    /**
     * Same update-then-refresh order as applyOverrides.
     */
    public void setScopedValue(ConfigScope scope, String key, Object value) {
        this.testStore.setSetting(scope, key, value);

        RealtimeSession rtSession = this.getExperimentManager();
        if (null != rtSession) {
            rtSession.refresh();
        }
    }

    /**
     * Whole map goes to the store in one call, followed by a single refresh.
     */
    public void setScopedValues(ConfigScope scope, Map<String, Object> values) {
        this.testStore.updateSettings(scope, values);

        RealtimeSession rtSession = this.getExperimentManager();
        if (null != rtSession) {
            rtSession.refresh();
        }
    }

    /**
     * Clears the scope in the store, then refreshes the session the same way.
     */
    public void clearScope(ConfigScope scope) {
        this.testStore.resetSetting(scope);

        RealtimeSession rtSession = this.getExperimentManager();
        if (null != rtSession) {
            rtSession.refresh();
        }
    }

    public Map<String, Object> getScopeValues(ConfigScope scope) {
        return this.testStore.getScopeValues(scope);
    }

    /**
     * Shorthand for a lookup in the DEFAULT scope.
     */
    public Object getValue(String name) {
        return this.getScopedValue(ConfigScope.DEFAULT, name);
    }

    public Object getScopedValue(ConfigScope scope, String name) {
        return this.testStore.getSetting(scope, name);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return this.testStore.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getEnrollments() {
        return this.testStore.getTestDetails();
    }

    /**
     * A null identifier is logged with a placeholder from the table and is still passed on to both
     * UserIdStore and the store; the context-based save happens before the store is told.
     */
    public void setUserIdentifier(String userId) {
        DebugLog.log(strings[72] + (userId == null ? strings[73] : userId));

        UserIdStore.save(this.context, userId);

        this.testStore.setUserId(userId);
    }

    public String getSessionId() {
        return this.testStore.getSessionId();
    }

    public String getConfigUrl() {
        return this.testStore.getConfigUrl();
    }

    public void addExperimentRunListener(final Apptimize.OnExperimentRunListener experimentRunListener) {
        this.testStore.setExperimentRunListener(experimentRunListener);
    }

    public void addTestRunListener(final Apptimize.OnTestRunListener trl) {
        this.testStore.setTestRunListener(trl);
    }

    public void addEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener enrl) {
        this.testStore.setEnrollmentListener(enrl);
    }

    public void addExperimentsProcessedListener(final Apptimize.OnExperimentsProcessedListener experimentsProcessedListener) {
        this.testStore.addExperimentsProcessedListener(experimentsProcessedListener);
    }

    public void removeExperimentsProcessedListener(final Apptimize.OnExperimentsProcessedListener experimentsProcessedListener) {
        this.testStore.removeExperimentsProcessedListener(experimentsProcessedListener);
    }

    /**
     * Walks every property name, including those of any defaults object, and fails on the first
     * name not in allowedPropertyKeys or whose value is not a String, since getProperty yields
     * null then. Accepted values are trimmed and written back into the caller's object, so an
     * exception can leave earlier keys already trimmed. With the static flag nonzero, only the
     * first name is checked.
     */
    public static void validateProperties(Properties properties) {
        int flowFlag = Tracker.flowFlag;

        Enumeration<?> names = properties.propertyNames();
        while (names.hasMoreElements()) {
            String keyName = (String) names.nextElement();
            String value = properties.getProperty(keyName);
            if (value == null || !allowedPropertyKeys.contains(keyName)) {
                // sneakyThrow throws by itself; the throw keyword here only tells the compiler
                // that this path ends.
                throw sneakyThrow(new ConfigurationException(strings[58] + keyName));
            }
            properties.setProperty(keyName, value.trim());
            if (flowFlag != 0) {
                return;
            }
        }
    }

    /**
     * When the property named by strings[57] exists in the object's own table, the value under
     * strings[55] is returned with no alias check. Otherwise the value under strings[56], if
     * present, must be a key of primaryAliases and its mapped value is returned; null means
     * neither property is set.
     */
    public static String resolveServerUrl(Properties properties) {
        if (properties.containsKey(strings[57])) {
            return (properties.getProperty(strings[55]));
        }
        return lookupAlias(properties, strings[56], primaryAliases);
    }

    /**
     * Same two-step resolution with its own property names and secondaryAliases; a non-null result
     * is what lets the interval getters read their values.
     */
    public static String resolveSourceName(Properties properties) {
        if (properties.containsKey(strings[71])) {
            return properties.getProperty(strings[70]);
        }
        return lookupAlias(properties, strings[69], secondaryAliases);
    }

    /**
     * Same two-step resolution with its own property names and tertiaryAliases.
     */
    public static String resolveChannel(Properties properties) {
        if (properties.containsKey(strings[42])) {
            return (properties.getProperty(strings[40]));
        }
        return lookupAlias(properties, strings[41], tertiaryAliases);
    }

    /**
     * Returns null when the property is absent and the mapped value when its value is an alias
     * key; otherwise it throws a ConfigurationException naming the property and the rejected
     * value.
     */
    private static String lookupAlias(Properties properties, String name, Map<String, String> aliases) {
        if (properties.containsKey(name)) {
            String key = properties.getProperty(name);
            if (!aliases.containsKey(key)) {
                throw sneakyThrow(new ConfigurationException(strings[60] + name + strings[61] + key));
            } else {
                return aliases.get(key);
            }
        } else {
            return null;
        }
    }

    /**
     * Returns null without reading the interval unless a source name resolves, and that resolution
     * may itself throw for an unknown alias. Values below 3000 are raised to 3000 with a notice:
     * "500" gives 3000, "10000" gives 10000, and "abc" or a number beyond the long range becomes a
     * ConfigurationException. Surrounding spaces also fail parsing unless validateProperties
     * trimmed them first.
     */
    public static Long getPollIntervalMillis(Properties properties) {
        String propertyValue = null;
        String sourceName = resolveSourceName(properties);
        if (sourceName == null) {
            return null;
        }
        propertyValue = properties.getProperty(strings[1]);
        if (propertyValue != null) {
            try {
                Long rvalue = Long.parseLong(propertyValue);
                if (rvalue == null) {
                    return null;
                }
                if (rvalue < 3000L ) {
                    rvalue = Long.valueOf(3000);
                    Logger.notice(logTag, strings[2]);
                }
                return rvalue;
            } catch (final NumberFormatException e) {
                throw sneakyThrow(new ConfigurationException(strings[3]));
            }
        } else {
            return null;
        }
    }

    /**
     * Same rules as getPollIntervalMillis, including the floor of 3000, with its own property
     * name, notice and error message.
     */
    public static Long getRetryIntervalMillis(Properties properties) {
        String propertyValue = null;
        String sourceName = resolveSourceName(properties);
        if (sourceName == null) {
            return null;
        }
        propertyValue = properties.getProperty(strings[5]);
        Long rvalue = null;
        if (propertyValue != null) {
            try {
                rvalue = Long.parseLong(propertyValue);
                if (rvalue == null) {
                    return null;
                }
                if (rvalue < 3000L) {
                    rvalue = Long.valueOf(3000);
                    Logger.notice(logTag, strings[6]);
                }
                return rvalue;
            } catch (final NumberFormatException e) {
                throw sneakyThrow(new ConfigurationException(strings[7]));
            }
        } else {
            return null;
        }
    }

    /**
     * Three outcomes: null when the property is absent, true only for the text "true" in any
     * letter case, and false for anything else, such as "yes" or "1".
     */
    public static Boolean getLoggingEnabled(Properties properties) {
        final String propertyValue = properties.getProperty(strings[59]);
        if (propertyValue != null) {
            return Boolean.valueOf(propertyValue);
        } else {
            return null;
        }
    }

    public static String getAppKey(Properties properties) {
        return properties.getProperty(strings[0]);
    }

    /**
     * An absent property means false; present values follow Boolean.valueOf, so only "true" in any
     * letter case enables it.
     */
    public static boolean isTestingEnabled(Properties properties) {
        final String testingEnabled = properties.getProperty(strings[4]);
        if (testingEnabled != null) {
            return Boolean.valueOf(testingEnabled);
        } else {
            // no testing mode, return
            return false;
        }
    }

    /**
     * Same parsing as isTestingEnabled, under its own property name.
     */
    public static boolean isDebugMode(Properties properties) {
        final String testingMode = properties.getProperty(strings[62]);
        if (testingMode != null) {
            return Boolean.valueOf(testingMode);
        } else {
            return false;
        }
    }

    /**
     * Starts everything with this instance's own fields; initializeServices sets the order.
     */
    public void initialize() {
        initializeServices(this.primaryServices, this.secondaryServices, this.context, this.sdkConfig);
    }

    /**
     * Runs four steps in order: start both event services, initialize the shared preference
     * provider with the context, process stored files against the config source, then start
     * bootstrapping from context information. An exception in any step stops the later ones.
     */
    public static void initializeServices(EventSender primaryServices, EventSender secondaryServices, Context context, ConfigSource SDKConfig) {
        startServices(primaryServices, secondaryServices);

        PreferenceProvider.getInstance().init(context);

        ProcessStateCache.processStoredFiles(context, SDKConfig);

        Bootstrapper.start(ContextInfo.from(context));
    }

    public static void startServices(EventSender primaryServices, EventSender secondaryServices) {
        // The StrictMode change applies only to this thread; the returned old policy is restored
        // in the finally block even if a start call throws, and a failure while starting the
        // primary service leaves the secondary unstarted.
        final StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();

        try {
            // Disk writes are allowed while the services start.
            primaryServices.getService().start();
            secondaryServices.getService().start();
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }
    ///
    // Getters for the final fields
    ///

    public Context getContext() {
        return context;
    }

    public String getApiKey() {
        return apiKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @SuppressWarnings("unused")
    public RuntimeException runTest(final ApptimizeTest instance,
                                    final String testName,
                                    final String action) {
        // Bypasses the store lookup done by runTestAction: the entry built from the test name and
        // action supplies the method name through getMethodName, with false and nulls for its
        // other fields.
        final OverrideTestEntry testEntry = new OverrideTestEntry(testName, action, false, null, null);
        return invokeTestMethod(instance, testEntry, testName, testStore);
    }

    /**
     * Converts the input string into a character array. A single-character input
     * also has its character XORed with 3.
     *
     * @param input scrambled input
     * @return character array
     */
    private static char[] splitChars(final String input) {
        // Returns the array unchanged for empty or multi-character input, so only one-character
        // input reaches the XOR below.
        final char[] chars = input.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2 || length == 0) {
                return chars;
            }
        } while (length == 0);
        // Together with unscramble, a single character is XORed with 3 and then with 59, a net XOR
        // with 56 (3 ^ 59 = 56); for example 'a' (97) becomes 'Y' (89).
        chars[0] ^= 3;
        return chars;
    }

    /**
     * Returns the XOR key for the given position.
     *
     * @param position character position
     * @return key character
     */
    private static char entropy(final int position) {
        char ret;
        // Keys repeat every five positions as 59, 87, 14, 73, 3; position 7 gives 7 % 5 = 2 and
        // key 14. A negative position yields a negative remainder and lands in the default, key 3.
        switch (position % 5) {
            case (0): {
                ret = 59;
                break;
            }
            case (1): {
                ret = 87;
                break;
            }
            case (2): {
                ret = 14;
                break;
            }
            case (3): {
                ret = 73;
                break;
            }
            default: {
                ret = 3;
                break;
            }
        }
        return ret;
    }

    /**
     * De-scrambles the characters with a repeating five-character XOR key and
     * returns the interned string.
     *
     * @param chars character array
     * @return typed string
     */
    private static String unscramble(char[] chars) {
        // Changes the given array in place, XORing position i with entropy(i); positions 0 to 5
        // use keys 59, 87, 14, 73, 3 and 59.
        int l = chars.length, i = 0;
        char[] cChars = chars;
        // For lengths other than 1 the end check runs before the first XOR, so an empty array
        // returns at once; a one-character array is XORed first and returned on the next pass.
        boolean b = (l != 1);
        while (true) {
            if (b) {
                if (l <= i) {
                    // Interning makes equal decoded texts share one String instance.
                    return new String(cChars).intern();
                }
                b = false;
            }
            cChars[i] = (char) (cChars[i] ^ entropy(i));
            i++;
            if (0 == l) {
                cChars = chars;
                i = l;
            }
            b = true;
        }
    }

    // Throws the given exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure turns this cast into a no-op, so a checked exception escapes a method that does
        // not declare it; the method never returns normally.
        throw (T) thrown;
    }
}
