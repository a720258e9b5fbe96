/*
 * Runs a Hadoop MapReduce job over a sequence file of serialized projects. For each project it
 * counts expressions of kind LOGICAL_AND, BIT_OR or BIT_AND and statements of kind IF, then sums
 * those counts into one total under the key "o". The runner adds a split-size option and builds
 * the job from the base runner. It points the job at the nested mapper, combiner and reducer, and
 * fills the configuration from command-line options before submitting. Each map call parses one
 * project and walks its AST with a visitor that bumps a counter. The combiner and reducer both sum
 * values with an integer-sum aggregator.
 */
package boa;

import boa.aggregators.IntSumAggregator;
import boa.functions.BoaAstIntrinsics;
import boa.functions.BoaMathIntrinsics;
import boa.io.BoaOutputCommitter;
import boa.io.EmitKey;
import boa.io.EmitValue;
import boa.runtime.BoaAbstractVisitor;
import boa.runtime.BoaCombiner;
import boa.runtime.BoaMapper;
import boa.runtime.BoaReducer;
import boa.runtime.BoaRunner;
import boa.types.Ast;
import boa.types.Toplevel;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.util.Random;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.util.ToolRunner;

public class OneToMany extends BoaRunner {
    static {
        // Runs once when the class loads, adding a -s/--splitsize option that takes a byte count;
        // run reads it back under the long name "splitsize".
        Options opts = getOptions();

        @SuppressWarnings("static-access")
        Option splitSize = OptionBuilder
                .withLongOpt("splitsize")
                .withDescription("split size in BYTES")
                .hasArg()
                .withArgName("BYTES")
                .create("s");
        opts.addOption(splitSize);
    }

    @Override
    public Job job(Path[] in, Path out, boolean robust) throws IOException {
        // The base runner supplies the rest of the job setup; this override only renames the job
        // and swaps in the nested classes.
        Job job = super.job(in, out, robust);
        job.setJobName("OneToMany: " + out);

        job.setJarByClass(OneToMany.OneToManyBoaMapper.class);
        job.setMapperClass(OneToMany.OneToManyBoaMapper.class);
        job.setCombinerClass(OneToMany.OneToManyBoaCombiner.class);
        job.setReducerClass(OneToMany.OneToManyBoaReducer.class);
        return job;
    }

    public static void main(String[] args) throws Exception {
        System.exit(ToolRunner.run(new OneToMany(), args));
    }

    public int run(String[] args) throws Exception {
        CommandLine line = parseArgs(args, getUsage());
        args = line.getArgs();

        // After options are parsed, exactly two positional arguments must remain: the input and
        // output directories.
        if (args.length != 2) {
            System.err.println("Not enough arguments. Must give input directory and output directory.");
            printHelp(getUsage());
        }

        String inputDir = args[0], outputDir = args[1];

        boolean robust = line.hasOption("robust");

        // Zero means no id was given; only a positive id is written to the configuration and
        // registered with the output committer.
        int jobId = 0;
        if (line.hasOption("job")) {
            jobId = Integer.parseInt(line.getOptionValue("job"));
        }

        // Only the projects.seq file under the input directory is read.
        final Path[] inputs = new Path[] { new Path(inputDir + "/projects.seq") };

        final Job job = this.job(inputs, new Path(outputDir), robust);

        final Configuration conf = job.getConfiguration();
        conf.set("boa.input.dir", inputDir);

        if (line.hasOption("ast")) {
            conf.set("boa.ast.dir", line.getOptionValue("ast"));
        }

        if (line.hasOption("comments")) {
            conf.set("boa.comments.dir", line.getOptionValue("comments"));
        }

        // Caps the bytes per map split, which bounds how much input one map task gets. The default
        // is 64 * 1024 * 1024 = 67,108,864 bytes, and parseInt limits a given value to the int
        // range.
        if (line.hasOption("splitsize")) {
            conf.setInt("mapred.max.split.size", Integer.parseInt(line.getOptionValue("splitsize")));
        } else {
            conf.setInt("mapred.max.split.size", 64 * 1024 * 1024);
        }

        // Asks Hadoop to run hprof on the map task range "1" and on no reduces, with %s standing
        // for each task's output file.
        if (line.hasOption("profile")) {
            conf.setBoolean("mapred.task.profile", true);
            conf.set("mapred.task.profile.maps", "1");
            conf.set("mapred.task.profile.reduces", "0");
            conf.set("mapred.task.profile.params", "-agentlib:hprof=cpu=times,heap=sites,force=n,verbose=n,file=%s");
        }

        job.setInputFormatClass(SequenceFileInputFormat.class);

        // A single reducer puts the whole "o" total into one output.
        job.setNumReduceTasks(1);

        if (jobId > 0) {
            conf.setInt("boa.hadoop.jobid", jobId);
        }

        job.submit();

        // The job ID exists only after submit, so registration has to follow it.
        if (jobId > 0) {
            BoaOutputCommitter.setJobID(job.getJobID().toString(), jobId);
        }

        System.err.println("Job ID: " + job.getJobID().toString());

        // Polls every 500 ms and prints a phase only when its fraction changed, so a map progress
        // of 0.25 prints "MAP   : 25.0%" once. The exit code is 0 on success and 1 on failure;
        // without --block, run returns 0 right after submitting.
        if (line.hasOption("block")) {
            double lastProgressSetup = -1.0;
            double lastProgressMap = -1.0;
            double lastProgressReduce = -1.0;
            while (!job.isComplete()) {
                double progressSetup = job.setupProgress();
                double progressMap = job.mapProgress();
                double progressReduce = job.reduceProgress();
                if (progressSetup != lastProgressSetup) {
                    lastProgressSetup = progressSetup;
                    System.err.println("SETUP : " + (progressSetup * 100.0) + "%");
                }
                if (progressMap != lastProgressMap) {
                    lastProgressMap = progressMap;
                    System.err.println("MAP   : " + (progressMap * 100.0) + "%");
                }
                if (progressReduce != lastProgressReduce) {
                    lastProgressReduce = progressReduce;
                    System.err.println("REDUCE: " + (progressReduce * 100.0) + "%");
                }
                try {
                    Thread.sleep(500);
                } catch (final Exception e) {
                }
            }

            System.err.println("JOB FINISHED: " + (job.isSuccessful() ? "Success" : "Failed"));

            return job.isSuccessful() ? 0 : 1;
        }

        return 0;
    }

