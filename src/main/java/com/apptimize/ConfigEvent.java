package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored "current config" record: the spec, the identity of the fetch that brought it,
 * the selected ids and the SDK/app versions it was applied with. Immutable.
 */
public final class ConfigEvent {
    private static final String SESSION_KEY = "sessionKey";
    private static final String NAME = "name";
    private static final String VARIANT = "variant";
    private static final String SDK_VERSION = "sdkVersion";
    private static final String APP_VERSION = "appVersion";
    private static final String SPEC = "spec";
    private static final String IDS = "ids";
    private static final String DEVICE_ID = "deviceId";
    private static final String DEVICE_NAME = "deviceName";
    private static final String LIVE = "live";
    private static final String STATE_ID = "stateId";

    private final String sessionKey;
    private final String name;
    private final String variantJson;
    private final String sdkVersion;
    private final String appVersion;
    private final ExperimentSpec spec;
    private final Set<Long> ids;
    private final String deviceId;
    private final String deviceName;
    private final boolean live;
    private final Long stateId;

    public ConfigEvent(String sessionKey, String name, String variantJson, String sdkVersion, String appVersion,
                       ExperimentSpec spec, Set<Long> ids, String deviceId, boolean live) {
        this(sessionKey, name, variantJson, sdkVersion, appVersion, spec, ids, deviceId, null, live,
                System.currentTimeMillis());
    }

    private ConfigEvent(String sessionKey, String name, String variantJson, String sdkVersion, String appVersion,
                        ExperimentSpec spec, Set<Long> ids, String deviceId, String deviceName, boolean live,
                        Long stateId) {
        this.sessionKey = sessionKey;
        this.name = name;
        this.variantJson = variantJson;
        this.sdkVersion = sdkVersion;
        this.appVersion = appVersion;
        this.spec = spec;
        this.ids = ids == null ? Collections.<Long>emptySet() : Collections.unmodifiableSet(new HashSet<>(ids));
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.live = live;
        this.stateId = stateId;
    }

    public static ConfigEvent fromJson(JSONObject json, ConfigSource src) throws JSONException {
        ExperimentSpec spec = ExperimentSpec.fromJson(json.getJSONObject(SPEC), src);
        Set<Long> ids = new HashSet<>();
        JSONArray array = json.optJSONArray(IDS);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getLong(i));
            }
        }
        Long stateId = json.has(STATE_ID) ? Long.valueOf(json.getLong(STATE_ID)) : null;
        return new ConfigEvent(optString(json, SESSION_KEY), optString(json, NAME), optString(json, VARIANT),
                optString(json, SDK_VERSION), optString(json, APP_VERSION), spec, ids,
                optString(json, DEVICE_ID), optString(json, DEVICE_NAME), json.optBoolean(LIVE), stateId);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(SESSION_KEY, sessionKey);
        json.put(NAME, name);
        json.put(VARIANT, variantJson);
        json.put(SDK_VERSION, sdkVersion);
        json.put(APP_VERSION, appVersion);
        json.put(SPEC, spec.toJson());
        JSONArray array = new JSONArray();
        for (Long id : ids) {
            array.put(id.longValue());
        }
        json.put(IDS, array);
        json.put(DEVICE_ID, deviceId);
        json.put(DEVICE_NAME, deviceName);
        json.put(LIVE, live);
        if (stateId != null) {
            json.put(STATE_ID, stateId.longValue());
        }
        return json;
    }

    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public ExperimentSpec getSpec() {
        return spec;
    }

    /** The fetch identity (hash of the fetched URLs). */
    public String getName() {
        return name;
    }

    /** The response header value the config came with. */
    public String getVariantJson() {
        return variantJson;
    }

    public String getVariantKey() {
        return variantJson;
    }

    /** The selected ids, as a new mutable set. */
    public Set<Long> getSelectedIds() {
        return new HashSet<>(ids);
    }

    /** The id of the stored state (set when the event was first made). */
    public Long getStateId() {
        return stateId;
    }

    /** A copy with other selected ids. */
    public ConfigEvent withSelectedIds(Set<Long> selected) {
        return new ConfigEvent(sessionKey, name, variantJson, sdkVersion, appVersion, spec, selected, deviceId,
                deviceName, live, stateId);
    }

    /** A copy with the device's name and id. */
    public ConfigEvent withDevice(String newDeviceName, String newDeviceId) {
        return new ConfigEvent(sessionKey, name, variantJson, sdkVersion, appVersion, spec, ids, newDeviceId,
                newDeviceName, live, stateId);
    }
}
