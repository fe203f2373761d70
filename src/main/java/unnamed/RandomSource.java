package unnamed;

import java.security.SecureRandom;

/**
 * The app's source of secure random bytes.
 */
public final class RandomSource {

    /**
     * One instance and one SecureRandom serve the whole process.
     */
    private static final RandomSource generator = new RandomSource();
    private final SecureRandom random = new SecureRandom();

    public static RandomSource getGenerator() {
        return generator;
    }

    /**
     * count must be zero or more: zero returns an empty array, and a negative count throws
     * NegativeArraySizeException.
     */
    public byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }
}
