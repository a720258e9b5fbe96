/*
 * Adds the emitted longs of one key, giving 0 when there are none and wrapping silently on
 * overflow.
 */
package boa.aggregators;

import boa.io.EmitValue;

public class IntSumAggregator extends Aggregator {
    @Override
    public long aggregate(final Iterable<EmitValue> values) {
        long sum = 0;
        for (final EmitValue value : values)
            sum += value.get();
        return sum;
    }
}
