package boa;

import static org.junit.Assert.assertEquals;

import boa.types.Ast.ASTRoot;
import boa.types.Ast.Expression;
import boa.types.Ast.Expression.ExpressionKind;
import boa.types.Ast.Statement;
import boa.types.Ast.Statement.StatementKind;
import boa.types.Toplevel.ChangedFile;
import boa.types.Toplevel.Project;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Test;

public class OneToManyTest {
    private static Expression expression(final ExpressionKind kind, final Expression... children) {
        return Expression.newBuilder().setKind(kind).addAllExpressions(Arrays.asList(children)).build();
    }

    private static byte[] project(final String... keys) {
        final Project.Builder project = Project.newBuilder();
        for (final String key : keys)
            project.addFiles(ChangedFile.newBuilder().setKey(key));
        return project.build().toByteArray();
    }

    // The trees of files "a", "b" and "c". a: an if over a && of a | and of an & inside another
    // expression, with a nested if (5); b: no match; c: an if over an & (2).
    private static final Statement[] trees = {
        Statement.newBuilder().setKind(StatementKind.IF).addStatements(Statement.newBuilder().setKind(StatementKind.IF))
            .addExpressions(expression(ExpressionKind.LOGICAL_AND, expression(ExpressionKind.BIT_OR),
                expression(ExpressionKind.OTHER, expression(ExpressionKind.BIT_AND)))).build(),
        Statement.newBuilder().addExpressions(expression(ExpressionKind.OTHER)).build(),
        Statement.newBuilder().setKind(StatementKind.IF).addExpressions(expression(ExpressionKind.BIT_AND)).build() };

    // "missing" is not in the trees.
    private static final byte[][] sample = { project("a", "missing"), project("b"), project("c") };

    private static void write(final String in, final String ast, final byte[]... projects) throws Exception {
        final Configuration conf = new Configuration();
        FileUtil.fullyDelete(new File(in));
        try (SequenceFile.Writer w = SequenceFile.createWriter(conf, SequenceFile.Writer.file(new Path(in, "projects.seq")),
                SequenceFile.Writer.keyClass(Text.class), SequenceFile.Writer.valueClass(BytesWritable.class))) {
            for (int i = 0; i < projects.length; i++)
                w.append(new Text("p" + i), new BytesWritable(projects[i]));
        }
        try (MapFile.Writer w = new MapFile.Writer(conf, new Path(ast), MapFile.Writer.keyClass(Text.class),
                SequenceFile.Writer.valueClass(BytesWritable.class))) {
            for (int i = 0; i < trees.length; i++)
                w.append(new Text("abc".substring(i, i + 1)), new BytesWritable(ASTRoot.newBuilder().addStatements(trees[i]).build().toByteArray()));
        }
    }

    private static int run(final String... args) throws Exception {
        FileUtil.fullyDelete(new File(args[1]));
        return ToolRunner.run(new OneToMany(), args);
    }

    private static String output(final String out) throws Exception {
        return new String(Files.readAllBytes(Paths.get(out, "part-r-00000")));
    }

    @Test
    public void countsOverAllProjects() throws Exception {
        write("target/sample", "target/sample/ast", sample);
        assertEquals(0, run("target/sample", "target/test-out/count", "--block"));
        assertEquals("o = 7\n", output("target/test-out/count"));
    }

    @Test
    public void readsTreesFromAstOption() throws Exception {
        FileUtil.fullyDelete(new File("target/test-trees"));
        write("target/test-in", "target/test-trees", sample);
        assertEquals(0, run("target/test-in", "target/test-out/ast", "--block", "--ast", "target/test-trees"));
        assertEquals("o = 7\n", output("target/test-out/ast"));
    }

    @Test
    public void failsOnRecordThatIsNotAProject() throws Exception {
        write("target/test-bad", "target/test-bad/ast", new byte[] { 0, 0 });
        assertEquals(1, run("target/test-bad", "target/test-out/bad", "--block"));
    }
}
