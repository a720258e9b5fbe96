/*
 * Map output value holding one long, written as eight bytes; the no-argument constructor lets
 * Hadoop create an instance and fill it through readFields.
 */
package boa.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class EmitValue implements Writable {
    private long value;

    public EmitValue() {
    }

    public EmitValue(final long value) {
        this.value = value;
    }

    public long get() {
        return this.value;
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeLong(this.value);
    }

    @Override
    public void readFields(final DataInput in) throws IOException {
        this.value = in.readLong();
    }
}
