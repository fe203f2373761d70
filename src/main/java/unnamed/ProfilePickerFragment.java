/*
 * Shows a dialog that lists the stored VPN profiles, leaving out any whose uuid is in
 * excludedUuids, and reports the tapped one through the result callback. Companion.newInstance
 * sets the title and callback. onCreateView builds an ItemAdapter from a copy of ProfileManager's
 * profile list. Tapping a row stores that profile in selectedItem, calls notifyCallback and then
 * dismisses the dialog. ItemAdapter binds each profile's name, type and first connection name to a
 * row and reuses row views through a ViewHolder tag.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ProfilePickerFragment extends BaseDialogFragment<ProfilePickerFragment> {
    public static final Companion Companion = new Companion((byte) 0);
    /**
     * Uuids to hide from the list; null shows every profile, and newInstance sets it to null.
     */
    List<String> excludedUuids;
    /**
     * Profile of the tapped row; it is set before notifyCallback runs, so the callback can read
     * it.
     */
    public VpnProfile selectedItem;
    private ListView listView;
    private HashMap viewCache;

    public static final ListView getListView(ProfilePickerFragment fragment) {
        return fragment.listView;
    }

    public static final void setSelectedItem(ProfilePickerFragment fragment, VpnProfile value) {
        fragment.selectedItem = value;
    }

    public static final void refresh(ProfilePickerFragment fragment) {
        fragment.notifyCallback();
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.profile_picker_dialog, viewGroup);
        this.listView = (ListView) inflate.findViewById(R.id.picker_list);
        ListView listView = this.listView;
        Context context = getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }
        List<String> excludedUuids = this.excludedUuids;
        // excludedUuids is read when the view is created, so it must be set before the dialog is
        // shown to take effect.
        listView.setAdapter(new ItemAdapter(context, excludedUuids));
        // The order matters: the selection is stored before the callback runs, and the dialog is
        // dismissed last.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                ProfilePickerFragment fragment = ProfilePickerFragment.this;
                Object item = ProfilePickerFragment.getListView(fragment).getAdapter().getItem(position);
                // An item that is not a VpnProfile would store null.
                ProfilePickerFragment.setSelectedItem(fragment, item instanceof VpnProfile ? (VpnProfile) item : null);
                ProfilePickerFragment.refresh(ProfilePickerFragment.this);
                ProfilePickerFragment.this.dismiss();
            }
        });
        setNegativeButton(R.string.cancel);
        return inflate;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        HashMap viewCache = this.viewCache;
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    static final class ItemAdapter extends BaseAdapter {
        private Context context;
        private List<VpnProfile> items;

        public ItemAdapter(Context context, List<String> excludedUuids) {
            this.context = context;
            // The list is copied, so removing excluded entries leaves ProfileManager's own
            // collection unchanged.
            Collection collection = (Collection) ProfileManager.Profiles.getProfiles();
            items = new ArrayList<VpnProfile>(collection);
            // For example, with three profiles and one excluded uuid that matches, the adapter
            // holds two; a null list keeps all three. Removing through the iterator avoids a
            // concurrent-modification failure.
            if (excludedUuids != null) {
                // Drop the profiles whose uuid is excluded
                Iterator<VpnProfile> it = items.iterator();
                while (it.hasNext()) {
                    // Matching is done against each profile's uuid.
                    if (excludedUuids.contains(it.next().uuid)) {
                        it.remove();
                    }
                }
            }
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public final long getItemId(int i) {
            // The position doubles as the id, so ids do not stay fixed if the list changes.
            return i;
        }

        @Override
        public final View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A new row is inflated and its three text views are cached in a ViewHolder tag; a
            // recycled row reuses that tag and skips the findViewById calls.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.profile_picker_row, viewGroup, false);
                viewHolder = new ViewHolder();
                if (view == null) {
                    Intrinsics.throwNpe();
                }
                viewHolder.titleView = (TextView) view.findViewById(R.id.row_title);
                viewHolder.subtitleView = (TextView) view.findViewById(R.id.row_type);
                viewHolder.detailView = (TextView) view.findViewById(R.id.row_detail);
                view.setTag(viewHolder);
            } else {
                Object tag = view.getTag();
                viewHolder = tag instanceof ViewHolder ? (ViewHolder) tag : null;
                // A recycled view without a ViewHolder tag throws here.
                if (viewHolder == null) {
                    Intrinsics.throwNpe();
                }
            }
            VpnProfile vpnProfile = items.get(i);
            viewHolder.titleView.setText(vpnProfile.name);
            viewHolder.subtitleView.setText(vpnProfile.getProfileType());
            viewHolder.detailView.setText(vpnProfile.getFirstConnectionName(false));
            return view;
        }

        /**
         * Holds a row's text views between getView calls.
         */
        public static final class ViewHolder {
            public TextView titleView;
            public TextView subtitleView;
            public TextView detailView;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }

        /**
         * Leaves excludedUuids null, so the list shows every profile unless the caller sets it
         * before the view is created.
         */
        public static ProfilePickerFragment newInstance(String title, ResultCallback<ProfilePickerFragment> resultCallback) {
            ProfilePickerFragment picker = new ProfilePickerFragment();
            picker.setTitle(title);
            picker.excludedUuids = null;
            picker.setCallback(resultCallback);
            return picker;
        }
    }
}