    public String getUsage() {
        return "<inputDir> <outputDir>";
    }

    interface BoaJob {
        void map(final Toplevel.Project project, Mapper.Context context_) throws java.lang.Exception;
    }

    static class OneToManyBoaMapper extends BoaMapper {

	/**
	 * The counter is a field of one shared static instance, so it carries over between map calls
	 * unless reset first.
	 */
	private static class Job0 implements BoaJob {
	    @Override
	    public void map(final Toplevel.Project project, Mapper.Context context_) throws java.lang.Exception {
		// Resets the count so one project's total never includes the previous project's.
		Job0.this.____local_aggregator_o = 0;
		new BoaAbstractVisitor() {
		    // Each of the three kinds adds one. Returning true lets the visitor descend, so nested
		    // operators count too: a && (b | c) yields 2.
		    protected boolean preVisit(final Ast.Expression node) throws java.lang.Exception {
			switch(node.getKind()) {
			case LOGICAL_AND:
			  Job0.this.____local_aggregator_o += 1;
			  break;
			case BIT_OR:
			  Job0.this.____local_aggregator_o += 1;
			  break;
			case BIT_AND:
			  Job0.this.____local_aggregator_o += 1;
			  break;
			default:
			  break;
			}
			return true;
		    }

		    protected boolean preVisit(final Ast.Statement node) throws java.lang.Exception {
			switch(node.getKind()) {
			case IF:
			  Job0.this.____local_aggregator_o += 1;
			  break;
			default:
			  break;
			}
			return true;
		    }
		}.visit(project);
		// Projects with a zero count emit nothing. The combiner and reducer sum the emitted values
		// with aggregators registered under "0::o".
		if (Job0.this.____local_aggregator_o != 0) context_.write(new EmitKey("o", 0), new EmitValue(Job0.this.____local_aggregator_o));
	    }

	    long ____local_aggregator_o;
	}

	private static BoaJob _job_0 = new Job0();
	/**
	 * The random source is created once per JVM, seeded with this constant plus the hash of the
	 * first key seen. It is then installed into BoaMathIntrinsics before every project.
	 */
	private static final long seed_0 = -30554917L;
	private static Random rand_0 = null;

	protected void map(final Text key, final BytesWritable value, final Mapper.Context context) throws IOException {
	    try {
		// Parses only the first getLength() bytes, because the BytesWritable backing array can be
		// longer than the record.
		final Toplevel.Project project = Toplevel.Project.parseFrom(CodedInputStream.newInstance(value.getBytes(), 0, value.getLength()));
		if (rand_0 == null)
		    rand_0 = new Random(seed_0 + key.hashCode());
		BoaMathIntrinsics.random = rand_0;
		runJob("Job0", _job_0, project, context);
	    } catch (final Throwable t) {
		// remember the failure and rethrow it tagged with the offending record's key
		BoaOutputCommitter.lastSeenEx = t;
		throw new IOException("map failure for key '" + key.toString() + "'", t);
	    }
	}

	/**
	 * Logs any failure with the job name and rethrows it. On success it reports progress, so
	 * Hadoop sees the task as alive.
	 */
	private void runJob(final String jobname, final BoaJob job, final Toplevel.Project project, Mapper.Context context_) throws Throwable {
	    try {
		job.map(project, context_);
	    } catch (final Throwable e) {
		LOG.error(jobname + ": " + e.getClass().getName() + " caught", e);
		throw e;
	    }
	    context_.progress();
	}

	@Override
	protected void setup(final Mapper.Context context) throws IOException, InterruptedException {
	    // AST intrinsics are set up before the base setup and cleaned up before the base cleanup.
	    BoaAstIntrinsics.setup(context);
	    super.setup(context);
	}

	@Override
	protected void cleanup(final Mapper.Context context) throws IOException, InterruptedException {
	    BoaAstIntrinsics.cleanup(context);
	    super.cleanup(context);
	}
    }

    static class OneToManyBoaCombiner extends BoaCombiner {

	public OneToManyBoaCombiner() {
	    this.aggregators.put("0::o", new IntSumAggregator());
	}
    }

    static class OneToManyBoaReducer extends BoaReducer {

	public OneToManyBoaReducer() {
	    this.aggregators.put("0::o", new IntSumAggregator());
	}
    }

    /**
     * Each accessor returns a fresh instance of the matching nested class.
     */
    public Mapper getMapper() {
        return new OneToManyBoaMapper();
    }

    public BoaCombiner getCombiner() {
        return new OneToManyBoaCombiner();
    }

    public BoaReducer getReducer() {
        return new OneToManyBoaReducer();
    }
}
