package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public abstract class ExperimentSpec {
    abstract protected JSONObject toJson();

    public abstract List<ConfigGroup> getTargets();

    public abstract int getPriority();

    public abstract List<String> getTags();

    /**
     * Create an ExperimentSpec object from a JSONObject using the appropriate implementation according
     * to type
     * @param object from which to create a spec
     * @return a specific implementation of {@link ExperimentSpec}
     */
    public static ExperimentSpec fromJson(JSONObject object, ConfigSource configSource) {
        try {
            int type = object.getInt(keys[0]);
            if (type == 4) {
                return ExperimentConfig.fromJson2(object, configSource);
            } else if (type == 3) {
                return DefaultExperimentSpec.create(object, configSource);
            } else {
                throw new ApiException(keys[1]);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without requiring a throws clause
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // XOR-decodes a string embedded in this class
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 97;
                    break;
                case 1:
                    mask = 14;
                    break;
                case 2:
                    mask = 72;
                    break;
                case 3:
                    mask = 35;
                    break;
                default:
                    mask = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private static final String[] keys;
    static {
        keys = new String[] {
                decode(""),
                decode("")
        };
    }



}
