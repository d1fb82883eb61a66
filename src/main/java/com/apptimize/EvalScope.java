/*
 * Carries the inputs of one evaluation, plus an optional time and a priority. The public
 * constructor starts with no time and priority 0. Each with* method builds a new instance that
 * differs in one field only.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

// Immutable context of one config evaluation; the with* methods return changed copies.
public class EvalScope {
    /**
     * Reference fields are stored as given and never copied or wrapped here. A caller that later
     * changes a passed map therefore changes what every copy sees.
     */
    private final AttributeStore attributes;
    private final Map<String, Object> userAttributes;
    private final Map<String, Object> deviceAttributes;
    private final Map<String, Boolean> flags;
    private final List<Map<String, Object>> experimentMaps;
    private final Map<String, Set<String>> groups;
    private final Settings settings;
    private final int configVersion;
    private final Long time;
    private final int priority;

    public EvalScope(AttributeStore attributes, Map<String, Object> userAttributes, Map<String, Object> deviceAttributes,
                     Map<String, Boolean> flags, List<Map<String, Object>> experimentMaps, Map<String, Set<String>> groups,
                     Settings settings, int configVersion) {
        this(attributes, userAttributes, deviceAttributes, flags, experimentMaps, groups, settings, configVersion,
                null, 0);
    }

    /**
     * Every copy goes through this constructor, the only place the fields are set.
     */
    private EvalScope(AttributeStore attributes, Map<String, Object> userAttributes, Map<String, Object> deviceAttributes,
                      Map<String, Boolean> flags, List<Map<String, Object>> experimentMaps, Map<String, Set<String>> groups,
                      Settings settings, int configVersion, Long time, int priority) {
        this.attributes = attributes;
        this.userAttributes = userAttributes;
        this.deviceAttributes = deviceAttributes;
        this.flags = flags;
        this.experimentMaps = experimentMaps;
        this.groups = groups;
        // A null settings argument is replaced by Settings.evaluationMode.
        this.settings = settings == null ? Settings.evaluationMode : settings;
        this.configVersion = configVersion;
        this.time = time;
        this.priority = priority;
    }

    // A copy evaluated with the tracked flags, when there are any.
    public EvalScope withTracking(Map<String, Boolean> trackedFlags) {
        // Null keeps the current flags, so withTracking(null) yields an equal copy.
        Map<String, Boolean> current = trackedFlags != null ? trackedFlags : flags;
        return new EvalScope(attributes, userAttributes, deviceAttributes, current, experimentMaps, groups, settings, configVersion, time, priority);
    }

    public EvalScope withTime(long time) {
        // Setting the time keeps the priority, and withPriority keeps the time, so chained calls
        // keep both.
        return new EvalScope(attributes, userAttributes, deviceAttributes, flags, experimentMaps, groups, settings, configVersion, time, priority);
    }

    public EvalScope withPriority(int priority) {
        return new EvalScope(attributes, userAttributes, deviceAttributes, flags, experimentMaps, groups, settings, configVersion, time, priority);
    }

    public AttributeStore attributes() {
        return attributes;
    }

    public Map<String, Object> userAttributes() {
        return userAttributes;
    }

    public Map<String, Object> deviceAttributes() {
        return deviceAttributes;
    }

    public Map<String, Boolean> flags() {
        return flags;
    }

    public List<Map<String, Object>> experimentMaps() {
        return experimentMaps;
    }

    public Map<String, Set<String>> groups() {
        return groups;
    }

    public Settings metadata() {
        return settings;
    }

    // Values for the placeholders of an attribute URL.
    public Map<String, Object> urlParams() {
        return userAttributes;
    }

    // Config version sent with attribute requests.
    public int userId() {
        return configVersion;
    }

    // Evaluation time, null when not set.
    public Long time() {
        // Null when withTime was never called along this chain of copies.
        return time;
    }

    public int priority() {
        return priority;
    }
}
