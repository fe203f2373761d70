/*
 * Supplies a new android.os.Handler on each call, serving as the shared zero-argument initializer
 * for TrafficFragment's lazily created handler.
 */
package unnamed;

import android.os.Handler;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class HandlerProvider extends Lambda implements Function0 {

    public static final HandlerProvider instance = new HandlerProvider();

    @Override
    public final Object invoke() {
        return new Handler();
    }

    HandlerProvider() {
        super(0);
    }
}
