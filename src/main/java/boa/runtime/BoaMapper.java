/*
 * Base for mappers that read Text keys with BytesWritable values and emit EmitKey and EmitValue
 * pairs, sharing one class logger.
 */
package boa.runtime;

import boa.io.EmitKey;
import boa.io.EmitValue;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BoaMapper extends Mapper<Text, BytesWritable, EmitKey, EmitValue> {
    protected static final Logger LOG = LoggerFactory.getLogger(BoaMapper.class);
}
