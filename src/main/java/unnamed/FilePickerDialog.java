/*
 * Lets the user choose where content of one MIME type goes: a fixed save-to-device-storage entry,
 * or any activity that handles ACTION_SEND for that type. ShareAdapter queries the package manager
 * once and places the storage entry at position 0, ahead of the results. A click stores the chosen
 * package and activity class, notifies the callback and dismisses. The caller then reads the
 * choice through the getters or isSavingToDeviceStorage.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.valrevan.common.saveto.SaveToDeviceStorageActivity;

import java.util.List;

public final class FilePickerDialog extends BaseDialogFragment<FilePickerDialog> {

    private ListView listView;

    private String mimeType;

    /**
     * Package and activity class of the chosen entry; null until an item is clicked, which the
     * getters turn into "".
     */
    private String selectedPackage;

    private String selectedActivity;

    public static FilePickerDialog newShare(String title, String mimeType, ResultCallback<FilePickerDialog> callback) {
        FilePickerDialog dialog = new FilePickerDialog();
        dialog.title = title;
        dialog.callback = callback;
        dialog.mimeType = mimeType;
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.send_to_dialog, container, false);
        listView = view.findViewById(R.id.list);

        listView.setAdapter(new ShareAdapter(requireActivity(), mimeType));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The first entry saves to device storage, the rest are share targets
                if (position == 0) {
                    // Position 0 maps to this app's own SaveToDeviceStorageActivity.
                    selectedPackage = requireActivity().getPackageName();
                    selectedActivity = SaveToDeviceStorageActivity.class.getName();
                } else {
                    // For positions from 1 up, getItem(position) returns resolveInfos.get(position
                    // - 1).
                    ResolveInfo info = (ResolveInfo) listView.getAdapter().getItem(position);
                    selectedPackage = info.activityInfo.applicationInfo.packageName;
                    selectedActivity = info.activityInfo.name;
                }
                // Both selections are set before the callback runs.
                notifyCallback();
                dismiss();
            }
        });

        setNegativeButton(R.string.cancel);

        return view;
    }

    public final String getSelectedPackage() {
        return (selectedPackage != null) ? selectedPackage : "";
    }

    public final String getSelectedActivity() {
        return (selectedActivity != null) ? selectedActivity : "";
    }

    /**
     * Below KitKat this is false even when the storage entry was picked.
     */
    public final boolean isSavingToDeviceStorage() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return false;
        // True only when both the package and the class match the storage entry; with nothing
        // chosen it is false.
        return requireActivity().getPackageName().equals(selectedPackage) &&
                SaveToDeviceStorageActivity.class.getName().equals(selectedActivity);
    }

    /**
     * Adapter with one extra leading row: with 3 resolved activities getCount is 4, row 0 is the
     * storage entry and row 2 shows resolveInfos.get(1).
     */
    static final class ShareAdapter extends BaseAdapter {

        Context context;

        List<ResolveInfo> resolveInfos;

        ShareAdapter(Context context, String mimeType) {
            this.context = context;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(TextUtils.isEmpty(mimeType) ? "*/*" : mimeType);
            // Queried once at construction, so the list stays as it was when the dialog opened.
            resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);
        }

        @Override
        public final int getCount() {
            return resolveInfos.size() + 1;
        }

        @Override
        public final Object getItem(int position) {
            // Valid only for positions 1 and up; the click handler never calls it for 0.
            return resolveInfos.get(position - 1);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new view stores a ViewHolder in its tag and a reused view takes
            // it back, so findViewById runs once per view.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.send_to_list_item, parent, false);
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.image);
                holder.label = convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (position == 0) {
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_sdcard));
                holder.label.setText(context.getString(R.string.save_to_device_storage));
            } else {
                ResolveInfo info = resolveInfos.get(position - 1);
                holder.icon.setImageDrawable(info.loadIcon(context.getPackageManager()));
                holder.label.setText(info.loadLabel(context.getPackageManager()));
            }
            return convertView;
        }

        static final class ViewHolder {

            public ImageView icon;

            public TextView label;
        }
    }

}
