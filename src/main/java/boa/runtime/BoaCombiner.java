/*
 * Combines map output locally: each key's values are folded by the aggregator registered for that
 * key, and the partial result is emitted under the same key for the reducer.
 */
package boa.runtime;

import boa.aggregators.Aggregator;
import boa.io.EmitKey;
import boa.io.EmitValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.mapreduce.Reducer;

public abstract class BoaCombiner extends Reducer<EmitKey, EmitValue, EmitKey, EmitValue> {
    // keyed by "<id>::<name>" of the emit key
    protected final Map<String, Aggregator> aggregators = new HashMap<String, Aggregator>();

    @Override
    protected void reduce(final EmitKey key, final Iterable<EmitValue> values, final Context context) throws IOException, InterruptedException {
        // A key with id 2 and name "o" looks up "2::o"; subclasses must register an aggregator for
        // every key they emit.
        context.write(key, new EmitValue(this.aggregators.get(key.getId() + "::" + key.getName()).aggregate(values)));
    }
}
