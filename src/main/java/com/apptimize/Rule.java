package com.apptimize;

/** One experiment's assignment in a sync result: the variant chosen for it. */
class Rule {
    final long experimentId;
    final long variantId;
    final Variant variant;

    Rule(Variant variant) {
        this.experimentId = variant.getExperimentId();
        this.variantId = variant.getVariantId();
        this.variant = variant;
    }
}
