package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;

/** Helpers of ImageCache. */
final class Utils {
    private Utils() {}

    /** @return a handler that parses String values into URIs with a scheme and adds them to the collector */
    static ValueHandler<String> createHandler(final Tracker collector) {
        return new ValueHandler<String>() {
            @Override
            public Class<String> getType() {
                return String.class;
            }

            @Override
            public void handle(String value) throws LoadException {
                try {
                    URI uri = new URI(value);
                    if (uri.getScheme() == null) {
                        // ImageCache.requestUris picks the loader by scheme
                        throw new LoadException("no scheme: " + value);
                    }
                    collector.add(uri);
                } catch (URISyntaxException e) {
                    throw new LoadException(e.getMessage());
                }
            }
        };
    }
}
