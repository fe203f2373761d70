package it.valrevan.vpnservice;

import android.content.Context;

import unnamed.ResultCallback;
import unnamed.VpnProfile;

/**
 * Handles the missing-system-component dialog: whatever the answer, VPN state is reset and the
 * activity closes.
 */
final class FallbackListener<T> implements ResultCallback {
    final PrepareVpnServiceActivity activity;

    FallbackListener(PrepareVpnServiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(Object dialog) {
        // A null profile broadcasts that no profile is being started.
        VpnClientService.VpnStateHelper.broadcastProfileState((Context) activity, (VpnProfile) null);
        activity.finish();
    }
}
