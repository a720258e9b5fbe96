package boa.io;

public class BoaOutputCommitter {
    public static Throwable lastSeenEx = null;

    public static void setJobID(final String id, final int jobId) {
    }
}
