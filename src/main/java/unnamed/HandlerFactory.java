/*
 * A singleton no-argument function that builds a new android.os.Handler, tied to the calling
 * thread's Looper, each time it is invoked.
 */
package unnamed;

import android.os.Handler;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class HandlerFactory extends Lambda implements Function0 {
    public static final HandlerFactory INSTANCE = new HandlerFactory();

    HandlerFactory() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return new Handler();
    }
}
