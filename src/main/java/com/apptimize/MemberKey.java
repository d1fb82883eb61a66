/*
 * Immutable key that identifies a member by name, owner type, value type and index, for use in
 * hash-based lookups.
 */
package com.apptimize;

class MemberKey {

    private final String name;
    private final Class<?> ownerType;
    private final Class<?> valueType;
    private final Integer index;

    public MemberKey(String name, Class<?> ownerType, Class<?> valueType, Integer propIndex) {
        this.name = name;
        this.ownerType = ownerType;
        this.valueType = valueType;
        this.index = propIndex;
    }

    @Override
    public boolean equals(Object o) {
        // Two keys are equal only when all four fields match, and null matches only null; the
        // class must match exactly, so no subclass instance equals a MemberKey.
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MemberKey memberKey = (MemberKey)o;

        if (name != null ? !name.equals(memberKey.name) : memberKey.name != null) {
            return false;
        }
        if (ownerType != null ? !ownerType.equals(memberKey.ownerType) : memberKey.ownerType != null) {
            return false;
        }
        if (index != null ? !index.equals(memberKey.index) : memberKey.index != null) {
            return false;
        }
        return valueType != null ? valueType.equals(memberKey.valueType) : memberKey.valueType == null;
    }

    @Override
    public int hashCode() {
        boolean interrupted = ConfigGroup.interrupted;
        // Uses the same four fields as equals, so equal keys hash alike; with every field null the
        // result is 0, and with only name set it is name.hashCode() × 31 × 37 × 41 =
        // name.hashCode() × 47027, wrapping on int overflow.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (ownerType != null ? ownerType.hashCode() : 0);
        result = 37 * result + (valueType != null ? valueType.hashCode() : 0);
        result = 41 * result + (index != null ? index.hashCode() : 0);
        if (interrupted) {
            StateFlags.flipped = !StateFlags.flipped;
        }
        return result;
    }
}
