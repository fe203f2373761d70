/*
 * Edits a VpnProfile's notification options: a sound flag, a vibrate flag, and three channels that
 * each hold an optional ringtone Uri plus vibrate and lights flags. onCreateView binds the checks
 * and titles, shows each channel's title only while its sound check is on, and on first creation
 * loads the profile into the views. Tapping a title opens the system ringtone picker with request
 * code 1, 2 or 3, and onActivityResult stores the picked Uri for that channel and shows its name.
 * The picked Uris stay in fields until commitSelection writes every view back to the profile.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import java.util.HashMap;

public final class RingtoneSettingsFragment extends BaseFragment2
        implements SelectionHost
{
    
    /**
     * A single shared Companion instance; the class has no members beyond its two constructors.
     */
    public static final Companion Companion = new Companion((byte) 0);
    
    private CheckBox soundCheck;
    private CheckBox vibrateCheck;
    private CheckBox ringtoneCheck;
    private TextView ringtoneTitle;
    private CheckBox ringtoneVibrateCheck;
    private CheckBox ringtoneLightsCheck;
    private CheckBox ringtone2Check;
    private TextView ringtone2Title;
    private CheckBox ringtone2VibrateCheck;
    private CheckBox ringtone2LightsCheck;
    private CheckBox ringtone3Check;
    private TextView ringtone3Title;
    private CheckBox ringtone3VibrateCheck;
    private CheckBox ringtone3LightsCheck;
    
    private Uri ringtoneUri;
    private Uri ringtone2Uri;
    private Uri ringtone3Uri;
    
    private VpnProfile settings;
    private boolean selected;
    
    private HashMap cache;
    
    public RingtoneSettingsFragment()
    {
        retainInstance();
    }
    
    @Override
    public void commitSelection()
    {
        // All eleven values are reset to null before the checked ones are set, so anything
        // unchecked is stored as null rather than false, and loadItems later reads null as
        // unchecked.
        settings.setNotificationsEnabled(null);
        settings.setVibrateEnabled(null);
        settings.setFirstChannelVibrate(null);
        settings.setFirstChannelSound(null);
        settings.setFirstChannelLights(null);
        settings.setSecondChannelVibrate(null);
        settings.setSecondChannelSound(null);
        settings.setSecondChannelLights(null);
        settings.setThirdChannelVibrate(null);
        settings.setThirdChannelSound(null);
        settings.setThirdChannelLights(null);
        
        if (this.soundCheck.isChecked())
            settings.setNotificationsEnabled(true);
        
        if (this.vibrateCheck.isChecked())
            settings.setVibrateEnabled(true);
        
        // A channel sound is stored only while its check is on, and then as whatever Uri the field
        // holds; a checked channel whose Uri is null stores null, which loadItems reads back as an
        // unchecked channel.
        if (this.ringtoneCheck.isChecked())
            settings.setFirstChannelSound(this.ringtoneUri);
        
        if (this.ringtoneVibrateCheck.isChecked())
            settings.setFirstChannelVibrate(true);
        
        if (this.ringtoneLightsCheck.isChecked())
            settings.setFirstChannelLights(true);
        
        if (this.ringtone2Check.isChecked())
            settings.setSecondChannelSound(this.ringtone2Uri);
        
        if (this.ringtone2VibrateCheck.isChecked())
            settings.setSecondChannelVibrate(true);
        
        if (this.ringtone2LightsCheck.isChecked())
            settings.setSecondChannelLights(true);
        
        if (this.ringtone3Check.isChecked())
            settings.setThirdChannelSound(this.ringtone3Uri);
        
        if (this.ringtone3VibrateCheck.isChecked())
            settings.setThirdChannelVibrate(true);
        
        if (this.ringtone3LightsCheck.isChecked())
            settings.setThirdChannelLights(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_ringtone_settings, container, false);
        soundCheck = v.findViewById(R.id.sound_check);
        vibrateCheck = v.findViewById(R.id.vibrate_check);
        ringtoneCheck = v.findViewById(R.id.sound_uri_check);
        ringtoneTitle = v.findViewById(R.id.sound_uri_title);
        ringtoneVibrateCheck = v.findViewById(R.id.sound_flash_check);
        ringtoneLightsCheck = v.findViewById(R.id.sound_led_check);
        ringtone2Check = v.findViewById(R.id.sound_uri2_check);
        ringtone2Title = v.findViewById(R.id.sound_uri2_title);
        ringtone2VibrateCheck = v.findViewById(R.id.sound_flash2_check);
        ringtone2LightsCheck = v.findViewById(R.id.sound_led2_check);
        ringtone3Check = v.findViewById(R.id.sound_uri3_check);
        ringtone3Title = v.findViewById(R.id.sound_uri3_title);
        ringtone3VibrateCheck = v.findViewById(R.id.sound_flash3_check);
        ringtone3LightsCheck = v.findViewById(R.id.sound_led3_check);
        
        // Listeners are attached before loadItems runs, so its setChecked calls also update a
        // title's visibility whenever they change a check's state.
        ringtoneCheck.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked)
            {
                ringtoneTitle.setVisibility(checked ? View.VISIBLE : View.GONE);
            }
        });
        
        ringtoneTitle.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                // Request code 1 marks the first channel; onActivityResult maps 1, 2 and 3 back to
                // the matching Uri field and title.
                startActivityForResult(intent, 1);
            }
        });
        
        ringtone2Check.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked)
            {
                ringtone2Title.setVisibility(checked ? View.VISIBLE : View.GONE);
            }
        });
        
        ringtone2Title.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                // Request code 2 routes the picked Uri to the second channel's field and title.
                startActivityForResult(intent, 2);
            }
        });
        
        ringtone3Check.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked)
            {
                ringtone3Title.setVisibility(checked ? View.VISIBLE : View.GONE);
            }
        });
        
        ringtone3Title.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                // Request code 3 routes the picked Uri to the third channel's field and title.
                startActivityForResult(intent, 3);
            }
        });
        
        // Settings are taken from the host activity only while they are not held yet. The host
        // must be an AbstractTask, otherwise a NullPointerException is thrown. A retained instance
        // keeps its settings across re-creation.
        if (settings == null)
        {
            Context activity = getActivity();
            AbstractTask task = (AbstractTask) (activity instanceof AbstractTask ? activity : null);
            if (task == null)
                throw null;
            
            settings = task.getTask();
            // loadItems needs the views bound above and settings set on the line before; it runs
            // only when the profile was just fetched.
            loadItems();
        }
        
        return v;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A cancelled or failed pick returns before any field changes, so the previous Uri and
        // title stay as they were.
        if (resultCode != Activity.RESULT_OK)
            return;
        
        Uri result;
        TextView view;
        
        switch (requestCode)
        {
            case 1:
            {
                // A missing result Intent sets the Uri to null, and getRingtoneName then shows the
                // unknown title.
                ringtoneUri = data != null ? data.<Uri>getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) : null;
                result = ringtoneUri;
                view = ringtoneTitle;
                break;
            }
            case 2:
            {
                ringtone2Uri = data != null ? data.<Uri>getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) : null;
                result = ringtone2Uri;
                view = ringtone2Title;
                break;
            }
            case 3:
            {
                ringtone3Uri = data != null ? data.<Uri>getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) : null;
                // The third channel sets its title here directly instead of through the shared
                // line after the switch; the outcome matches codes 1 and 2.
                ringtone3Title.setText(getRingtoneName(ringtone3Uri));
                return;
            }
            default:
                // Any other request code did not come from these pickers and is ignored.
                return;
        }
        
        // Cases 1 and 2 arrive here with the new Uri and its title view.
        view.setText(getRingtoneName(result));
    }
    
    @Override
    public void setActive(boolean active)
    {
        selected = active;
    }
    
    @Override
    public boolean isActive()
    {
        return selected;
    }
    
    @Override
    public boolean confirmDelete()
    {
        return true;
    }
    
    @Override
    public void loadItems()
    {
        // Below Jelly Bean the sound check is hidden and its state is not loaded; from Jelly Bean
        // on it reflects the notifications flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            soundCheck.setChecked(Boolean.TRUE.equals(settings.getNotificationsEnabled()));
        else
            soundCheck.setVisibility(View.GONE);
        
        vibrateCheck.setChecked(Boolean.TRUE.equals(settings.getVibrateEnabled()));
        // Each channel's check is on exactly when a Uri is stored, and the Uri is copied into its
        // field so commitSelection writes it back unchanged if no new pick is made.
        ringtoneCheck.setChecked(settings.getFirstChannelSound() != null);
        ringtoneUri = settings.getFirstChannelSound();
        ringtoneTitle.setText(getRingtoneName(ringtoneUri));
        ringtoneVibrateCheck.setChecked(Boolean.TRUE.equals(settings.getFirstChannelVibrate()));
        ringtoneLightsCheck.setChecked(Boolean.TRUE.equals(settings.getFirstChannelLights()));
        ringtone2Check.setChecked(settings.getSecondChannelSound() != null);
        ringtone2Uri = settings.getSecondChannelSound();
        ringtone2Title.setText(getRingtoneName(ringtone2Uri));
        ringtone2VibrateCheck.setChecked(Boolean.TRUE.equals(settings.getSecondChannelVibrate()));
        ringtone2LightsCheck.setChecked(Boolean.TRUE.equals(settings.getSecondChannelLights()));
        ringtone3Check.setChecked(settings.getThirdChannelSound() != null);
        ringtone3Uri = settings.getThirdChannelSound();
        ringtone3Title.setText(getRingtoneName(ringtone3Uri));
        ringtone3VibrateCheck.setChecked(Boolean.TRUE.equals(settings.getThirdChannelVibrate()));
        ringtone3LightsCheck.setChecked(Boolean.TRUE.equals(settings.getThirdChannelLights()));
    }
    
    /**
     * Returns the ringtone's title, or the unknown string when uri is null or the lookup fails;
     * RingtoneManager.getRingtone can return null, and getTitle on that throws, which the catch
     * turns into the default like any other exception.
     */
    private String getRingtoneName(Uri uri)
    {
        String title = getString(R.string.unknown);
        
        try
        {
            if (uri != null)
            {
                Context activity = getActivity();
                title = RingtoneManager.getRingtone(activity, uri).getTitle(activity);
            }
        }
        catch (Exception ex)
        {
            /* Keep the default title. */
        }
        
        return title;
    }
    
    public static final class Companion
    {
        private Companion()
        {
        }
        
        /**
         * The byte argument is ignored; this constructor only runs the private one.
         */
        public Companion(byte marker)
        {
            this();
        }
    }
    
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        
        // cache is cleared only when it has been created; a null cache is skipped.
        if (cache != null)
        cache.clear();
    }
}
