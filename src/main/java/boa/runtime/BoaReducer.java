/*
 * Folds all values of each key with the aggregator registered for it, looked up as BoaCombiner
 * does, and writes the result as one line of text.
 */
package boa.runtime;

import boa.aggregators.Aggregator;
import boa.io.EmitKey;
import boa.io.EmitValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public abstract class BoaReducer extends Reducer<EmitKey, EmitValue, Text, NullWritable> {
    // keyed as in BoaCombiner
    protected final Map<String, Aggregator> aggregators = new HashMap<String, Aggregator>();

    @Override
    protected void reduce(final EmitKey key, final Iterable<EmitValue> values, final Context context) throws IOException, InterruptedException {
        final long result = this.aggregators.get(key.getId() + "::" + key.getName()).aggregate(values);
        // The id is dropped and the value is NullWritable, so TextOutputFormat prints only the
        // key: name "o" with result 10 gives the line "o = 10".
        context.write(new Text(key.getName() + " = " + result), NullWritable.get());
    }
}
