package com.apptimize;

/**
 * Bucketing of (nested) experiments: an experiment passes only if the walker could compute its bucket,
 * and of its bundles only those whose audience holds that bucket.
 */
class NestingFilter extends NodeCheck {
    ExperimentWalker walker;

    @Override
    boolean check(Node n) {
        if (n instanceof VariantAssigner) {
            return walker.currentBucket() != null;
        }
        if (n instanceof ConfigBundle) {
            Integer bucket = walker.currentBucket();
            return bucket != null && ((ConfigBundle) n).getAudience().contains(bucket.longValue());
        }
        return true;
    }
}
