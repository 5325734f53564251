/*
 * A HashMap from id strings to ParseObject, with static helpers that turn a list of ids into
 * object references of a given class.
 */
package cell411.logic;

import com.parse.model.ParseObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class ObjectCache extends HashMap<String,ParseObject> {

  protected static  <X extends ParseObject> ArrayList<X> getValues(Iterable<String> ids, Class<X> type) {
    return getValues(new ArrayList<X>(),ids,type);
  }

  protected static <X extends ParseObject,  C extends Collection<X> >
  C getValues(C collection, Iterable<String> ids, Class<X> type) {
    // Each id becomes a reference from createWithoutData for the given class. Ids are added in
    // iteration order, and duplicates stay if the target collection accepts them.
    for(String id:ids){
      collection.add(ParseObject.createWithoutData(type, id));
    }
    return collection;
  }
}
