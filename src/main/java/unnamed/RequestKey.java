package unnamed;

/**
 * The key under which a ResultCallback keeps a result.
 */
public interface RequestKey {
}
