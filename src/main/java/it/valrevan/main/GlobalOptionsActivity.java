package it.valrevan.main;

import android.content.Context;

import unnamed.PrefStore;
import unnamed.TaskBase;

/**
 * Host of the global settings pages. So far only its settings store, which backups carry
 * ("GlobalOptions"); the pages come with the global settings screen.
 */
public class GlobalOptionsActivity extends TaskBase {

    public static PrefStore getSettings(Context context) {
        return PrefStore.factory.getInstance(context, "OpenVPNClientGlobalOptions");
    }

    /** Whether profiles without their own auto-connect setting connect on a trusted network. */
    public static boolean getDefaultAutoConnect(Context context) {
        return getSettings(context).getBoolean("auto_connect", false);
    }
}
