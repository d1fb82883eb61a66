/*
 * Builder base for ValueRecord: build passes the builder itself, and versionOf lets package code
 * read its private version field.
 */
package com.apptimize;

public abstract class BaseConfigBuilder<T extends BaseConfigBuilder<T>> extends AbstractRequestBuilder<T, ValueRecord> {
    private int version;

    public BaseConfigBuilder(Client client) {
        super(client);
    }

    @Override
    public ValueRecord build() {
        return new ValueRecord(this);
    }

    static int versionOf(BaseConfigBuilder<?> builder) {
        return builder.version;
    }
}
