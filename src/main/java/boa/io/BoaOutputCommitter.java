/*
 * Commits or aborts job output as Hadoop's FileOutputCommitter does, then writes the job's outcome
 * to a SQL jobs table. commitJob marks the row finished, abortJob marks it failed with the text of
 * lastSeenEx, and setJobID stores the Hadoop id; each goes through update, which opens its own
 * JDBC connection from the boa.jobs.url system property.
 */
package boa.io;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.util.StringUtils;

// Records job N (boa.hadoop.jobid) in the jobs table (jobs.sql) at the JDBC URL boa.jobs.url.
public class BoaOutputCommitter extends FileOutputCommitter {
    /**
     * Its stack trace becomes the error column on abort; when null, that column is set to SQL
     * NULL.
     */
    public static Throwable lastSeenEx = null;

    public BoaOutputCommitter(final Path output, final TaskAttemptContext context) throws IOException {
        super(output, context);
    }

    @Override
    public void commitJob(final JobContext context) throws IOException {
        // The file commit runs first, so a row is marked finished only once output is in place; if
        // it throws, the row stays unchanged.
        super.commitJob(context);
        update(context.getConfiguration().getInt("boa.hadoop.jobid", 0), "status = 'finished'");
    }

    @Override
    public void abortJob(final JobContext context, final JobStatus.State runState) throws IOException {
        super.abortJob(context, runState);
        update(context.getConfiguration().getInt("boa.hadoop.jobid", 0), "status = 'failed', error = ?",
                lastSeenEx == null ? null : StringUtils.stringifyException(lastSeenEx));
    }

    public static void setJobID(final String id, final int jobId) throws IOException {
        update(jobId, "hadoop_id = ?", id);
    }

    private static void update(final int jobId, final String set, final String... values) throws IOException {
        // 0 is the getInt default when boa.hadoop.jobid is unset, and means no row is recorded.
        if (jobId == 0)
            return;
        try (Connection c = DriverManager.getConnection(System.getProperty("boa.jobs.url"));
                PreparedStatement s = c.prepareStatement("UPDATE jobs SET " + set + " WHERE id = ?")) {
            for (int i = 0; i < values.length; i++)
                s.setString(i + 1, values[i]);
            s.setInt(values.length + 1, jobId);
            s.executeUpdate();
        } catch (final SQLException e) {
            throw new IOException(e);
        }
    }
}
