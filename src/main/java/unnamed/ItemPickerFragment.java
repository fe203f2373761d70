/*
 * Shows a dialog listing connection profiles and records the one tapped. The caller fills items
 * before the view is created, and the list adapter reads them. A tap stores the chosen entry in
 * selected, calls notifyCallback and dismisses the dialog. A profile with a CA certificate shows
 * the certificate as its row title, with the display name moved to a subtitle.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ItemPickerFragment extends BaseDialogFragment<ItemPickerFragment> {
   public static final Companion companion = new Companion((byte)0);

   /**
    * Stays null until a row is tapped, and it is set before notifyCallback runs.
    */
   public ConnectionProfile selected;
   public List<? extends ConnectionProfile> items;
   private ListView listView;
   private HashMap viewCache;

   /**
    * These static accessors let the anonymous click listener reach the fragment's private list
    * view and its selection.
    */
   public static final ListView getListView(ItemPickerFragment fragment) {
      return fragment.listView;
   }

   public static final void setSelected(ItemPickerFragment fragment, ConnectionProfile selected) {
      fragment.selected = selected;
   }

   public static final void dismissFragment(ItemPickerFragment fragment) {
      fragment.notifyCallback();
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.item_picker_dialog, container);
      this.listView = (ListView)view.findViewById(R.id.picker_list);
      ListView listView = this.listView;
      Context context = getContext();
      if(context == null) {
         Intrinsics.throwNpe();
      }

      // items must be assigned before the dialog is shown, or this throws a NullPointerException.
      List<? extends ConnectionProfile> items = this.items;
      if(items == null) {
         Intrinsics.throwNpe();
      }

      listView.setAdapter((ListAdapter)new ProfileListAdapter(context, items));
      this.listView.setOnItemClickListener((AdapterView.OnItemClickListener)new AdapterView.OnItemClickListener() {
         @Override
         public final void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
            ItemPickerFragment fragment = ItemPickerFragment.this;
            // The item is read back from the adapter by position, and anything that is not a
            // ConnectionProfile is stored as null.
            Object item = ItemPickerFragment.getListView(fragment).getAdapter().getItem(position);
            ItemPickerFragment.setSelected(fragment, (ConnectionProfile)(!(item instanceof ConnectionProfile) ? null : item));
            // notifyCallback runs before dismiss, with selected already set.
            ItemPickerFragment.dismissFragment(ItemPickerFragment.this);
            ItemPickerFragment.this.dismiss();
         }
      });
      setNegativeButton(R.string.cancel);
      return view;
   }

   @Override
   public final void onDestroyView() {
      super.onDestroyView();
      HashMap viewCache = this.viewCache;
      if(viewCache != null) {
         viewCache.clear();
      }
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(byte marker) {
         this();
      }
   }

   /**
    * Wraps the caller's list as given. Item ids are simply positions, and the count follows the
    * list's current size.
    */
   static final class ProfileListAdapter extends BaseAdapter {
      private Context context;
      private List<? extends ConnectionProfile> items;

      @Override
      public final long getItemId(int position) {
         return (long)position;
      }

      public ProfileListAdapter(Context context, List<? extends ConnectionProfile> items) {
         this.context = context;
         this.items = items;
      }

      @Override
      public final View getView(int position, View convertView, ViewGroup parent) {
         ProfileListAdapter.ViewHolder holder;
         if(convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_picker_row, parent, false);
            holder = new ProfileListAdapter.ViewHolder();
            holder.title = (TextView)convertView.findViewById(R.id.row_title);
            holder.subtitle = (TextView)convertView.findViewById(R.id.row_subtitle);
            convertView.setTag(holder);
         } else {
            Object tag = convertView.getTag();
            holder = (ProfileListAdapter.ViewHolder)(!(tag instanceof ProfileListAdapter.ViewHolder) ? null : tag);
            if(holder == null) {
               Intrinsics.throwNpe();
            }
         }

         ConnectionProfile profile = this.items.get(position);
         // Subtitle visibility is set on both branches because a recycled row may still show the
         // state of a different profile. Example: a profile with certificate C and name N shows C
         // as the title and N below it, while one without a certificate shows N alone.
         if(profile.getCaCertificate() == null) {
            holder.title.setText((CharSequence)profile.getDisplayName());
            holder.subtitle.setVisibility(View.GONE);
         } else {
            holder.title.setText((CharSequence)profile.getCaCertificate());
            holder.subtitle.setText((CharSequence)profile.getDisplayName());
            holder.subtitle.setVisibility(View.VISIBLE);
         }

         if(convertView == null) {
            Intrinsics.throwNpe();
         }
         return convertView;
      }

      @Override
      public final int getCount() {
         return this.items.size();
      }

      @Override
      public final Object getItem(int position) {
         return (ConnectionProfile)this.items.get(position);
      }

      public static final class ViewHolder {
         public TextView title;
         public TextView subtitle;
      }
   }

}
