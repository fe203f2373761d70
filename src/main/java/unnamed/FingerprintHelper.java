package unnamed;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * Whether the device can authenticate the user by fingerprint: a sensor is there and a fingerprint is enrolled.
 */
public final class FingerprintHelper {
    private FingerprintHelper() {
    }

    @SuppressWarnings("deprecation")
    public static boolean isHardwareUsable(Context context) {
        // FingerprintManager exists only from API 23, so older devices return false without asking
        // for the service.
        if (Build.VERSION.SDK_INT < 23) return false;
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        try {
            return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            // A SecurityException from the manager reports the hardware as unusable instead of
            // reaching the caller.
            return false;
        }
    }

    /** A fingerprint sensor is there (API 23+). */
    public static boolean isAvailable(Context context) {
        // This method has no API-level check, so callers need API 23 or later.
        FingerprintManager manager = context != null ? context.getSystemService(FingerprintManager.class) : null;
        return manager != null && manager.isHardwareDetected();
    }

    /** At least one fingerprint is enrolled. */
    public static boolean hasEnrolledFingerprints(Context context) {
        FingerprintManager manager = context != null ? context.getSystemService(FingerprintManager.class) : null;
        return manager != null && manager.hasEnrolledFingerprints();
    }
}
