package com.apptimize;

import java.util.List;

/**
 * A node's two condition lists: targeting (all must match) and rules.
 */
public interface RuleSource {
    List<Condition> getTargeting();

    List<Condition> getRules();
}
