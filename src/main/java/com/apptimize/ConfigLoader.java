/*
 * Keeps the SDK's current experiment state (a ConfigEvent), persists it through a
 * PersistedValueRegistry and pushes changes to a Fetcher built on the dispatcher. The constructor
 * registers two StateValue entries, normal and preview. Only the one that matches the sandboxed
 * flag accepts stored values. The constructor then builds the fetcher and loads the stored values.
 * storeExperiments replaces the state and passes its checksum and map form to the fetcher, while
 * commit sends only the checksum. Every write of the state holds the loader's monitor.
 */
package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Adler32;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigLoader implements BitmapSource {
    /**
     * Filled once by the static initializer; its entries serve as log messages, registry keys and
     * the fetcher's handler and class-name parts.
     */
    private static final String[] STRINGS;
    static final String TAG;
    private final PersistedValueRegistry registry;
    private ConfigSource configSource;
    private Fetcher fetcher;
    /**
     * Null until stored values load or a state is set; written only while holding the loader's
     * monitor.
     */
    ConfigEvent experiments;
    /**
     * Chooses which StateValue entry is live and which name prefix the fetcher's class gets.
     */
    private boolean sandboxed;

    // Decodes the XOR-obfuscated string table.
    static {
        String[] strings = new String[10];
        String[] encoded = {"", "", "", "", "", "", "", "", "", ""};
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int length = chars.length;
            int position = 0;
            while (position < length) {
                int key;
                // The key depends only on position mod 5, so the same five-key cycle restarts at
                // the first char of every entry.
                switch (position % 5) {
                    case 0:
                        key = 28;
                        break;
                    case 1:
                        key = 100;
                        break;
                    case 2:
                        key = 43;
                        break;
                    case 3:
                        key = 14;
                        break;
                    default:
                        key = 19;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            // Interned, so equal entries share one String instance.
            strings[index] = new String(chars).intern();
        }
        STRINGS = strings;
        TAG = ConfigLoader.class.getSimpleName();
    }

    public ConfigLoader(EventSender context, ConfigSource configSource, boolean sandboxed) {
        // Created first because the register calls below need it.
        this.registry = new PersistedValueRegistry(this, context, configSource);
        this.configSource = configSource;
        this.sandboxed = sandboxed;
        // Both modes are registered; isDeleted, not registration, decides which entry takes stored
        // values.
        this.registry.register(PersistedValueRegistry.objectProvider, new StateValue(this, this.configSource, false));
        this.registry.register(PersistedValueRegistry.objectProvider, new StateValue(this, this.configSource, true));
        try {
            // Normal and sandboxed loaders get different class names for their fetcher.
            String name = sandboxed ? STRINGS[8] + getClass().getName() : STRINGS[6] + getClass().getName();
            this.fetcher = new HandlerFactory(this).register(STRINGS[7], ConfigLoader.class.getDeclaredMethod("", new Class[]{Map.class})).withClassName(name).build(this.configSource.getDispatcher());
        } catch (NoSuchMethodException e) {
            // On failure the error is only logged, and construction still goes on to load().
            Logger.error(TAG, STRINGS[9], e);
        }
        // Runs last, so stored values reach the StateValue entries registered above, whose
        // setValue sets experiments.
        load();
    }

    @Override
    public long checksum() {
        try {
            if (this.experiments == null) {
                return 334071097L;
            }
            return stateChecksum(JsonUtil.toMap(this.experiments.toJson()));
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[2], e);
            this.configSource.getErrorReporter().report(EventType.PARSE_FAILURE, e);
            return 0L;
        }
    }

    @Override
    public void load() {
        this.registry.load();
    }

    @Override
    public void saveSoon() {
        this.registry.saveSoon();
    }

    @Override
    public void commit() {
        // Sends the checksum of the state held at the time of the call.
        this.fetcher.sync(checksum());
    }

    void refreshIfEnabled() {
        // When the dispatcher is disabled nothing is saved.
        if (this.configSource.getDispatcher().isEnabled()) {
            this.registry.saveDelayed(50L);
        }
    }

    void refreshNow() {
        // Deletes the stored preview-mode state; the key is the one StateValue uses when preview
        // is true.
        this.registry.remove(STRINGS[5]);
    }

    public ConfigEvent getExperiments() {
        return readExperiments();
    }

    public void setExperiments(ConfigEvent experiments) {
        storeExperiments(experiments);
    }

    protected synchronized ConfigEvent readExperiments() {
        return this.experiments;
    }

    /**
     * Replaces the state with the parse of the map. On a JSON or API failure the error is logged
     * and reported, and the previous state stays.
     */
    private synchronized void a(Map<Object, Object> map) {
        try {
            this.experiments = ConfigEvent.fromJson(JsonUtil.toJsonObject(map), this.configSource);
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[1], e);
            this.configSource.getErrorReporter().report(EventType.PARSE_FAILURE, e);
        } catch (ApiException e) {
            Logger.error(TAG, STRINGS[0], e);
            this.configSource.getErrorReporter().report(EventType.PARSE_FAILURE, e);
        }
    }

    protected synchronized void storeExperiments(ConfigEvent experiments) {
        // The state is replaced before serializing, so after a JSON failure it stays set but the
        // fetcher is not told.
        this.experiments = experiments;
        try {
            Map map = JsonUtil.toMap(this.experiments.toJson());
            // checksum() re-enters the same monitor, so it sees the state just stored.
            this.fetcher.invoke(STRINGS[3], checksum(), map);
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[4], e);
            this.configSource.getErrorReporter().report(EventType.PARSE_FAILURE, e);
        }
    }

    // Adler32 over a canonical form of the state (map keys sorted), so equal states give equal checksums in every process.
    private static long stateChecksum(Map<Object, Object> state) {
        StringBuilder out = new StringBuilder();
        // Example: {b=1, a="x"} becomes {"a":"x","b":1,}. Trailing commas are kept, which does no
        // harm because every state gets the same form.
        appendCanonical(out, state);
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        Adler32 digest = new Adler32();
        digest.update(bytes, 0, bytes.length);
        return digest.getValue();
    }

    private static void appendCanonical(StringBuilder out, Object value) {
        if (value instanceof Map) {
            TreeMap<String, Object> sorted = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys are compared as strings, so keys that print the same, such as 1 and "1",
                // collapse to one entry; the later one in iteration wins.
                sorted.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            out.append('{');
            for (Map.Entry<String, Object> entry : sorted.entrySet()) {
                out.append(JSONObject.quote(entry.getKey())).append(':');
                appendCanonical(out, entry.getValue());
                out.append(',');
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            // Collections keep their own iteration order; only map keys are sorted.
            for (Object item : (Collection<?>) value) {
                appendCanonical(out, item);
                out.append(',');
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append(JSONObject.quote((String) value));
        } else {
            // Numbers, booleans and null go in as String.valueOf gives them; null appends "null".
            out.append(value);
        }
    }

    // Persisted state of one loader: the normal loader keeps it under its class key, the preview
    // (sandboxed) loader under g[5], the key refreshNow() removes. The other mode's key is deleted on save.
    static final class StateValue implements ValueCallback<JSONObject> {
        private final ConfigLoader owner;
        private final ConfigSource config;
        private final boolean preview;

        StateValue(ConfigLoader owner, ConfigSource config, boolean preview) {
            this.owner = owner;
            this.config = config;
            this.preview = preview;
        }

        @Override
        public String getKey() {
            return preview ? STRINGS[5] : ConfigLoader.class.getName();
        }

        @Override
        public void setValue(JSONObject json) {
            // A null value or the inactive mode's entry never overwrites the state.
            if (json == null || isDeleted()) {
                return;
            }
            try {
                ConfigEvent event = ConfigEvent.fromJson(json, config);
                // Locks the same monitor as the loader's synchronized methods.
                synchronized (owner) {
                    owner.experiments = event;
                }
            } catch (JSONException e) {
                Logger.error(TAG, STRINGS[1], e);
                config.getErrorReporter().report(EventType.PARSE_FAILURE, e);
            } catch (ApiException e) {
                Logger.error(TAG, STRINGS[0], e);
                config.getErrorReporter().report(EventType.PARSE_FAILURE, e);
            }
        }

        @Override
        public JSONObject getValue() throws JSONException {
            ConfigEvent event = owner.readExperiments();
            // No state gives a null value to persist.
            return event == null ? null : event.toJson();
        }

        @Override
        public boolean isDeleted() {
            // Live only when its preview flag matches the loader's mode.
            return owner.sandboxed != preview;
        }
    }
}
