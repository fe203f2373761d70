package it.valrevan.certutils;

/**
 * A certificate bundle needs a password, or the one given does not open it.
 */
public class PasswordException extends Exception {
    public PasswordException(String message) {
        super(message);
    }
}
