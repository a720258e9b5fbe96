package boa.aggregators;

import boa.io.EmitValue;

/**
 * Results must fold again: the reducer aggregates the combiner's outputs.
 */
public abstract class Aggregator {
    // Folds the values emitted under one key into one.
    public abstract long aggregate(Iterable<EmitValue> values);
}
