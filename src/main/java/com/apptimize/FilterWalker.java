package com.apptimize;

/** Walker of the default-value pass. */
class FilterWalker extends Walker {
    FilterWalker(FilterCollector visitor) {
        super(visitor);
    }
}
