package boa.functions;

import java.util.Random;

/**
 * Static, so every caller in one task shares one generator.
 */
public class BoaMathIntrinsics {
    // the generator the math intrinsics draw from; the mapper sets it
    public static Random random;
}
