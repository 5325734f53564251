/*
 * An empty public class that declares no fields, constructors or methods.
 */
package cell411.logic;

public class BaseWatcher {

}
