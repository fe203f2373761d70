/*
 * Kotlin Function0 singleton whose invoke returns a new main-looper Handler on every call; the
 * only instance is built in the static initializer.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MainHandlerFactory extends Lambda implements Function0 {
    public static final MainHandlerFactory INSTANCE;

    @Override
    public final Object invoke() {
        return new Handler(Looper.getMainLooper());
    }

    MainHandlerFactory() {
        super(0);
    }

    static {
        INSTANCE = new MainHandlerFactory();
    }
}
