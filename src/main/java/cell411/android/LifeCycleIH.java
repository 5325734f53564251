/*
 * Tracks which BaseActivity is in the foreground by feeding resume and pause events into BaseApp's
 * activity stack, and calls PushManager on each resume. create() builds the callbacks object as a
 * java.lang.reflect.Proxy, so every call on it lands in invoke(), which dispatches on the method
 * name alone.
 */
package cell411.android;

import android.app.Application;

import cell411.push.PushManager;
import cell411.ui.base.BaseActivity;
import cell411.ui.base.BaseApp;
import cell411.utils.reflect.Reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Lifecycle callbacks implemented as a dynamic proxy of ActivityLifecycleCallbacks. Only pause and
 * resume do any work; every other callback returns null.
 */
public class LifeCycleIH implements InvocationHandler {

    private static final Class<LifeCycleIH> mIHClass = LifeCycleIH.class;
    private static final ClassLoader mLoader = mIHClass.getClassLoader();
    /**
     * The proxy implements only this interface, so invoke() receives its callbacks plus the Object
     * methods equals, hashCode and toString.
     */
    private static final Class<?>[] mTypes = new Class[]{Application.ActivityLifecycleCallbacks.class};

    private LifeCycleIH() {
    }

    @SuppressWarnings("unused")
    public static Application.ActivityLifecycleCallbacks create() {
        Reflect.announce();
        // Every method called on the returned callbacks, including equals, hashCode and toString, is
        // routed to invoke().
        return (Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(mLoader, mTypes, new LifeCycleIH());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String methodName = method.getName();
        switch (methodName) {
            case "equals" -> {
                // Identity equality: the proxy equals only itself, and the constant hash code
                // below stays consistent with that.
                return args[0]==proxy;
            }
            case "hashCode" -> {
                return 42;
            }
            case "toString" -> {
                // Calling proxy.toString() here would re-enter this handler.
                return "LifeCycleIH@" + Integer.toHexString(System.identityHashCode(proxy));
            }
            case "onActivityPaused", "onActivityResumed" -> {
                // Activities that are not BaseActivity instances are ignored for both events, so
                // the stack holds only BaseActivity objects.
                if (args[0] instanceof BaseActivity baseActivity) {
                    BaseApp app = BaseApp.req();
                    switch (methodName) {
                        case "onActivityResumed" -> {
                            app.pushActivity(baseActivity);
                            // A failure in PushManager.onResume is printed and swallowed so it
                            // cannot escape the lifecycle callback; the activity has already been
                            // pushed by then.
                            try {
                                PushManager.onResume();
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                        case "onActivityPaused" -> {
                            app.popActivity(baseActivity);
                        }
                    }
                }
            }
        }
        return null;
    }
}
