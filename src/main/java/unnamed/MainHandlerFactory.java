package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Lazy initializer for a Handler bound to the main looper.
 */
final class MainHandlerFactory extends vf implements uw {
    public static final MainHandlerFactory INSTANCE;

    @Override
    public final Object a() {
        return new Handler(Looper.getMainLooper());
    }

    MainHandlerFactory() {
        super(0);
    }

    static {
        INSTANCE = new MainHandlerFactory();
    }
}
