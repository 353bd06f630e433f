/*
 * Attaches a suppressed exception to a cause through reflection, so the call runs even where
 * Throwable lacks addSuppressed. MethodCache looks the methods up once, the first time it is
 * touched. addSuppressed invokes the cached Method, or does nothing when it is null.
 */
package suppression;

import java.lang.reflect.Method;

import app.random.RandomProvider;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;

public class SuppressionHelper {

  private static final class MethodCache {
    public static final MethodCache INSTANCE = new MethodCache();

    public static final Method addSuppressedMethod;

    public static final Method getSuppressedMethod;

    static {
      Method tempAddSuppressed = null;
      Method tempGetSuppressed = null;

      Method[] throwableMethods = Throwable.class.getMethods();
      Intrinsics.checkNotNullExpressionValue(throwableMethods, "throwableMethods");

      // Keeps the first method named addSuppressed whose only parameter type is Throwable.
      for (Method throwableMethod : throwableMethods) {
        if (Intrinsics.areEqual(throwableMethod.getName(), "addSuppressed")) {
          Class[] parameterTypes = throwableMethod.getParameterTypes();
          Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
          if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
            tempAddSuppressed = throwableMethod;
            break;
          }
        }
      }

      // Matched by name only, since getSuppressed takes no parameters.
      for (Method throwableMethod : throwableMethods) {
        if (Intrinsics.areEqual(throwableMethod.getName(), "getSuppressed")) {
          tempGetSuppressed = throwableMethod;
          break;
        }
      }

      // A method that isn't found leaves its field null instead of failing class initialization.
      addSuppressedMethod = tempAddSuppressed;
      getSuppressedMethod = tempGetSuppressed;
    }
  }

  /**
   * Null arguments fail the checks. Those errors, and any failure from invoke, leave unchanged
   * through sneakyThrow, so checked reflection exceptions escape without a throws clause.
   */
  public void addSuppressed(Throwable cause, Throwable exception)
  {
    try {
      Intrinsics.checkNotNullParameter(cause, "cause");
      Intrinsics.checkNotNullParameter(exception, "exception");
      Method addSuppressedMethod = MethodCache.addSuppressedMethod;
      if (addSuppressedMethod != null)
        addSuppressedMethod.invoke(cause, exception);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Returns a new RandomProvider as the Random implementation.
   */
  public Random createDefault()
  {
    return new RandomProvider();
  }

  // Rethrows any throwable, checked or not, without wrapping it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
