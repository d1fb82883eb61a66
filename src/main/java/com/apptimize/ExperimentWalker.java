package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Walker of the result pass. On each experiment (VariantAssigner) it computes the user's bucket from the
 * install id and the customer user id, which the NestingFilter reads while the experiment's subtree is walked.
 */
class ExperimentWalker extends Walker {
    private final String appKey;
    private final String userId;
    private final List<Integer> buckets = new ArrayList<>();

    ExperimentWalker(String appKey, String userId, Acceptor visitor) {
        super(visitor);
        this.appKey = appKey;
        this.userId = userId;
    }

    @Override
    public boolean accept(VariantAssigner n) {
        buckets.add(n.computeBucket(appKey, userId));
        try {
            return check(n);
        } finally {
            buckets.remove(buckets.size() - 1);
        }
    }

    /** Bucket of the innermost experiment being walked; null if none or it could not be computed. */
    Integer currentBucket() {
        return buckets.isEmpty() ? null : buckets.get(buckets.size() - 1);
    }
}
