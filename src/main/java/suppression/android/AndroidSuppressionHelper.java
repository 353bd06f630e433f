/*
 * Adds suppressed exceptions with a direct call on Android API 19 and up, and falls back to the
 * reflective parent otherwise.
 */
package suppression.android;

import java.lang.reflect.Field;

import suppression.SuppressionHelper;

import kotlin.jvm.internal.Intrinsics;

public class AndroidSuppressionHelper extends SuppressionHelper {

  @Override
  public void addSuppressed(Throwable cause, Throwable exception) {
    Intrinsics.checkNotNullParameter(cause, "cause");
    Intrinsics.checkNotNullParameter(exception, "exception");
    if (isAtLeastSdk(19)) {
      cause.addSuppressed(exception);
    } else {
      super.addSuppressed(cause, exception);
    }
  }

  private final boolean isAtLeastSdk(int buildCode) {
    Integer sdkVersion = SdkVersionCache.sdkVersion;
    // Unknown SDK version counts as new enough
    if (sdkVersion == null) {
      return true;
    } else {
      return sdkVersion >= buildCode;
    }
  }

  private static final class SdkVersionCache {
    public static final SdkVersionCache INSTANCE = new SdkVersionCache();

    public static final Integer sdkVersion;

    static {
      Integer sdkIntFieldValue;
      try {
        // SDK_INT is read reflectively so this class still loads where android.os.Build is absent;
        // any failure yields null.
        Field sdkIntField = Class.forName("android.os.Build$VERSION").getField("SDK_INT");
        Object value = sdkIntField.get(null);
        sdkIntFieldValue = value instanceof Integer ? (Integer) value : null;
      }
      catch (Throwable ignored) {
        sdkIntFieldValue = null;
      }

      // Only a positive integer is kept, and zero or a negative value becomes null. On a plain
      // JVM, for example, the lookup fails, so cause.addSuppressed is called directly.
      sdkVersion = ((sdkIntFieldValue != null) && (sdkIntFieldValue > 0)) ? sdkIntFieldValue : null;
    }
  }
}
