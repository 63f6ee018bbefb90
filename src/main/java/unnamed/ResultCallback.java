/*
 * Contract for loading and storing Deferred results by RequestKey, with position and listener
 * hooks.
 */
package unnamed;

public interface ResultCallback {
  interface Listener {
    void onResult(Deferred<?> deferred);
  }

  void onPositionChanged(int position);

  void reset();

  Deferred<?> load(RequestKey key);

  void setListener(Listener listener);

  Deferred<?> store(RequestKey key, Deferred<?> result);
}
