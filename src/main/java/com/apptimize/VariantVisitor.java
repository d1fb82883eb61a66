/*
 * Acceptor that stores into the caller's shared AtomicReference the variant whose id matches,
 * returning true for that node and false for every other; the config argument is not kept.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Finds the variant with a given id.
 */
class VariantVisitor extends NoOpAcceptor {
    final long variantId;
    final AtomicReference<Variant> result;

    VariantVisitor(ExperimentConfig config, long variantId, AtomicReference<Variant> result) {
        this.variantId = variantId;
        this.result = result;
    }

    @Override
    public boolean accept(Variant v) {
        if (v.getVariantId() == variantId) {
            // Each visited match overwrites the reference, so if several variants share the id the
            // last one visited is what remains.
            result.set(v);
            return true;
        }
        return false;
    }
}
