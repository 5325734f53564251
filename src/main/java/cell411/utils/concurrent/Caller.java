/*
 * Resolves a public no-argument method once, at construction, and invokes it reflectively on each
 * apply(), casting the result to the requested type. forStatic and forVirtual pick the class to
 * search and whether a target is held. The constructor rejects a target that does not fit the
 * method's static-ness, so apply() never calls an instance method on null or a static method on an
 * object.
 */
package cell411.utils.concurrent;

import cell411.utils.Util;
import cell411.utils.func.Func0;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A reflective call of a public no-argument method by name; apply() makes the call and returns its
 * result as X.
 */
public class Caller<X> implements Func0<X> {
  private final Class<X> mResultType;
  private final Object mTarget;
  private final Method mMethod;

  protected Caller(Class<X> resultType, Class<?> owner, Object target, String method) {
    mResultType = resultType;
    mTarget = target;
    try {
      // getMethod sees only public methods, inherited ones included; forVirtual searches the
      // target's runtime class, not its declared type.
      mMethod = owner.getMethod(method);
    } catch (NoSuchMethodException e) {
      throw Util.rethrow("No public method " + owner.getName() + "." + method + "()", e);
    }
    // A static method needs a null target and an instance method a non-null one; either mix throws
    // here rather than at call time.
    if (Modifier.isStatic(mMethod.getModifiers()) != (target == null))
      throw new IllegalArgumentException(method + ": static/virtual mismatch");
  }

  public static <X> Caller<X> forStatic(Class<X> resultType, Class<?> owner, String method) {
    return new Caller<>(resultType, owner, null, method);
  }

  public static <X> Caller<X> forVirtual(Class<X> resultType, Object target, String method) {
    return new Caller<>(resultType, target.getClass(), target, method);
  }

  /** Unchecked failures of the method pass through; checked ones come wrapped. */
  @Override public X apply() {
    try {
      Object res = mMethod.invoke(mTarget);
      // Void.class yields null whatever the method returned; any other type is checked by cast, so
      // a mismatched result throws ClassCastException.
      return mResultType == Void.class ? null : mResultType.cast(res);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException re)
        throw re;
      if (cause instanceof Error err)
        throw err;
      throw Util.rethrow("Calling " + this, cause);
    } catch (IllegalAccessException e) {
      throw Util.rethrow("Calling " + this, e);
    }
  }

  @Override public String toString() {
    return mMethod.getDeclaringClass().getSimpleName() + "." + mMethod.getName();
  }
}
