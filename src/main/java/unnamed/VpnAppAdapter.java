/*
 * Backs a recycler list of VPN profiles. Each row shows the name, a status line and the first
 * connection name, plus a switch for connecting and a checkbox for marking the profile preferred.
 * The list is a copy of the profile manager's profiles, taken at construction and again on reload.
 * Binding a row puts the profile in the tag of both controls and detaches their listeners while it
 * sets checked states from the profile. It attaches them again at the end, so changes made during
 * binding reach neither the caller's switch listener nor the checkbox handler.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;

import kotlin.jvm.internal.Intrinsics;

public final class VpnAppAdapter extends ItemAdapter<VpnProfile> {
   private final Context context;
   /**
    * Supplied by the caller and attached to every row's switch.
    */
   private final CompoundButton.OnCheckedChangeListener toggleListener;
   /**
    * Attached to every row's checkbox, where it saves the preferred flag of the profile found in
    * the checkbox tag.
    */
   private final CompoundButton.OnCheckedChangeListener toggleHandler;

   public static final Context getContext(VpnAppAdapter adapter) {
      return adapter.context;
   }

   public static final CompoundButton.OnCheckedChangeListener getToggleHandler(VpnAppAdapter adapter) {
      return adapter.toggleHandler;
   }

   public static final CompoundButton.OnCheckedChangeListener getToggleListener(VpnAppAdapter adapter) {
      return adapter.toggleListener;
   }

   /**
    * Takes a fresh copy of the current profiles, so profiles added or removed since construction
    * appear after the redraw.
    */
   public final void reload() {
      ProfileManager.Profiles profiles = ProfileManager.Profiles;
      Collection collection = (Collection)ProfileManager.Profiles.getProfiles();
      setItems(new ArrayList<VpnProfile>(collection));
      notifyDataSetChanged();
   }

   /**
    * Scans linearly for a matching profile uuid and returns the position of the first match. It
    * returns -1 for a null uuid or no match. Example: with profiles whose uuids are a, b and c,
    * passing b returns 1.
    */
   public final int indexOfPackage(String uuid) {
      if(uuid != null) {
         int index = 0;
         for(VpnProfile profile : getItems()) {
            if(Intrinsics.areEqual(profile.uuid, uuid)) {
               return index;
            }
            index++;
         }
      }

      return -1;
   }

   public final RecyclerView.ViewHolder onCreateHolder(ViewGroup parent) {
      return (RecyclerView.ViewHolder)createHolder(parent);
   }

   @Override
   public final ItemAdapter<VpnProfile>.ItemHolder createHolder(ViewGroup parent) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_list_row, parent, false);
      return new AppViewHolder(view);
   }

   public VpnAppAdapter(Context context, CompoundButton.OnCheckedChangeListener toggleListener) {
      this.context = context;
      this.toggleListener = toggleListener;
      ProfileManager.Profiles profiles = ProfileManager.Profiles;
      Collection collection = (Collection)ProfileManager.Profiles.getProfiles();
      setItems(new ArrayList<VpnProfile>(collection));
      this.toggleHandler = (CompoundButton.OnCheckedChangeListener)new CompoundButton.OnCheckedChangeListener() {
         @Override
         public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
            Object tag = button.getTag();
            // Views without a profile tag are ignored.
            VpnProfile profile = (VpnProfile)(!(tag instanceof VpnProfile) ? null : tag);
            if(profile != null) {
               // Sets preferred on the profile object directly and then saves it.
               profile.preferred = isChecked;
               profile.save(VpnAppAdapter.getContext(VpnAppAdapter.this));
            }
         }
      };
   }

   public final class AppViewHolder extends ItemAdapter<VpnProfile>.ItemHolder {
      private TextView nameView;
      private TextView statusView;
      private TextView detailView;
      private CheckBox checkBox;
      private SwitchCompat toggle;

      @Override
      public final void bind() {
         VpnProfile profile = (VpnProfile)getItem();
         // In selection mode the switch is made invisible rather than gone, so it still takes its
         // space in the row.
         if(VpnAppAdapter.this.isSelectionMode()) {
            SwitchCompat toggle = this.toggle;
            if(toggle != null) {
               toggle.setVisibility(View.INVISIBLE);
            }
         } else {
            SwitchCompat toggle = this.toggle;
            if(toggle != null) {
               toggle.setVisibility(View.VISIBLE);
            }
         }

         if(this.toggle != null) {
            SwitchCompat toggle = this.toggle;
            if(toggle == null) {
               Intrinsics.throwNpe();
            }

            toggle.setTag(profile);
            toggle = this.toggle;
            if(toggle == null) {
               Intrinsics.throwNpe();
            }

            // Detached first, because the setChecked calls below would otherwise fire the caller's
            // listener.
            toggle.setOnCheckedChangeListener(null);
         }

         TextView nameView = this.nameView;
         if(nameView != null) {
            nameView.setText((CharSequence)profile.name);
         }

         // The status is the profile type, then the owner in parentheses when it is non-empty,
         // then the connection state text in parentheses while the connection is active. For type
         // T, owner O and an active state S this gives "T (O) (S)".
         String status = profile.getProfileType();
         if(((CharSequence)profile.owner).length() != 0) {
            status = status + " (" + profile.owner + ")";
         }

         TunnelConnector.ConnectionState state = (TunnelConnector.ConnectionState)profile.connectionState.getState();
         if(profile.connectionState.isActive()) {
            status = status + " (";
            TunnelConnector.ConnectionStateText stateText = TunnelConnector.stateText;
            status = status + TunnelConnector.ConnectionStateText.getText(VpnAppAdapter.getContext(VpnAppAdapter.this), state);
            status = status + ")";
            if(this.toggle != null) {
               // An active connection shows the switch on and enabled, except while disconnecting,
               // when it shows off and cannot be tapped. An inactive connection shows the switch
               // off and enabled.
               if(state != TunnelConnector.ConnectionState.DISCONNECTING) {
                  SwitchCompat toggle = this.toggle;
                  if(toggle == null) {
                     Intrinsics.throwNpe();
                  }

                  toggle.setEnabled(true);
                  toggle = this.toggle;
                  if(toggle == null) {
                     Intrinsics.throwNpe();
                  }

                  toggle.setChecked(true);
               } else {
                  SwitchCompat toggle = this.toggle;
                  if(toggle == null) {
                     Intrinsics.throwNpe();
                  }

                  toggle.setEnabled(false);
                  toggle = this.toggle;
                  if(toggle == null) {
                     Intrinsics.throwNpe();
                  }

                  toggle.setChecked(false);
               }
            }
         } else if(this.toggle != null) {
            SwitchCompat toggle = this.toggle;
            if(toggle == null) {
               Intrinsics.throwNpe();
            }

            toggle.setEnabled(true);
            toggle = this.toggle;
            if(toggle == null) {
               Intrinsics.throwNpe();
            }

            toggle.setChecked(false);
         }

         TextView statusView = this.statusView;
         if(statusView == null) {
            Intrinsics.throwNpe();
         }

         statusView.setText((CharSequence)status);
         TextView detailView = this.detailView;
         if(detailView == null) {
            Intrinsics.throwNpe();
         }

         detailView.setText((CharSequence)profile.getFirstConnectionName(true));
         if(this.checkBox != null) {
            CheckBox checkBox = this.checkBox;
            if(checkBox == null) {
               Intrinsics.throwNpe();
            }

            // The checkbox listener is cleared before setChecked so that restoring the stored
            // preferred value does not save the profile again.
            checkBox.setOnCheckedChangeListener(null);
            checkBox = this.checkBox;
            if(checkBox == null) {
               Intrinsics.throwNpe();
            }

            checkBox.setTag(profile);
            checkBox = this.checkBox;
            if(checkBox == null) {
               Intrinsics.throwNpe();
            }

            checkBox.setChecked(profile.preferred);
            checkBox = this.checkBox;
            if(checkBox == null) {
               Intrinsics.throwNpe();
            }

            checkBox.setOnCheckedChangeListener(VpnAppAdapter.getToggleHandler(VpnAppAdapter.this));
         }

         if(this.toggle != null) {
            SwitchCompat toggle = this.toggle;
            if(toggle == null) {
               Intrinsics.throwNpe();
            }

            // Reattached only after all states are set, which closes the gap opened at the top of
            // bind.
            toggle.setOnCheckedChangeListener(VpnAppAdapter.getToggleListener(VpnAppAdapter.this));
         }
      }

      /**
       * bind tolerates a missing name view, checkbox or switch, but throws if the status or detail
       * view is missing.
       */
      public AppViewHolder(View view) {
         super(view);
         this.nameView = (TextView)view.findViewById(R.id.row_title);
         this.statusView = (TextView)view.findViewById(R.id.row_type);
         this.detailView = (TextView)view.findViewById(R.id.row_detail);
         this.checkBox = (CheckBox)view.findViewById(R.id.preferred);
         this.toggle = (SwitchCompat)view.findViewById(R.id.switch_connect);
      }
   }
}
