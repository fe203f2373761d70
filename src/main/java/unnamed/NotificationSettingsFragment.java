/*
 * Edits the notification options of a VpnProfile taken from the host: an on/off flag, plus a
 * sound, a vibration flag and a light flag for each of three notification channels. The channel
 * values are not edited on this screen. Buttons open the system's per-channel notification
 * settings, and when that screen returns, loadChannelSettings copies each channel's current
 * settings into fields. commitSelection later writes the checkbox state and those copied fields
 * back into the profile. The instance is retained, so prefs and the copies survive a view rebuild
 * and the profile is loaded only once.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.O)
public final class NotificationSettingsFragment extends BaseFragment2 implements SelectionHost {

    public static final Companion Companion = new Companion((byte) 0);

    /**
     * The profile being edited. It is fetched from the host context on the first onCreateView, and
     * loadItems, the click handlers and commitSelection all assume it is set.
     */
    private VpnProfile prefs;

    /**
     * Returns the flag stored by setActive. The fragment itself never changes it.
     */
    @Override
    public boolean isActive() {
        return this.enabled;
    }

    /**
     * confirmDelete is fixed to true here. retainInstance keeps this object across configuration
     * changes, so its fields are not reset.
     */
    public NotificationSettingsFragment() {
        this.confirmDelete = true;
        retainInstance();
    }

    @Override
    public final void setActive(boolean active) {
        this.enabled = active;
    }

    @Override
    public final void loadItems() {
        // Only an explicit TRUE checks the box. A null or FALSE setting leaves it unchecked.
        this.enableCheckBox.setChecked(Boolean.TRUE.equals(this.prefs.getNotificationsEnabled()));
        this.loadChannelSettings();
    }

    private boolean enabled;

    /**
     * Copy of the first channel's sound, vibration and light settings (this and the next two
     * fields). loadChannelSettings fills them and commitSelection writes them out. They stay null
     * or false until that channel is found.
     */
    private Uri channelSound;

    private final boolean confirmDelete;

    @Override
    public boolean confirmDelete() {
        return this.confirmDelete;
    }

    private boolean channelVibrate;

    private boolean channelLights;

    /**
     * Copy of the second channel's settings, handled the same way as the first.
     */
    private Uri secondSound;

    private boolean secondVibrate;

    private boolean secondLights;

    /**
     * Copy of the third channel's settings, handled the same way as the first.
     */
    private Uri thirdSound;

    private boolean thirdVibrate;

    private boolean thirdLights;

    private HashMap viewCache;

    // Reads the current sound, vibration and light settings of the profile's notification channels
    private void loadChannelSettings() {
        // If there is no context or no NotificationManager, the method returns and every copied
        // value keeps what it had.
        Context context = this.getContext();
        Object sysSvc = null;
        if (context != null) {
            sysSvc = context.getSystemService("notification");
        }

        NotificationManager manager = (NotificationManager) ((sysSvc instanceof NotificationManager) ? sysSvc : null);
        if (manager == null) {
            return;
        }

        // getNotificationChannel returns null for an id with no created channel. That channel is
        // then skipped and its fields keep their previous values.
        NotificationChannel channel = manager.getNotificationChannel(this.prefs.getFirstChannelId());
        if (channel != null) {
            this.channelSound = channel.getSound();
            this.channelVibrate = channel.shouldVibrate();
            this.channelLights = channel.shouldShowLights();
        }

        channel = manager.getNotificationChannel(this.prefs.getSecondChannelId());
        if (channel != null) {
            this.secondSound = channel.getSound();
            this.secondVibrate = channel.shouldVibrate();
            this.secondLights = channel.shouldShowLights();
        }

        channel = manager.getNotificationChannel(this.prefs.getThirdChannelId());
        if (channel != null) {
            this.thirdSound = channel.getSound();
            this.thirdVibrate = channel.shouldVibrate();
            this.thirdLights = channel.shouldShowLights();
        }

    }

    /**
     * Lets the anonymous click listeners read the profile.
     */
    public static final VpnProfile accessPrefs(NotificationSettingsFragment fragment) {
        return fragment.prefs;
    }

    /**
     * Any result, whatever its request code or result code, triggers a reload, because the user
     * may have changed a channel in the system screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.loadChannelSettings();
    }

    @Override
    public void commitSelection() {
        // Every setting is first cleared to null, and then only the enabled flags are set to TRUE.
        // An off state is therefore stored as null, not FALSE. For example, with vibration off on
        // the second channel, setSecondChannelVibrate keeps null.
        this.prefs.setNotificationsEnabled((Boolean) null);
        this.prefs.setFirstChannelSound((Uri) null);
        this.prefs.setFirstChannelVibrate((Boolean) null);
        this.prefs.setFirstChannelLights((Boolean) null);
        this.prefs.setSecondChannelSound((Uri) null);
        this.prefs.setSecondChannelVibrate((Boolean) null);
        this.prefs.setSecondChannelLights((Boolean) null);
        this.prefs.setThirdChannelSound((Uri) null);
        this.prefs.setThirdChannelVibrate((Boolean) null);
        this.prefs.setThirdChannelLights((Boolean) null);
        if (this.enableCheckBox.isChecked()) {
            this.prefs.setNotificationsEnabled(Boolean.TRUE);
        }

        // Sounds are copied as they are, so a channel with no sound, or one never loaded, stores
        // null.
        this.prefs.setFirstChannelSound(this.channelSound);
        if (this.channelVibrate) {
            this.prefs.setFirstChannelVibrate(Boolean.TRUE);
        }

        if (this.channelLights) {
            this.prefs.setFirstChannelLights(Boolean.TRUE);
        }

        this.prefs.setSecondChannelSound(this.secondSound);
        if (this.secondVibrate) {
            this.prefs.setSecondChannelVibrate(Boolean.TRUE);
        }

        if (this.secondLights) {
            this.prefs.setSecondChannelLights(Boolean.TRUE);
        }

        this.prefs.setThirdChannelSound(this.thirdSound);
        if (this.thirdVibrate) {
            this.prefs.setThirdChannelVibrate(Boolean.TRUE);
        }

        if (this.thirdLights) {
            this.prefs.setThirdChannelLights(Boolean.TRUE);
        }

    }

    private CheckBox enableCheckBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_notification_settings, container, false);
        this.enableCheckBox = (CheckBox) view.findViewById(R.id.notifications_enable);
        // Each of the four buttons opens the system notification settings screen for one of the
        // profile's channel ids. Request codes 1 to 4 tell the buttons apart.
        view.findViewById(R.id.channel_connection).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                Context context = NotificationSettingsFragment.this.getContext();
                // The package extra is null when the fragment has no context.
                Intent settingsIntent = intent.putExtra("android.provider.extra.APP_PACKAGE", context != null ? context.getPackageName() : null);
                settingsIntent.putExtra("android.provider.extra.CHANNEL_ID", NotificationSettingsFragment.accessPrefs(NotificationSettingsFragment.this).getFirstChannelId());
                NotificationSettingsFragment.this.startActivityForResult(settingsIntent, 1);
            }
        });
        view.findViewById(R.id.channel_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                Context context = NotificationSettingsFragment.this.getContext();
                Intent settingsIntent = intent.putExtra("android.provider.extra.APP_PACKAGE", context != null ? context.getPackageName() : null);
                settingsIntent.putExtra("android.provider.extra.CHANNEL_ID", NotificationSettingsFragment.accessPrefs(NotificationSettingsFragment.this).getSecondChannelId());
                NotificationSettingsFragment.this.startActivityForResult(settingsIntent, 2);
            }
        });
        view.findViewById(R.id.channel_disconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                Context context = NotificationSettingsFragment.this.getContext();
                Intent settingsIntent = intent.putExtra("android.provider.extra.APP_PACKAGE", context != null ? context.getPackageName() : null);
                settingsIntent.putExtra("android.provider.extra.CHANNEL_ID", NotificationSettingsFragment.accessPrefs(NotificationSettingsFragment.this).getThirdChannelId());
                NotificationSettingsFragment.this.startActivityForResult(settingsIntent, 3);
            }
        });
        view.findViewById(R.id.channel_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                Context context = NotificationSettingsFragment.this.getContext();
                Intent settingsIntent = intent.putExtra("android.provider.extra.APP_PACKAGE", context != null ? context.getPackageName() : null);
                settingsIntent.putExtra("android.provider.extra.CHANNEL_ID", NotificationSettingsFragment.accessPrefs(NotificationSettingsFragment.this).getFourthChannelId());
                NotificationSettingsFragment.this.startActivityForResult(settingsIntent, 4);
            }
        });
        // The profile is taken from the host and the checkbox is filled only while the profile is
        // not held yet, not when a retained instance rebuilds its view.
        if (this.prefs == null) {
            // The host context must be an AbstractTask. Its getTask result becomes the profile,
            // and loadItems then fills the checkbox and the channel copies.
            Object host = this.getContext();
            if (!(host instanceof AbstractTask)) {
                host = null;
            }

            AbstractTask task = (AbstractTask) host;
            this.prefs = task.getTask();
            this.loadItems();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view map only if it has been created.
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
