package com.apptimize;

/** One experiment's assignment in a sync result: the variant chosen for it. */
class Rule {
    final long variantId;

    Rule(Variant variant) {
        this.variantId = variant.getVariantId();
    }
}
