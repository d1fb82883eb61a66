package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** Builds the path segments of roots and views. */
final class Reflection {
    private Reflection() {
    }

    static Segment createSegment(String kind, Class<?> cls, Class<?> ownerCls) {
        return createIndexedSegment(kind, cls, ownerCls, null);
    }

    /** A segment of the given kind for an object of class {@code cls}, optionally inside {@code ownerCls}, at {@code index}. */
    static Segment createIndexedSegment(String kind, Class<?> cls, Class<?> ownerCls, Integer index) {
        Map<String, Object> map = new HashMap<>();
        map.put(Segment.KEY_KIND, kind);
        map.put(Segment.KEY_CLASS, cls.getName());
        if (ownerCls != null) {
            map.put(Segment.KEY_OWNER, ownerCls.getName());
        }
        if (index != null) {
            map.put(Segment.KEY_INDEX, index);
        }
        return new Segment(map);
    }
}
