/*
 * Runnable that also carries the BaseContext default helpers.
 */
package cell411.ui.base;

class Refresher implements Runnable, BaseContext {
    public Refresher() {


    }

    @Override
    public void run () {

    }
}
