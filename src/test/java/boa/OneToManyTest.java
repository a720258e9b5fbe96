/*
 * Runs the OneToMany tool end to end on files the test writes: a sequence file of serialized
 * projects and a MapFile of syntax trees keyed by file key. Each test deletes its output folder,
 * runs the tool through ToolRunner and reads the single reduce output file. Runs that pass --job
 * also check the matching row in an in-memory H2 jobs table created once before all tests. The
 * cases cover a count over all projects, the --ast option, and a record that fails to parse.
 */
package boa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import boa.types.Ast;
import boa.types.Ast.Expression;
import boa.types.Ast.Expression.ExpressionKind;
import boa.types.Ast.Statement;
import boa.types.Toplevel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.ToolRunner;
import org.junit.BeforeClass;
import org.junit.Test;

public class OneToManyTest {
    private static Expression expression(final ExpressionKind kind, final Expression... children) {
        // Builds one expression node of the given kind with the children in the given order.
        return Expression.newBuilder().setKind(kind).addAllExpressions(Arrays.asList(children)).build();
    }

    // file "a": an if over a statement holding an if and a && over a | and an & in another expression
    private static final byte[] tree = Ast.ASTRoot.newBuilder().addStatements(Statement.newBuilder().setKind(Statement.StatementKind.IF)
            .addStatements(Statement.newBuilder().addStatements(Statement.newBuilder().setKind(Statement.StatementKind.IF))
                .addExpressions(expression(ExpressionKind.LOGICAL_AND, expression(ExpressionKind.BIT_OR),
                    expression(ExpressionKind.OTHER, expression(ExpressionKind.BIT_AND)))))).build().toByteArray();

    private static byte[] project(final String key) {
        // A project with one changed file whose key is the given key.
        return Toplevel.Project.newBuilder().addFiles(Toplevel.ChangedFile.newBuilder().setKey(key)).build().toByteArray();
    }

    // "missing" is not in the trees
    private static final byte[][] sample = { project("a"), project("missing"), project("a") };

    private static void write(final String in, final String ast, final byte[]... projects) throws Exception {
        final Configuration conf = new Configuration();
        // Projects are keyed "p0", "p1" and so on, in one projects.seq file inside the input
        // folder.
        try (SequenceFile.Writer w = SequenceFile.createWriter(conf, SequenceFile.Writer.file(new Path(in, "projects.seq")),
                SequenceFile.Writer.keyClass(Text.class), SequenceFile.Writer.valueClass(BytesWritable.class))) {
            for (int i = 0; i < projects.length; i++)
                w.append(new Text("p" + i), new BytesWritable(projects[i]));
        }
        // The tree map holds only key "a"; a MapFile needs keys appended in sorted order, which a
        // single key keeps.
        try (MapFile.Writer w = new MapFile.Writer(conf, new Path(ast), MapFile.Writer.keyClass(Text.class),
                SequenceFile.Writer.valueClass(BytesWritable.class))) {
            w.append(new Text("a"), new BytesWritable(tree));
        }
    }

    private static Connection jobs;

    @BeforeClass
    public static void createJobsTable() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so the
        // committer's short-lived connections see the same table; the committer reads this same
        // system property.
        System.setProperty("boa.jobs.url", "jdbc:h2:mem:jobs;DB_CLOSE_DELAY=-1");
        jobs = DriverManager.getConnection(System.getProperty("boa.jobs.url"));
        jobs.createStatement().execute(new String(OneToManyTest.class.getResourceAsStream("/jobs.sql").readAllBytes()));
        // Rows 7 and 8 exist so the committer's UPDATE by id has a row to change.
        jobs.createStatement().execute("INSERT INTO jobs (id) VALUES (7), (8)");
    }

    private static ResultSet job(final int id) throws Exception {
        final ResultSet row = jobs.createStatement().executeQuery("SELECT * FROM jobs WHERE id = " + id);
        row.next();
        return row;
    }

    private static int run(final String... args) throws Exception {
        // FileOutputFormat rejects an output folder that already exists, so reruns need it removed
        // first.
        FileUtil.fullyDelete(new File(args[1]));
        return ToolRunner.run(new OneToMany(), args);
    }

    private static String count(final String... args) throws Exception {
        assertEquals(0, run(args));
        // part-r-00000 is the output of the first reduce task; the expected text assumes every
        // line lands there.
        return new String(Files.readAllBytes(Paths.get(args[1], "part-r-00000")));
    }

    @Test
    public void countsOverAllProjects() throws Exception {
        // The sample holds file "a" twice and once a key with no tree, which getast turns into an
        // empty tree.
        write("target/sample", "target/sample/ast", sample);
        assertEquals("o = 10\n", count("target/sample", "target/test-out/count", "--block", "--job", "7"));
        final ResultSet row = job(7);
        // Hadoop job ids begin with "job_", so this shows the Hadoop id was stored in row 7.
        assertTrue(row.getString("hadoop_id").startsWith("job_"));
        assertEquals("finished", row.getString("status"));
    }

    @Test
    public void readsTreesFromAstOption() throws Exception {
        write("target/test-in", "target/test-trees", sample);
        // The trees lie outside the input folder, where the default path would not find them; with
        // no --job, no row is updated.
        assertEquals("o = 10\n", count("target/test-in", "target/test-out/ast", "--block", "--ast", "target/test-trees"));
    }

    @Test
    public void failsOnRecordThatIsNotAProject() throws Exception {
        // Two zero bytes are written as the only project record; the job is expected to fail on it
        // and the tool to return 1.
        write("target/test-bad", "target/test-bad/ast", new byte[] { 0, 0 });
        assertEquals(1, run("target/test-bad", "target/test-out/bad", "--block", "--job", "8"));
        final ResultSet row = job(8);
        assertEquals("failed", row.getString("status"));
        // The error column holds the stringified exception from the aborted job.
        assertTrue(row.getString("error").contains("InvalidProtocolBufferException"));
    }
}
