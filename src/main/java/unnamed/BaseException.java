/*
 * A checked exception that only passes its message on to Exception.
 */
package unnamed;

/**
 * Base type of the library exceptions that carry a message.
 */
public class BaseException extends Exception {
    public BaseException(String message) {
        super(message);
    }
}
