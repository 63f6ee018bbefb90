/*
 * Iterator over map entries that yields each entry's value instead of the entry itself.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;

public final class ValueIterator extends TransformingIterator {
  public ValueIterator(Iterator iterator) {
    super(iterator);
  }

  @Override
  public final Object transform(Object object) {
    return ((Map.Entry) object).getValue();
  }
}
