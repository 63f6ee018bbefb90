package unnamed;

/**
 * A result that a ResultCallback loads and stores.
 */
public interface Deferred<T> {
}
