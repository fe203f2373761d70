package unnamed;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

/**
 * Whether the device can authenticate the user by fingerprint: a sensor is there and a fingerprint is enrolled.
 */
public final class FingerprintHelper {
    private FingerprintHelper() {
    }

    @SuppressWarnings("deprecation")
    public static boolean isHardwareUsable(Context context) {
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        try {
            return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            return false;
        }
    }
}
