/*
 * Gets the system VPN permission when needed and then starts the requested profile. onCreate skips
 * the request when neither a profile name (P01) nor P04 is set. Otherwise it calls
 * VpnService.prepare and either launches the consent screen under request code 1 or feeds an
 * immediate OK into onActivityResult. onActivityResult looks up the profile, asks before replacing
 * a different active VPN, and starts it with the P02 extra. Refusals and other request codes
 * broadcast a null profile state, and paths end in finish() either directly or from a dialog
 * callback.
 */
package it.valrevan.vpnservice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import it.valrevan.openvpn.R;
import kotlin.jvm.internal.Intrinsics;
import unnamed.AppUtils;
import unnamed.ConfirmDialog;
import unnamed.ResultCallback;
import unnamed.ProfileManager;
import unnamed.TaskBase;
import unnamed.ThemeAttributes;
import unnamed.VpnProfile;

public final class PrepareVpnServiceActivity extends TaskBase {
    public static final PrepareVpnServiceActivity.Companion INSTANCE = new PrepareVpnServiceActivity.Companion((byte) 0);

    /**
     * Set only when the consent screen is launched; onActivityResult uses it to tell an instant
     * refusal from a user decision.
     */
    private long startTime;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = this;
        AppUtils.applySavedLocale(context);
        AppUtils.applyTheme(this);
        // The dialog theme is applied only when it resolves to a non-zero resource id.
        int themeId = ThemeAttributes.getDialogThemeResId(context);
        if (themeId != 0) {
            setTheme(themeId);
        }

        // Nothing to start: skip the system VPN permission request
        if (getIntent().getStringExtra("P01") == null && !getIntent().getBooleanExtra("P04", false)) {
			// Reuses the granted-permission path in onActivityResult without asking the system.
			onActivityResult(1, Activity.RESULT_OK, null);
			// The return also skips the null-state broadcast at the end of onCreate.
			return;
		}
		else {
	        try {
	            // prepare returns null when consent is already in place, and otherwise returns the
	            // intent for the system consent screen.
	            Intent prepareIntent = VpnService.prepare(this);
	            if (prepareIntent != null) {
	                startTime = System.currentTimeMillis();
	                startActivityForResult(prepareIntent, 1);
	            } else {
	                // startTime stays 0 on this path, which does not matter because the result
	                // passed is OK and the elapsed-time check is never reached.
	                onActivityResult(1, Activity.RESULT_OK, null);
	            }
	        } catch (ActivityNotFoundException e) {
	            // ActivityNotFoundException means no consent screen exists. The dialog's callback
	            // broadcasts a null state and finishes.
	            ResultCallback fallbackListener = new FallbackListener(this);
	            ConfirmDialog dlg = ConfirmDialog.newMessageWithCallback(getString(R.string.missing_system_component), getString(R.string.no_vpn_support_image), fallbackListener);
	            dlg.show(getSupportFragmentManager(), "MDF");
	        }
        }
        
        VpnClientService.VpnStateHelper.broadcastProfileState(context, null);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                final Intent intent = getIntent();
                final String profileName = intent.getStringExtra("P01");
                final VpnProfile profile = ProfileManager.Profiles.findByName(profileName);
                if (profile == null) {
                    intent.getBooleanExtra("P04", false);
                    intent.getBooleanExtra("P03", false);
                } else {
                    VpnProfile activeProfile = VpnClientService.VpnStateHelper.getActiveProfile();
                    // Another VPN is running: ask before switching to the requested profile
                    if (activeProfile != null && !Intrinsics.areEqual(activeProfile, profile)) {
                        String text = this.getString(R.string.a_vpn_is_active, activeProfile.name);

                        ResultCallback onResultCallback = new ResultCallback() {
                            @Override
                            public final void onResult(Object dialog) {
                                // Only a positive click starts the profile, but every dismissal
                                // that reaches this callback finishes the activity.
                                if (((ConfirmDialog) dialog).isPositiveClicked()) {
                                    VpnClientService.VpnStateHelper.startVpn(PrepareVpnServiceActivity.this, profile, intent.getStringExtra("P02"), false);
                                }

                                PrepareVpnServiceActivity.this.finish();
                            }
                        };

                        ConfirmDialog dlg = ConfirmDialog.newCancelableMessage(getString(R.string.exclamation_mark), text, onResultCallback);
                        dlg.show(getSupportFragmentManager(), "MDF");
                        // Returning here leaves finishing to the dialog callback, because the
                        // shared finish() below would close the activity under the dialog.
                        return;
                    }

                    // The optional P02 extra is passed through unchanged to startVpn.
                    VpnClientService.VpnStateHelper.startVpn(this, profile, intent.getStringExtra("P02"), false);
                }
            } else if ((System.currentTimeMillis() - startTime) < 1000) {
                // Refused almost immediately: the system did not show the permission dialog
                ResultCallback onResultCallback = new ResultCallback() {
                    @Override
                    public final void onResult(Object dialog) {
                        VpnClientService.VpnStateHelper.broadcastProfileState(PrepareVpnServiceActivity.this, null);
                        PrepareVpnServiceActivity.this.finish();
                    }
                };

                // For example, a refusal 400 ms after launch gets this error dialog, while one
                // after 5000 ms counts as the user declining and only broadcasts a null state.
                ConfirmDialog dlg = ConfirmDialog.newMessageWithCallback(getString(R.string.error), getString(R.string.cannot_initiate_vpn_service_check_settings), onResultCallback);
                dlg.show(getSupportFragmentManager(), "MDF");
                return;
            } else {
                // The user declined the consent screen.
                VpnClientService.VpnStateHelper.broadcastProfileState(this, null);
            }
        } else {
            // Any request code other than 1 is not a VPN consent result and only resets the
            // broadcast state.
            VpnClientService.VpnStateHelper.broadcastProfileState(this, null);
        }

        // Reached when the profile was started, was not found, or was refused; the dialog paths
        // return earlier and finish from their callbacks.
        finish();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }
}
