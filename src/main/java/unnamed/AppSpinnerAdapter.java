/*
 * Fills a spinner with an empty first choice followed by every profile the profile manager holds.
 * One shared method builds both the closed spinner row and the drop-down rows. The closed row is
 * the platform text item showing only the profile name, while drop-down rows also show the profile
 * type and first connection name. Row widgets are looked up once per inflated view and kept in a
 * holder stored as the view tag, so recycled views skip the lookups.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Collection;

import kotlin.jvm.internal.Intrinsics;

public final class AppSpinnerAdapter extends ArrayAdapter<VpnProfile> {
   /**
    * Builds or refills a row, and dropDown picks the layout and how many fields get filled. Views
    * inflated here are tagged with their holder before they are returned, and a recycled view
    * without such a tag throws a NullPointerException.
    */
   private final View createView(int position, View convertView, ViewGroup parent, boolean dropDown) {
      AppSpinnerAdapter.ViewHolder holder;
      View view;
      if(convertView == null) {
         holder = new AppSpinnerAdapter.ViewHolder();
         LayoutInflater inflater = LayoutInflater.from(this.getContext());
         if(dropDown) {
            view = inflater.inflate(R.layout.profile_picker_row, parent, false);
            if(view == null) {
               Intrinsics.throwNpe();
            }

            holder.nameView = (TextView)view.findViewById(R.id.row_title);
            holder.subtitleView = (TextView)view.findViewById(R.id.row_type);
            holder.detailView = (TextView)view.findViewById(R.id.row_detail);
         } else {
            view = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            // The platform spinner item is itself a TextView, so it serves as the name field and
            // the other two fields stay null; they are only touched when dropDown is true.
            holder.nameView = (TextView)(view instanceof TextView ? view : null);
         }

         if(view == null) {
            Intrinsics.throwNpe();
         }

         view.setTag(holder);
      } else {
         Object tag = convertView.getTag();
         holder = (AppSpinnerAdapter.ViewHolder)(!(tag instanceof AppSpinnerAdapter.ViewHolder) ? null : tag);
         if(holder == null) {
            Intrinsics.throwNpe();
         }

         view = convertView;
      }

      // Position 0 holds the null entry added in the constructor, and that entry takes one of the
      // two else branches below.
      VpnProfile profile = this.getItem(position);
      if(profile != null) {
         TextView nameView = holder.nameView;
         if(nameView == null) {
            Intrinsics.throwNpe();
         }

         nameView.setText((CharSequence)profile.name);
         if(dropDown) {
            TextView subtitleView = holder.subtitleView;
            if(subtitleView == null) {
               Intrinsics.throwNpe();
            }

            subtitleView.setText((CharSequence)profile.getProfileType());
            subtitleView = holder.subtitleView;
            if(subtitleView == null) {
               Intrinsics.throwNpe();
            }

            // Visibility is set back to visible because a recycled row may have been hidden
            // earlier by the null entry's branch.
            subtitleView.setVisibility(View.VISIBLE);
            TextView detailView = holder.detailView;
            if(detailView == null) {
               Intrinsics.throwNpe();
            }

            detailView.setText((CharSequence)profile.getFirstConnectionName(false));
            detailView = holder.detailView;
            if(detailView == null) {
               Intrinsics.throwNpe();
            }

            detailView.setVisibility(View.VISIBLE);
         }
      } else if(!dropDown) {
         TextView nameView = holder.nameView;
         if(nameView == null) {
            Intrinsics.throwNpe();
         }

         nameView.setText(R.string.select_profile);
      } else {
         TextView nameView = holder.nameView;
         if(nameView == null) {
            Intrinsics.throwNpe();
         }

         nameView.setText(R.string.none);
         TextView subtitleView = holder.subtitleView;
         if(subtitleView == null) {
            Intrinsics.throwNpe();
         }

         subtitleView.setVisibility(View.GONE);
         TextView detailView = holder.detailView;
         if(detailView == null) {
            Intrinsics.throwNpe();
         }

         detailView.setVisibility(View.GONE);
      }

      return view;
   }

   @Override
   public final View getDropDownView(int position, View convertView, ViewGroup parent) {
      return this.createView(position, convertView, parent, true);
   }

   @Override
   public final int getCount() {
      return super.getCount();
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      return this.createView(position, convertView, parent, false);
   }

   public final class ViewHolder {
      TextView nameView;
      TextView subtitleView;
      TextView detailView;

      public ViewHolder() {
      }
   }

   /**
    * Resource id 0 is passed because createView inflates the rows rather than the base adapter.
    * The null is added first so the empty choice sits at position 0 and profile i appears at
    * position i + 1.
    */
   public AppSpinnerAdapter(Context context) {
      super(context, 0);
      this.add(null);
      ProfileManager.Profiles profiles = ProfileManager.Profiles;
      this.addAll((Collection)ProfileManager.Profiles.getProfiles());
   }
}
