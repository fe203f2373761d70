package unnamed;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import it.valrevan.openvpn.EditActivity;
import it.valrevan.openvpn.OpenVpnSandBoxService;

/**
 * The application: keeps the process-wide state the screens and the service share.
 */
public class VpnApplication extends Application {

    /**
     * Bound to the main looper, so posted tasks run on the UI thread whichever thread posts them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static VpnApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getVersionCode can use it; it is null before onCreate.
        instance = this;
        // Types, services and editors are registered before reload, so stored "ovpn" profiles can
        // be read into OpenVpnConfig.
        ProfileManager profiles = ProfileManager.Profiles.create(this);
        profiles.getTypesByName().put("ovpn", OpenVpnConfig.class);
        profiles.getServicesByType().put(OpenVpnConfig.class, OpenVpnSandBoxService.class);
        profiles.getActivitiesByType().put(OpenVpnConfig.class, EditActivity.class);
        profiles.reload();
    }

    /** Runs the task on the main thread. */
    public static void post(Runnable task) {
        mainHandler.post(task);
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode() {
        try {
            // versionCode is the deprecated int form; a missing package gives 0.
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
