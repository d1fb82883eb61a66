/*
 * Parses decimal text as a Long; null or non-numeric text throws NumberFormatException.
 */
package com.apptimize;

class LongValueProvider implements StringParser<Long> {
    @Override
    public Long parse(String data) {
        return Long.valueOf(data);
    }
}
