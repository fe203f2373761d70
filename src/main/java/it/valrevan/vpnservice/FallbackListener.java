/*
 * Dialog callback that, whatever the result, broadcasts a null profile state and finishes the
 * activity it was built with. PrepareVpnServiceActivity uses it when the system VPN consent screen
 * cannot be launched.
 */
package it.valrevan.vpnservice;

import unnamed.ResultCallback;

final class FallbackListener implements ResultCallback {
    final PrepareVpnServiceActivity activity;

    FallbackListener(PrepareVpnServiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(Object dialog) {
        VpnClientService.VpnStateHelper.broadcastProfileState(activity, null);
        activity.finish();
    }
}
