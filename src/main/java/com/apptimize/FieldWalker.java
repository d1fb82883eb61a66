package com.apptimize;

/** Walker of the field pass (collects the variable keys that the config may set). */
class FieldWalker extends Walker {
    FieldWalker(FieldCollector visitor) {
        super(visitor);
    }
}
