/*
 * Converts between Number and Float: toTarget narrows any Number with floatValue, so a double such
 * as 0.1 loses precision, and toSource returns the Float unchanged.
 */
package com.apptimize;

public class FloatConverter implements ValueConverter<Number, Float> {

    @Override
    public Number toSource(Float o) {
        return o;
    }

    @Override
    public Float toTarget(Number o) {
        return o.floatValue();
    }

    @Override
    public Class<Number> getSourceType() {
        return Number.class;
    }

    @Override
    public Class<Float> getTargetType() {
        return Float.class;
    }
}
