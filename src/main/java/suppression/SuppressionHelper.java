package suppression;

import java.lang.reflect.Method;

import app.random.RandomProvider;
import app.random.RandomSource;

import g1.b_2;
import q1.i_2;

public class SuppressionHelper {

  /**
   * Both methods are looked up once, when this holder is first used. Either stays null if
   * Throwable has no such method, and addSuppressed then does nothing.
   */
  private static final class MethodCache {
    public static final MethodCache INSTANCE = new MethodCache();

    public static final Method addSuppressedMethod;

    public static final Method getSuppressedMethod;

    static {
      Method tempAddSuppressed = null;
      Method tempGetSuppressed = null;

      Method[] throwableMethods = Throwable.class.getMethods();
      i_2.d(throwableMethods, "throwableMethods");

      // Keeps the first method named addSuppressed whose parameter types pass the b_2.i check
      // against Throwable.class.
      for (Method throwableMethod : throwableMethods) {
        if (i_2.a(throwableMethod.getName(), "addSuppressed")) {
          Class[] parameterTypes = throwableMethod.getParameterTypes();
          i_2.d(parameterTypes, "it.parameterTypes");
          if (i_2.a(b_2.i(parameterTypes), Throwable.class)) {
            tempAddSuppressed = throwableMethod;
            break;
          }
        }
      }

      for (Method throwableMethod : throwableMethods) {
        if (i_2.a(throwableMethod.getName(), "getSuppressed")) {
          tempGetSuppressed = throwableMethod;
          break;
        }
      }

      addSuppressedMethod = tempAddSuppressed;
      getSuppressedMethod = tempGetSuppressed;
    }
  }

  /**
   * Anything thrown here, including what invoke throws, is rethrown as it is, without wrapping.
   */
  public void addSuppressed(Throwable cause, Throwable exception)
  {
    try {
      i_2.e(cause, "cause");
      i_2.e(exception, "exception");
      Method addSuppressedMethod = MethodCache.addSuppressedMethod;
      if (addSuppressedMethod != null)
        addSuppressedMethod.invoke(cause, exception);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public RandomSource createDefault()
  {
    return new RandomProvider();
  }

  // Rethrows any throwable, checked or not, without wrapping it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The unchecked cast lets a checked throwable escape. The return type exists only so callers
    // can write "throw".
    throw (T) thrown;
  }
}
