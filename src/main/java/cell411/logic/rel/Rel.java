/*
 * Rel instances come only from createInRelMap. The private constructor records each one in the
 * shared smCreated map under its Key and throws AssertionError if that key was already created,
 * all while holding smCreated's lock.
 */
package cell411.logic.rel;

import cell411.logic.RelMap;

import java.util.TreeMap;

public class Rel extends BaseRel {
  static final RelMap smMap=new RelMap();

  static final TreeMap<Key,Rel> smCreated =new TreeMap<>();
  public static RelMap getMap() {
    return smMap;
  }
  private Rel(Key key) {
    super(key);
    synchronized (smCreated){
      if(smCreated.get(key)!=null)
        throw new AssertionError();
      smCreated.put(key,this);
      if(smCreated.get(key)!=this)
        throw new AssertionError();
    }
  }
  public static Rel createInRelMap(Key key){
    return new Rel(key);
  }

}
