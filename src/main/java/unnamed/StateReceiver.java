/*
 * Connects to LocalBroadcastManager for actions VCS.B01 and VCS.B03, plus VCS.B02 when register is
 * called with cleared true. The registered flag makes repeated register or unregister calls do
 * nothing. onReceive turns VCS.B01 into a profile status update and VCS.B03 into a removal, both
 * sent to the Listener.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import unnamed.TunnelConnector.ConnectionState;

/**
 * Receives state broadcasts through LocalBroadcastManager and forwards them to a Listener.
 */
public final class StateReceiver extends BroadcastReceiver {

    private final LocalBroadcastManager broadcastManager;

    private final Listener listener;

    /**
     * While this is true, a second register call is ignored even with a different cleared value;
     * unregister must come first.
     */
    private boolean registered;

    public StateReceiver(Context context, Listener listener) {
        this.listener = listener;
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public final void unregister() {
        if (registered) {
            broadcastManager.unregisterReceiver(this);
            registered = false;
        }
    }

    public final void register(boolean cleared) {
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("VCS.B01");
            filter.addAction("VCS.B03");
            // VCS.B02 is only listened for on request, and onReceive takes no action on it.
            if (cleared) filter.addAction("VCS.B02");
            broadcastManager.registerReceiver(this, filter);
            registered = true;
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case "VCS.B01":
                    String uuidString = intent.getStringExtra("P02");
                    // The int extra P01 is used as an index into ConnectionState.values(); when
                    // the extra is missing it defaults to 0, the first constant.
                    ConnectionState state = ConnectionState.values()[intent.getIntExtra("P01", 0)];
                    // The P02 string is passed to ProfileManager.Profiles.findByName to pick the
                    // profile handed to the listener.
                    listener.onProfileStatus(ProfileManager.Profiles.findByName(uuidString), state);
                    break;
                case "VCS.B02":
                    break;
                case "VCS.B03":
                    String profileUUID = intent.getStringExtra("P02");
                    listener.onProfileRemoved(ProfileManager.Profiles.findByName(profileUUID));
                    break;
            }
        }
    }

    public interface Listener {

        void onProfileStatus(VpnProfile profile, ConnectionState state);

        void onProfileRemoved(VpnProfile profile);

    }

}
