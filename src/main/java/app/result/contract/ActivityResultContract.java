/*
 * Abstract contract that turns an input into a launch Intent, and a result code plus Intent into
 * an output; a subclass may answer at once through a synchronous result.
 */
package app.result.contract;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public abstract class ActivityResultContract<I, O> {

    public abstract Intent createIntent(Context context, I input);

    /**
     * The default throws on a null context and otherwise returns null, meaning no immediate
     * result.
     */
    public SynchronousResult<O> getSynchronousResult(Context context, I input) {
        Intrinsics.checkNotNullParameter(context, "context");
        return null;
    }

    public abstract O parseResult(int resultCode, Intent intent);

    public static final class SynchronousResult<T> {
        private final T value;

        public SynchronousResult(T value) {
            this.value = value;
        }

        public final T getValue() {
            return this.value;
        }
    }
}
