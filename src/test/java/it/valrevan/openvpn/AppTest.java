package it.valrevan.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;
import androidx.appcompat.app.AppCompatActivity;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void launcherActivityResumesInTheAppsOwnApplication() throws Exception {
        // The Application is the manifest's App class, so the app's own startup ran before the
        // launch.
        assertEquals(App.class, RuntimeEnvironment.getApplication().getClass());
        Activity activity = AppStarter.launch().get();
        // Relies on setup() having driven the launcher to RESUMED.
        assertTrue(((AppCompatActivity) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED));
    }
}
