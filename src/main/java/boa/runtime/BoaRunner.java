/*
 * Base for Hadoop tools that run Boa jobs: one static option set is parsed from the command line,
 * and job builds a Job that reads the given input paths, expects EmitKey and EmitValue pairs from
 * the map, and writes text lines through BoaOutputFormat. job sets no mapper, combiner or reducer
 * classes, so its caller must.
 */
package boa.runtime;

import boa.io.BoaOutputFormat;
import boa.io.EmitKey;
import boa.io.EmitValue;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;

public abstract class BoaRunner extends Configured implements Tool {
    /**
     * Static, so every runner shares and parses the same options.
     */
    private static final Options options = new Options();

    static {
        options.addOption("r", "robust", false, "tolerate failed map tasks");
        options.addOption("j", "job", true, "the job number to record");
        options.addOption("a", "ast", true, "the AST folder");
        options.addOption("c", "comments", true, "the comments folder");
        options.addOption("p", "profile", false, "profile the first map task");
        options.addOption("b", "block", false, "wait for the job");
    }

    public static Options getOptions() {
        return options;
    }

    protected static CommandLine parseArgs(final String[] args, final String usage) {
        try {
            return new DefaultParser().parse(options, args);
        } catch (final ParseException e) {
            System.err.println(e.getMessage());
            printHelp(usage);
            return null;
        }
    }

    // exits: callers go on to read the missing arguments
    protected static void printHelp(final String usage) {
        new HelpFormatter().printHelp(usage, options);
        System.exit(1);
    }

    public Job job(final Path[] in, final Path out, final boolean robust) throws IOException {
        // getConf is the configuration handed to this tool, for example by ToolRunner, so settings
        // made there reach the job.
        final Job job = Job.getInstance(getConf());
        FileInputFormat.setInputPaths(job, in);
        FileOutputFormat.setOutputPath(job, out);
        job.setMapOutputKeyClass(EmitKey.class);
        job.setMapOutputValueClass(EmitValue.class);
        // Final output is Text lines with NullWritable values, matching what BoaReducer writes.
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(NullWritable.class);
        job.setOutputFormatClass(BoaOutputFormat.class);
        if (robust)
            job.getConfiguration().setInt("mapreduce.map.failures.maxpercent", 100);
        return job;
    }
}
