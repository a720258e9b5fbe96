/*
 * Writes text output as TextOutputFormat does but gives Hadoop a BoaOutputCommitter, so committing
 * or aborting the job also updates its row in the jobs table.
 */
package boa.io;

import java.io.IOException;

import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class BoaOutputFormat<K, V> extends TextOutputFormat<K, V> {
    @Override
    public synchronized OutputCommitter getOutputCommitter(final TaskAttemptContext context) throws IOException {
        return new BoaOutputCommitter(getOutputPath(context), context);
    }
}
