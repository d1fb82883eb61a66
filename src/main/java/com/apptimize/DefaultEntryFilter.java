package com.apptimize;

import java.util.Map;

/** Accepts the attribute entries (the scopes of user, custom and attribute-source values) that have a value. */
class DefaultEntryFilter implements EntryFilter {
    private static final ConfigScope[] ATTRIBUTE_SCOPES = {ConfigScope.a, ConfigScope.DEFAULT, ConfigScope.g};

    @Override
    public boolean accepts(Map.Entry<String, Object> entry) {
        if (entry.getValue() == null) {
            return false;
        }
        for (ConfigScope scope : ATTRIBUTE_SCOPES) {
            if (scope.getUnqualifiedKey(entry.getKey()) != null) {
                return true;
            }
        }
        return false;
    }
}
