/*
 * Shows one VPN profile's name, preferred flag and live connection status, and turns button and
 * menu actions into connect, disconnect, pause, resume, delete and share requests. A
 * StateReceiver, built lazily and registered between onResume and onPause, pushes status changes
 * into onProfileStatus, which redraws the buttons, progress view and status text. Connection
 * changes go either through VpnProfile methods or through VpnClientService intents carrying the
 * profile uuid. Sharing runs as a chain: an optional password dialog, a FilePickerDialog, then
 * either a document picker whose result returns through onActivityResult with the password held in
 * pendingContent, or a cache-file export sent by a SEND intent. The profile field is the state
 * every path reads, and many paths throw NullPointerException through Intrinsics.throwNpe when it
 * or the context is null.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import it.valrevan.certutils.CertUtils;
import it.valrevan.common.saveto.SaveToDeviceStorageActivity;
import it.valrevan.vpnservice.VpnClientService;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

/**
 * Implements StateReceiver.Listener so the StateReceiver it creates can call back into
 * onProfileStatus with the active profile and connection state.
 */
public final class ProfileDetailFragment extends BaseFragment2
        implements StateReceiver.Listener {

    /**
     * Set true once onCreateView runs and never reset here; onCreateOptionsMenu inflates the menu
     * only when it is true and a profile is set.
     */
    public boolean viewReady;
    /**
     * Profile being shown; null leaves the checkbox unchecked and the status shown as
     * disconnected. It is set through profileOf or adopted from the service in onResume.
     */
    public VpnProfile profile;
    public CheckBox enabledCheckBox;
    public TextView nameText;
    /**
     * Export password carried across the CREATE_DOCUMENT round trip: set just before that picker
     * starts, then read and cleared in onActivityResult for request 2.
     */
    private String pendingContent;

    /**
     * A host for the DetailFragment should implement this interface
     */
    public interface ProfileHost {
        void onProfileConnecting(VpnProfile profile);

        void onProfileDisconnecting();
    }

    private ImageButton secondaryButton;
    private View progressView;
    private ImageButton primaryButton;
    private TextView statusText;
    private HashMap cachedViews;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        enableOptionsMenu();
        // Flagged before the views are looked up; the options menu checks it together with
        // profile.
        viewReady = true;
        View rootView = inflater.inflate(R.layout.fragment_profile_detail, container, false);
        this.secondaryButton = (ImageButton) rootView.findViewById(R.id.btn_secondary);
        this.progressView = rootView.findViewById(R.id.progress);
        this.primaryButton = (ImageButton) rootView.findViewById(R.id.btn_primary);
        this.enabledCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox);
        this.nameText = (TextView) rootView.findViewById(R.id.txt_name);
        this.statusText = (TextView) rootView.findViewById(R.id.txt_status);
        this.primaryButton.setOnClickListener(this.clickListener);
        this.secondaryButton.setOnClickListener(this.clickListener);
        // Progress starts hidden until onProfileStatus decides from the connection state.
        this.progressView.setVisibility(View.GONE);
        this.enabledCheckBox.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // A null profile ignores the change, so profileOf can uncheck the box when
                // clearing the profile without saving anything.
                if (ProfileDetailFragment.this.profile != null) {
                    VpnProfile current = ProfileDetailFragment.this.profile;
                    if (current == null) {
                        Intrinsics.throwNpe();
                    }

                    // Saves only on a real change; profileOf sets the box to the stored preferred
                    // value, so its own setChecked call never triggers a save.
                    if (current.preferred != isChecked) {
                        current = ProfileDetailFragment.this.profile;
                        if (current == null) {
                            Intrinsics.throwNpe();
                        }

                        current.preferred = isChecked;
                        current = ProfileDetailFragment.this.profile;
                        if (current == null) {
                            Intrinsics.throwNpe();
                        }

                        Context ctx = ProfileDetailFragment.this.getContext();
                        if (ctx == null) {
                            Intrinsics.throwNpe();
                        }

                        // Persists the flag at once; a detached fragment throws
                        // NullPointerException here through throwNpe.
                        current.save(ctx);
                    }
                }
            }
        });
        return rootView;
    }

    /**
     * Primary toggles the connection by isRunning. Secondary depends on the state: a password
     * request disconnects, a server-certificate request force-stops, paused resumes, and anything
     * else pauses. A click with no profile set does nothing.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            if (profile == null) return;
            int id = v.getId();
            if (id == R.id.btn_primary) {
                // isRunning decides the direction: a running profile gets disconnect(), any other
                // goes through connect() with its warning and active-profile checks.
                if (profile.connectionState.isRunning()) {
                    disconnect();
                } else {
                    connect();
                }
            } else if (id == R.id.btn_secondary) {
                if (profile.connectionState.getState() == TunnelConnector.ConnectionState.PWD_REQUEST) {
                    disconnectService(ProfileDetailFragment.this);
                } else if (profile.connectionState.getState() == TunnelConnector.ConnectionState.SAVE_SERVER_CERT_REQUEST) {
                    forceStop(ProfileDetailFragment.this);
                } else if (profile.connectionState.isPaused()) {
                    if (ProfileDetailFragment.this.getActivity() instanceof ProfileDetailFragment.ProfileHost) {
                        FragmentActivity activity = ProfileDetailFragment.this.getActivity();
                        if ((activity instanceof ProfileDetailFragment.ProfileHost ? (ProfileDetailFragment.ProfileHost) activity : null) == null) {
                            Intrinsics.throwNpe();
                        }
                    }

                    VpnProfile profile = ProfileDetailFragment.this.profile;
                    if (profile == null) {
                        Intrinsics.throwNpe();
                    }

                    Context ctx = ProfileDetailFragment.this.getContext();
                    if (ctx == null) {
                        Intrinsics.throwNpe();
                    }

                    if (ctx != null) {
                        Intent intent = new Intent(ctx, VpnClientService.class);
                        // Resume is requested from the service by intent with action A04, the
                        // profile uuid under P01 and a reason text under P09, not through
                        // VpnProfile.
                        intent.setAction("A04");
                        intent.putExtra("P01", profile.uuid);
                        intent.putExtra("P09", "Resuming request by user");
                        ctx.startService(intent);
                    }
                } else {
                    if (ProfileDetailFragment.this.getActivity() instanceof ProfileDetailFragment.ProfileHost) {
                        FragmentActivity activity = ProfileDetailFragment.this.getActivity();
                        if ((activity instanceof ProfileDetailFragment.ProfileHost ? (ProfileDetailFragment.ProfileHost) activity : null) == null) {
                            Intrinsics.throwNpe();
                        }
                    }

                    VpnProfile profile = ProfileDetailFragment.this.profile;
                    if (profile == null) {
                        Intrinsics.throwNpe();
                    }

                    Context ctx = ProfileDetailFragment.this.getContext();
                    if (ctx == null) {
                        Intrinsics.throwNpe();
                    }

                    if (ctx != null) {
                        Intent intent = new Intent(ctx, VpnClientService.class);
                        // Same intent shape as resume, with action A03 for pausing.
                        intent.setAction("A03");
                        intent.putExtra("P01", profile.uuid);
                        intent.putExtra("P09", "Pausing request by user");
                        ctx.startService(intent);
                    }
                }
            }

        }
    };

    @Override
    public final void onResume() {
        super.onResume();
        // The first getPresenter call builds the StateReceiver, which needs a context, so it
        // cannot happen before the fragment is attached; onPause unregisters it to keep the pair
        // balanced.
        this.getPresenter().register(false);
        // Only when the service is running and no profile was given does the fragment fall back to
        // the service's active profile; a profile already set is kept.
        if (VpnClientService.HELPER.isRunning() && this.profile == null) {
            this.profile = VpnClientService.HELPER.getActiveProfile();
        }

        // Runs even for a null profile, which resets the checkbox and refreshes the menu.
        this.profileOf(this.profile);
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.getPresenter().unregister();
    }

    @Override
    public final void onProfileRemoved(VpnProfile removedProfile) {
    }

    //destroy view;
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (this.cachedViews != null) {
            this.cachedViews.clear();
        }

    }

    /* Option menu
       -------------------- */

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Without a profile, or before onCreateView, no items are added, so the menu stays empty.
        if (this.profile != null && viewReady) {
            inflater.inflate(R.menu.profile_detail, menu);
            MenuItem shareMenuItem = menu.findItem(R.id.share_config);
            if (shareMenuItem != null) {
                VpnProfile current = this.profile;
                if (current == null) {
                    Intrinsics.throwNpe();
                }

                // Share is offered only for OPENVPN profiles; for other types the item is inflated
                // but hidden.
                shareMenuItem.setVisible(current.getType() == VpnProfile.ProfileType.OPENVPN);
            }
        }

    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Consumed with no action.
            case R.id.menu_none:
                return true;
            case R.id.connect:
                // The connect item starts the profile's edit intent through launchProfile with
                // showConnectedDialog false rather than calling connect(); a null profile does
                // nothing there.
                this.launchProfile(this.profile, false);
                return true;
            case R.id.delete:
                // Wraps the single profile so the multi-profile delete path, with its confirmation
                // text, is reused.
                ArrayList<VpnProfile> selectedProfiles = new ArrayList<>();
                VpnProfile selected = this.profile;
                if (selected == null) {
                    Intrinsics.throwNpe();
                }

                selectedProfiles.add(selected);
                this.deleteProfiles(selectedProfiles);
                return true;
            case R.id.share_config:
                VpnProfile current = this.profile;
                if (current == null) {
                    Intrinsics.throwNpe();
                }

                // a profile that needs it asks for an export password before sharing
                if (current.requiresExportPassword()) {
                    // The dialog result goes to ConfirmListener, which calls shareConfig with the
                    // typed text only on a positive click; the dialog is shown under the tag IDF.
                    ChoiceDialog passwordDialog = ChoiceDialog.newPassword(this.getString(R.string.password_required), this.getString(R.string.export_password_message),
                            (ResultCallback) (new ConfirmListener(this)));
                    passwordDialog.show(this.getFragmentManager(), "IDF");
                } else {
                    // An empty password makes exportProfile skip the subject-field step, which
                    // runs only for non-empty text.
                    this.shareConfig("");
                }
                return true;
            default:
                // Unknown items return false so other handlers can still process them.
                return false;
        }
    }

    public final void connect() {
        VpnProfile current = this.profile;
        if (current == null) {
            Intrinsics.throwNpe();
        }

        // needsConnectWarning returns a Boolean; only TRUE shows the warning, and null counts as
        // no warning. The message dialog does not stop the connect that follows.
        if (Intrinsics.areEqual(current.needsConnectWarning(), Boolean.TRUE)) {
            Spanned message = Html.fromHtml(this.getString(R.string.connect_warning));
            DialogUtils.showMessage(this, this.getString(R.string.error), message);
        }

        VpnProfile running = VpnClientService.HELPER.getActiveProfile();
        // A different profile already active means asking first; areEqual compares with equals and
        // accepts nulls. The answer is handled by ConnectedProfile, and the prompt is shown under
        // the tag MDF.
        if (running != null && !Intrinsics.areEqual(running, this.profile)) {
            String message = this.getString(R.string.confirm_disconnect_running, new Object[]{running.name});
            ResultCallback resultCallback = (ResultCallback) (new ProfileDetailFragment.ConnectedProfile());
            ConfirmDialog.newCancelableMessage(this.getString(R.string.confirm), message, resultCallback)
                    .show(this.getFragmentManager(), "MDF");
        } else {
            // No other profile is active, or it is this one: the host, if it implements
            // ProfileHost, hears about it before the profile connects.
            ProfileDetailFragment.ProfileHost hostActivity = null;
            FragmentActivity activity = this.getActivity();
            if (activity instanceof ProfileDetailFragment.ProfileHost) {
                hostActivity = (ProfileDetailFragment.ProfileHost) activity;
            }

            if (hostActivity != null) {
                VpnProfile hostProfile = this.profile;
                if (hostProfile == null) {
                    Intrinsics.throwNpe();
                }

                hostActivity.onProfileConnecting(hostProfile);
            }

            current = this.profile;
            if (current == null) {
                Intrinsics.throwNpe();
            }

            Context ctx = this.getContext();
            if (ctx == null) {
                Intrinsics.throwNpe();
            }

            // Same call and arguments as the positive branch of ConnectedProfile, so both paths
            // connect the same way.
            current.connect(ctx, "Connecting request by user", false);
        }

    }

    public final void disconnect() {
        VpnProfile current;
        ProfileDetailFragment.ProfileHost hostActivity;
        // The host is told first, then the profile is asked to disconnect with a reason text; an
        // activity that is not a ProfileHost just skips the notification.
        if (getActivity() instanceof ProfileHost) {
            hostActivity = null;
            FragmentActivity activity = this.getActivity();
            if (activity instanceof ProfileDetailFragment.ProfileHost) {
                hostActivity = (ProfileDetailFragment.ProfileHost) activity;
            }

            if (hostActivity == null) {
                Intrinsics.throwNpe();
            }

            hostActivity.onProfileDisconnecting();
        }

        current = this.profile;
        if (current == null) {
            Intrinsics.throwNpe();
        }

        Context ctx = this.getContext();
        if (ctx == null) {
            Intrinsics.throwNpe();
        }

        current.disconnect(ctx, "Disconnecting request by user");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as a cancel, leaves everything untouched, including
        // pendingContent.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // Request 1 comes from the SEND intent to SaveToDeviceStorageActivity in
                    // shareConfig; the P01 path it returns, possibly null, becomes the path passed
                    // on the next such save.
                    String ovpnPath = null;
                    if (data != null) {
                        ovpnPath = data.getStringExtra("P01");
                    }
                    Context ctx = this.getContext();
                    if (ctx == null) {
                        Intrinsics.throwNpe();
                    }
                    AppUtils.setLastOvpnPath(ctx, ovpnPath);
                    break;
                case 2:
                    try {
                        // Request 2 comes from the CREATE_DOCUMENT picker; the chosen document uri
                        // is exported with the password stashed in pendingContent. A missing data
                        // intent passes a null uri.
                        this.exportProfile(data != null ? data.getData() : null, this.pendingContent);
                    } catch (Exception e) {
                        // Export errors appear as an error dialog instead of propagating.
                        DialogUtils.showMessage(this, this.getString(R.string.error), e.toString());
                    }

                    // Cleared after the attempt, whether it succeeded or failed, so the password
                    // is not reused by a later export.
                    this.pendingContent = null;
                    break;
                case 3:
                    FragmentActivity activity = this.getActivity();
                    if (activity != null) {
                        // Request 3 finishes the host activity when one is still attached.
                        activity.finish();
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Sets the shown profile and refreshes the views from it: the preferred box, the name, and the
     * status from the service helper's current active profile and state. A null profile unchecks
     * the box and rebuilds the options menu, which then adds no items.
     */
    public final void profileOf(VpnProfile profile) {
        this.profile = profile;
        if (this.profile != null) {
            CheckBox checkBox = this.enabledCheckBox;
            VpnProfile current = this.profile;
            if (current == null) {
                Intrinsics.throwNpe();
            }

            checkBox.setChecked(current.preferred);
            TextView nameView = this.nameText;
            current = this.profile;
            if (current == null) {
                Intrinsics.throwNpe();
            }

            nameView.setText((CharSequence) current.name);
            // Status is read from the service helper directly, so the view is current as soon as a
            // profile is set, without waiting for a broadcast.
            VpnProfile activeProfile = VpnClientService.HELPER.getActiveProfile();
            TunnelConnector.ConnectionState state = VpnClientService.HELPER.getState();
            this.onProfileStatus(activeProfile, state);
        } else {
            this.enabledCheckBox.setChecked(false);
            FragmentActivity activity = this.getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        }

    }

    /**
     * The status text and the pause checks read this profile's own connectionState, while the
     * secondary icon and the primary-icon switch read the connectionState argument.
     */
    @Override
    public final void onProfileStatus(VpnProfile profileStatus, TunnelConnector.ConnectionState connectionState) {
        // Nothing is drawn once detached, since the theme drawables are looked up through the
        // activity.
        if (this.getActivity() != null) {
            FragmentActivity activity = this.getActivity();
            if (activity != null) {
                // Rebuilding the menu on every status change keeps the share item and the rest in
                // step with the profile.
                activity.invalidateOptionsMenu();
            }

            if (this.profile != null) {
                VpnProfile current = this.profile;
                if (current == null) {
                    Intrinsics.throwNpe();
                }

                // Only a running profile gets the detailed display; a stopped profile, or none,
                // falls through to the disconnected display at the end.
                if (current.connectionState.isRunning()) {
                    Context ctx = this.getContext();
                    if (ctx == null) {
                        Intrinsics.throwNpe();
                    }

                    current = this.profile;
                    if (current == null) {
                        Intrinsics.throwNpe();
                    }

                    String statusText = TunnelConnector.ConnectionStateText.getText(ctx, current.connectionState.getState());
                    current = this.profile;
                    if (current == null) {
                        Intrinsics.throwNpe();
                    }

                    Drawable primaryImage;
                    // Paused: a user pause shows progress and a pause icon on the secondary
                    // button, while an automatic pause hides progress and leaves the secondary
                    // icon as it was; either way the primary button shows stop.
                    if (current.connectionState.isPaused()) {
                        current = this.profile;
                        if (current == null) {
                            Intrinsics.throwNpe();
                        }

                        if (!current.connectionState.isAutoPaused()) {
                            this.progressView.setVisibility(View.VISIBLE);
                            this.secondaryButton.setImageDrawable(ThemeAttributes.getThemeDrawable((Context) this.getActivity(), R.attr.pauseIcon));
                        } else {
                            this.progressView.setVisibility(View.GONE);
                        }

                        this.primaryButton.setImageDrawable(ThemeAttributes.getThemeDrawable((Context) this.getActivity(), R.attr.stopIcon));
                    } else {
                        this.progressView.setVisibility(View.VISIBLE);
                        ImageButton secondaryImage;
                        // While a password or server-certificate request is pending the secondary
                        // button shows the pause icon, otherwise close; clickListener branches on
                        // the same two states for that button.
                        if (connectionState != TunnelConnector.ConnectionState.PWD_REQUEST && connectionState != TunnelConnector.ConnectionState.SAVE_SERVER_CERT_REQUEST) {
                            secondaryImage = this.secondaryButton;
                            primaryImage = ThemeAttributes.getThemeDrawable((Context) this.getActivity(), R.attr.closeIcon);
                        } else {
                            secondaryImage = this.secondaryButton;
                            primaryImage = ThemeAttributes.getThemeDrawable((Context) this.getActivity(), R.attr.pauseIcon);
                        }

                        secondaryImage.setImageDrawable(primaryImage);
                        // The argument state picks the primary icon: DISCONNECTING shows stop
                        // without progress, DISCONNECTED shows the pause icon without progress,
                        // and any other state keeps progress visible with stop. Example:
                        // PWD_REQUEST gives a pause icon on the secondary button, visible progress
                        // and stop on the primary.
                        switch (connectionState) {
                            case DISCONNECTING:
                                this.progressView.setVisibility(View.GONE);
                                this.primaryButton.setImageDrawable(ThemeAttributes.getThemeDrawable((Context) this.getActivity(), R.attr.stopIcon));
                                break;
                            case DISCONNECTED:
                                this.progressView.setVisibility(View.GONE);
                                this.primaryButton.setImageDrawable(ThemeAttributes.getThemeDrawable((Context) this.getActivity(), R.attr.pauseIcon));
                                break;
                            default:
                                this.primaryButton.setImageDrawable(ThemeAttributes.getThemeDrawable((Context) this.getActivity(), R.attr.stopIcon));
                        }
                    }

                    this.statusText.setText((CharSequence) statusText);
                    // Returns so the disconnected display below is not applied.
                    return;
                }
            }

            // Disconnected display: no progress, pause icon on the primary button, and the
            // status_disconnected string.
            this.progressView.setVisibility(View.GONE);
            this.primaryButton.setImageDrawable(ThemeAttributes.getThemeDrawable((Context) this.getActivity(), R.attr.pauseIcon));
            this.statusText.setText(R.string.status_disconnected);
        }

    }

    /**
     * Built once, on the first getValue; the fragment itself is passed as the listener, so status
     * updates reach onProfileStatus. A null context at that moment throws NullPointerException.
     */
    private final Lazy presenterLazy = LazyKt.lazy((Function0) new Function0() {
        @Override
        public final Object invoke() {
            Context context = ProfileDetailFragment.this.getContext();
            if (context == null) {
                Intrinsics.throwNpe();
            }

            return new StateReceiver(context, (StateReceiver.Listener) ProfileDetailFragment.this);
        }
    });

    private final StateReceiver getPresenter() {
        return (StateReceiver) ProfileDetailFragment.this.presenterLazy.getValue();
    }

    //launching a certProfile;
    public final void launchProfile(VpnProfile certProfile, boolean showConnectedDialog) {
        // A null profile is ignored; otherwise the edit intent is started with request code 8.
        if (certProfile != null) {
            Context ctx = this.getContext();
            if (ctx == null) {
                Intrinsics.throwNpe();
            }

            Intent profileIntent = certProfile.getEditIntent(ctx, showConnectedDialog);
            this.startActivityForResult(profileIntent, 8);
        }

    }

    public final void deleteProfiles(final ArrayList<VpnProfile> profiles) {
        // resId first holds the list size and is replaced by a string resource id only in the
        // single-profile branch, so 1 here is compared as a count.
        int resId = profiles.size();
        String msg;
        // One profile picks its text by whether it is running; a single running profile gets
        // confirm_delete_running_profile.
        if (resId == 1) {
            VpnProfile first = profiles.get(0);
            boolean running = first.connectionState.isRunning();
            if (!running) {
                resId = R.string.confirm_delete_profile;
            } else {
                resId = R.string.confirm_delete_running_profile;
            }

            msg = this.getString(resId);
        } else {
            // For zero or several profiles, the loop stops at the first running one and uses the
            // running-profiles text; if none runs, msg stays null and confirm_delete_profiles is
            // used. Example: with three profiles where the second is running, the loop ends at the
            // second with confirm_delete_running_profiles.
            Iterator<VpnProfile> iterator = profiles.iterator();
            while (true) {
                if (iterator.hasNext()) {
                    VpnProfile el = iterator.next();
                    if (!el.connectionState.isRunning()) {
                        continue;
                    }

                    msg = this.getString(R.string.confirm_delete_running_profiles);
                    break;
                }

                msg = null;
                break;
            }

            if (msg == null) {
                msg = this.getString(R.string.confirm_delete_profiles);
            }
        }

        // The confirmation is shown under the MDF tag, the same tag connect uses for its prompt.
        ConfirmDialog.newCancelableMessage(this.getString(R.string.confirm), msg, new ResultCallback() {
            @Override
            public final void onResult(Object previousDialog) {
                ConfirmDialog dialog = (ConfirmDialog) previousDialog;
                // Only a positive answer deletes; each profile is deleted with the current
                // context, then the host activity is told once.
                if (dialog.isPositiveClicked()) {
                    Iterator<VpnProfile> iterator = profiles.iterator();

                    while (iterator.hasNext()) {
                        VpnProfile profile = iterator.next();
                        Context ctx = ProfileDetailFragment.this.getContext();
                        if (ctx == null) {
                            Intrinsics.throwNpe();
                        }

                        profile.delete(ctx);
                    }

                    FragmentActivity activity = ProfileDetailFragment.this.getActivity();
                    // The host must implement MainFragment.ProfileActions; otherwise throwNpe
                    // throws after the deletions above have already run.
                    MainFragment.ProfileActions actionActivity = activity instanceof MainFragment.ProfileActions
                            ? (MainFragment.ProfileActions) activity : null;
                    if (actionActivity == null) {
                        Intrinsics.throwNpe();
                    }

                    actionActivity.onProfileDeleted();
                }

            }
        }).show(this.getFragmentManager(), "MDF");
    }

    /**
     * Result of the "another profile is active" prompt. Yes connects this profile, notifying the
     * host if it is a ProfileHost. No hands the profile back to the service helper through
     * broadcastProfileState.
     */
    private final class ConnectedProfile<T> implements ResultCallback {
        @Override
        public final void onResult(Object previousDialog) {
            // Reached only from connect, when another profile is active.
            ConfirmDialog dialog = (ConfirmDialog) previousDialog;
            if (dialog.isPositiveClicked()) {
                FragmentActivity activity = ProfileDetailFragment.this.getActivity();
                ProfileHost profileHost = null;
                if (activity instanceof ProfileHost) {
                    Object host = ProfileDetailFragment.this.getActivity();
                    if (host instanceof ProfileHost) {
                        profileHost = (ProfileHost) host;
                    }

                    if (profileHost == null) {
                        Intrinsics.throwNpe();
                    }

                    VpnProfile hostProfile = ProfileDetailFragment.this.profile;
                    if (hostProfile == null) {
                        Intrinsics.throwNpe();
                    }

                    profileHost.onProfileConnecting(hostProfile);
                }

                VpnProfile current = ProfileDetailFragment.this.profile;
                if (current == null) {
                    Intrinsics.throwNpe();
                }

                Context ctx = ProfileDetailFragment.this.getContext();
                if (ctx == null) {
                    Intrinsics.throwNpe();
                }

                // Same connect call as the direct path in connect(); any connect warning was
                // already shown there before the prompt.
                current.connect(ctx, "Connecting request by user", false);
            } else {
                Context ctx = ProfileDetailFragment.this.getContext();
                if (ctx == null) {
                    Intrinsics.throwNpe();
                }

                VpnClientService.HELPER.broadcastProfileState(ctx, ProfileDetailFragment.this.profile);
            }

        }
    }

    /**
     * With a non-empty password, the profile's key PEM (or an empty string when it has none) and
     * the password go to CertUtils.getSubjectField, and a non-empty result is set on the profile.
     * Then profile, context and uri go to applyVpnUri.
     */
    private final void exportProfile(Uri uri, String pwd) throws FileNotFoundException {
        VpnProfile current;
        if (!TextUtils.isEmpty((CharSequence) pwd)) {
            current = this.profile;
            if (current == null) {
                Intrinsics.throwNpe();
            }

            // The profile is cast to OpenVpnConfig to reach its key PEM.
            String username = ((OpenVpnConfig) current).getKeyPem();
            String user = username != null ? username : "";
            if (pwd == null) {
                Intrinsics.throwNpe();
            }

            String subjectField = CertUtils.getSubjectField(user, pwd);
            if (!TextUtils.isEmpty((CharSequence) subjectField)) {
                current = this.profile;
                if (current == null) {
                    Intrinsics.throwNpe();
                }

                current.setSubjectField(subjectField);
            }
        }

        current = this.profile;
        if (current == null) {
            Intrinsics.throwNpe();
        }

        Context ctx = this.getContext();
        if (ctx == null) {
            Intrinsics.throwNpe();
        }

        // Reached from both share targets: the picked document uri from onActivityResult and the
        // cache content uri built in shareConfig.
        VpnProfile.Companion.applyVpnUri(current, ctx, uri);
    }

    /**
     * Static bridges give the share callbacks and ConfirmListener access to the private
     * exportProfile, shareConfig and pendingContent.
     */
    public static final void exportProfile(ProfileDetailFragment fragment, Uri uri, String pwd) throws FileNotFoundException {
        fragment.exportProfile(uri, pwd);
    }

    public static final void shareConfigFor(ProfileDetailFragment fragment, String pwd) {
        fragment.shareConfig(pwd);
    }

    public static final void setPendingContent(ProfileDetailFragment fragment, String content) {
        fragment.pendingContent = content;
    }

    /**
     * Asks where to share through a FilePickerDialog shown under the SDF tag; the chosen target
     * decides between the system document picker and a cache file sent with a SEND intent. pwd is
     * the export password, empty when none is needed.
     */
    private final void shareConfig(final String pwd) {
        final FilePickerDialog fileDialog = FilePickerDialog.newShare(this.getString(R.string.share_config_title), "text/plain", new ResultCallback() {
            @Override
            public final void onResult(Object previousDialog) {
                FilePickerDialog dialog = (FilePickerDialog) previousDialog;
                // A cancelled picker does nothing.
                if (!dialog.isCancelled()) {
                    VpnProfile current = ProfileDetailFragment.this.profile;
                    if (current == null) {
                        Intrinsics.throwNpe();
                    }

                    // Example: a profile named Office is shared as Office.ovpn.
                    String fileName = current.name + ".ovpn";
                    if (dialog.isSavingToDeviceStorage()) {
                        Context ctx = ProfileDetailFragment.this.getContext();
                        if (ctx == null) {
                            Intrinsics.throwNpe();
                        }

                        // Device storage with the system file browser enabled: the password is
                        // stashed in pendingContent and CREATE_DOCUMENT starts with request 2,
                        // whose result finishes the export in onActivityResult. If starting it
                        // throws, control falls through to the cache path below.
                        if (AppUtils.isUseAndroidFileBrowser(ctx)) {
                            try {
                                ProfileDetailFragment.setPendingContent(ProfileDetailFragment.this, pwd);
                                Intent intent1 = new Intent("android.intent.action.CREATE_DOCUMENT");
                                intent1.putExtra("android.intent.extra.TITLE", fileName);
                                intent1.addCategory("android.intent.category.OPENABLE");
                                intent1.setType("application/octet-stream");
                                ProfileDetailFragment.this.startActivityForResult(intent1, 2);
                                return;
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    try {
                        Context ctx = ProfileDetailFragment.this.getContext();
                        if (ctx == null) {
                            Intrinsics.throwNpe();
                        }

                        File cRoot = ctx.getCacheDir();
                        File cacheRoot = new File(cRoot, "confs");
                        // The confs cache folder is created if missing and then emptied, so only
                        // the file about to be written is left there.
                        cacheRoot.mkdirs();
                        AppUtils.deleteFiles(cacheRoot);
                        Uri.Builder builder = (new Uri.Builder()).scheme("content");
                        StringBuilder authority = new StringBuilder();
                        Context packageCtx = ProfileDetailFragment.this.getContext();
                        if (packageCtx == null) {
                            Intrinsics.throwNpe();
                        }

                        Uri uri = builder.authority(authority.append(packageCtx.getPackageName()).append(".fileprovider").toString())
                                .appendPath("confs").appendPath(fileName).build();
                        ProfileDetailFragment.exportProfile(ProfileDetailFragment.this, uri, pwd);
                        Intent intent = new Intent("android.intent.action.SEND");
                        // The SEND intent goes straight to the package and activity picked in the
                        // dialog, with the uri as its stream and read permission granted.
                        intent.setClassName(dialog.getSelectedPackage(), dialog.getSelectedActivity());
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.STREAM", (Parcelable) uri);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Saving through SaveToDeviceStorageActivity passes the last used path and
                        // the theme, and uses request 1 so the chosen path is stored; other
                        // targets are started without a result.
                        if (Intrinsics.areEqual(SaveToDeviceStorageActivity.class.getName(), dialog.getSelectedActivity())) {
                            Context ctx1 = ProfileDetailFragment.this.getContext();
                            if (ctx1 == null) {
                                Intrinsics.throwNpe();
                            }

                            String ovpnPath = AppUtils.getLastOvpnPath(ctx1, "");
                            intent.putExtra("P01", ovpnPath);
                            Context ctx2 = ProfileDetailFragment.this.getContext();
                            if (ctx2 == null) {
                                Intrinsics.throwNpe();
                            }

                            intent.putExtra("P02", AppUtils.getThemeResource(ctx2));
                            ProfileDetailFragment.this.startActivityForResult(intent, 1);
                        } else {
                            ProfileDetailFragment.this.startActivity(intent);
                        }

                    } catch (Exception e) {
                        ProfileDetailFragment fragment = ProfileDetailFragment.this;
                        DialogUtils.showMessage(fragment, fragment.getString(R.string.error), e.toString());
                    }
                }

            }
        });
        fileDialog.show(this.getFragmentManager(), "SDF");
    }

    /**
     * Sends the service action A07 with the profile uuid under P01; clickListener uses it while a
     * server-certificate request is pending. A null profile or context throws NullPointerException
     * first.
     */
    public static final void forceStop(ProfileDetailFragment fragment) {
        if (fragment.getActivity() instanceof ProfileHost) {
            FragmentActivity activity = fragment.getActivity();
            if ((activity instanceof ProfileHost ? (ProfileHost) activity : null) == null) {
                Intrinsics.throwNpe();
            }
        }

        VpnProfile profile = fragment.profile;
        if (profile == null) {
            Intrinsics.throwNpe();
        }

        Context ctx = fragment.getContext();
        if (ctx == null) {
            Intrinsics.throwNpe();
        }

        if (ctx != null) {
            Intent intent = new Intent(ctx, VpnClientService.class);
            intent.setAction("A07");
            intent.putExtra("P01", profile.uuid);
            ctx.startService(intent);
        }
    }

    /**
     * Sends action A05 with the profile uuid under P01; clickListener uses it while a password
     * request is pending.
     */
    public static final void disconnectService(ProfileDetailFragment fragment) {
        if (fragment.getActivity() instanceof ProfileHost) {
            FragmentActivity activity = fragment.getActivity();
            if ((activity instanceof ProfileHost ? (ProfileHost) activity : null) == null) {
                Intrinsics.throwNpe();
            }
        }

        VpnProfile profile = fragment.profile;
        if (profile == null) {
            Intrinsics.throwNpe();
        }

        Context ctx = fragment.getContext();
        if (ctx == null) {
            Intrinsics.throwNpe();
        }

        if (ctx != null) {
            Intent intent = new Intent(ctx, VpnClientService.class);
            intent.setAction("A05");
            intent.putExtra("P01", profile.uuid);
            ctx.startService(intent);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte unused) {
            this();
        }
    }

    static final KProperty[] propertyDelegates = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ProfileDetailFragment.class), "mBroadcastReceiver", "getMBroadcastReceiver()Lit/valrevan/vpnservice/VpnClientServiceBroadcastReceiver;"))};
    public static final ProfileDetailFragment.Companion COMPANION = new ProfileDetailFragment.Companion((byte) 0);
}
