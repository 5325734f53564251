/*
 * Callback for MyObservable; update receives the source observable and the notification argument.
 */
package cell411.logic;

public interface MyObserver {
  void update(MyObservable o, Object arg);
}
