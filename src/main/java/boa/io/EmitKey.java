/*
 * Map output key made of a name and an int id, serialized as a UTF string followed by the int;
 * keys sort by name, then by id, so ("o", 2) comes before ("p", 1) and ("o", 1) before ("o", 2).
 */
package boa.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.WritableComparable;

public class EmitKey implements WritableComparable<EmitKey> {
    private String name;
    private int id;

    /**
     * Hadoop creates keys with this constructor and then fills them through readFields.
     */
    public EmitKey() {
    }

    public EmitKey(final String name, final int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public int getId() {
        return this.id;
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeUTF(this.name);
        out.writeInt(this.id);
    }

    @Override
    public void readFields(final DataInput in) throws IOException {
        this.name = in.readUTF();
        this.id = in.readInt();
    }

    @Override
    public int compareTo(final EmitKey that) {
        final int c = this.name.compareTo(that.name);
        return c != 0 ? c : Integer.compare(this.id, that.id);
    }
}
