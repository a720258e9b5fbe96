/*
 * Looks up a changed file's syntax tree in a Hadoop MapFile of serialized ASTRoot messages,
 * through one static reader shared by the whole JVM. setup must open the reader before any getast
 * call, and cleanup closes it when the map task ends.
 */
package boa.functions;

import boa.types.Ast;
import boa.types.Toplevel;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class BoaAstIntrinsics {
    // a file's key to its ASTRoot
    private static MapFile.Reader map;

    public static void setup(final Mapper.Context context) throws IOException {
        final Configuration conf = context.getConfiguration();
        // The folder is boa.ast.dir if set, else boa.input.dir plus "/ast", so input
        // "target/sample" reads "target/sample/ast".
        map = new MapFile.Reader(new Path(conf.get("boa.ast.dir", conf.get("boa.input.dir") + "/ast")), conf);
    }

    // an empty tree for a key not in the map
    public static Ast.ASTRoot getast(final Toplevel.ChangedFile file) throws IOException {
        final BytesWritable value = new BytesWritable();
        if (map.get(new Text(file.getKey()), value) == null)
            return Ast.ASTRoot.getDefaultInstance();
        // Only the first getLength bytes are parsed, since the BytesWritable buffer can be longer
        // than its content.
        return Ast.ASTRoot.parseFrom(CodedInputStream.newInstance(value.getBytes(), 0, value.getLength()));
    }

    public static void cleanup(final Mapper.Context context) throws IOException {
        map.close();
    }
}
