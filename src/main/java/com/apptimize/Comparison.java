package com.apptimize;

/**
 * Comparison type of a condition; its wire name is toString().
 */
enum Comparison {
    EQUAL,
    NOT_EQUAL,
    REGEX,
    NOT_REGEX,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    IS_TRUE,
    SEGMENT_MATCH,
    LIST_CONTAINS,
    NOT_LIST_CONTAINS,
    INTERSECTS,
    ALL_MATCH,
    ANY_MATCH,
    NOT_MATCH,
    DOES_NOT_PARTIALLY_MATCH,
    PARTIALLY_MATCHES,
    ATTRIBUTE_MISSING,
    ATTRIBUTE_PRESENT,
    ATTRIBUTE_DEFINED,
    NS_GROUP_MISSING,
    NS_GROUP_ASSIGNED,
    NS_GROUP_EQUAL,
    NOT_PARSEABLE;

    /** The comparison with this wire name; NOT_PARSEABLE if none. */
    static Comparison fromString(String s) {
        for (Comparison c : values()) {
            if (c.toString().equals(s)) {
                return c;
            }
        }
        return NOT_PARSEABLE;
    }
}
