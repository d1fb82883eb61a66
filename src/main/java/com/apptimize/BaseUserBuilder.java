/*
 * Builder base for ListRecord that holds a segment list, never null, for build and segmentsOf to
 * pass on.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseUserBuilder<T extends BaseUserBuilder<T>> extends AbstractRequestBuilder<T, ListRecord> {
    private List<Segment> segments = new ArrayList<>();

    public BaseUserBuilder(Client client) {
        super(client);
    }

    public T setSegments(List<Segment> segments) {
        // A null argument becomes a fresh empty list; any other list is kept by reference, not
        // copied.
        this.segments = segments != null ? segments : new ArrayList<Segment>();
        return self();
    }

    @Override
    public ListRecord build() {
        return new ListRecord(this);
    }

    static List<Segment> segmentsOf(BaseUserBuilder<?> builder) {
        return builder.segments;
    }
}
