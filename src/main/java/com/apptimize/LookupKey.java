/*
 * Immutable composite key of a class, a name and a position, compared field by field with nulls
 * equal only to nulls, so that it can serve as a hash-map key.
 */
package com.apptimize;

class LookupKey {
    private final Class<?> targetClass;
    private final String name;
    private final Integer position;

    public LookupKey(Class<?> targetClass, String name, Integer position) {
        this.targetClass = targetClass;
        this.name = name;
        this.position = position;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LookupKey cacheKey = (LookupKey) o;

        if (targetClass != null ? !targetClass.equals(cacheKey.targetClass) : cacheKey.targetClass != null)
            return false;
        if (name != null ? !name.equals(cacheKey.name) : cacheKey.name != null) return false;
        return position != null ? position.equals(cacheKey.position) : cacheKey.position == null;

    }

    @Override
    public int hashCode() {
        // The result is 31*(31*h(class)+h(name))+h(position), with 0 for each null field, so an
        // all-null key hashes to 0. When BaseTask.controlFlag is set, the call also negates
        // ConfigGroup.controlFlag.
        boolean flag = ConfigGroup.controlFlag;
        int result = targetClass != null ? targetClass.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        int result2 = 31 * result + (position != null ? position.hashCode() : 0);
        if (BaseTask.controlFlag) {
            ConfigGroup.controlFlag = !flag;
        }
        return result2;
    }
}
