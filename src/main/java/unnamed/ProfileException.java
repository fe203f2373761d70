package unnamed;

/**
 * A profile type is unknown or its data cannot be read.
 */
public class ProfileException extends Exception {
}
