package unnamed;

/**
 * Something that follows the home screen's lists (MainActivity2.observers).
 */
public interface ListObserver {
}
