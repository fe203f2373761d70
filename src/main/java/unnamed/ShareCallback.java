/*
 * Acts on the result of the share picker for a usage export of a fixed time range. If the picker
 * was not cancelled, it names the CSV after the selected profile. When the device-storage target
 * and the system file browser apply, it stores the range on the fragment and starts a
 * CREATE_DOCUMENT request, which onActivityResult completes. Otherwise it writes the CSV into the
 * app cache through a content URI and sends that URI to the activity chosen in the picker.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import it.valrevan.common.saveto.SaveToDeviceStorageActivity;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

final class ShareCallback<T> implements ResultCallback {
    final UsageFragment fragment;
    /**
     * Bounds of the exported range in epoch milliseconds, as given to shareUsage.
     */
    final long start;
    final long end;

    ShareCallback(UsageFragment fragment, long start, long end) {
        this.fragment = fragment;
        this.start = start;
        this.end = end;
    }

    @Override
    public final void onResult(Object result) {
        FilePickerDialog dialog = (FilePickerDialog) result;
        // A cancelled picker ends the callback with nothing written.
        if (!dialog.isCancelled()) {
            VpnProfile profile = UsageFragment.getSelectedProfile(this.fragment);
            if (profile == null) {
                Intrinsics.throwNpe();
            }

            // For example, a profile named Home gives Home_usage_statistics.csv.
            String fileName = profile.name + "_usage_statistics.csv";
            Intent intent;
            if (dialog.isSavingToDeviceStorage()) {
                Context context = this.fragment.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }

                // The range is parked on the fragment because request code 1 in onActivityResult
                // reads it back. If building or starting the intent throws, control falls through
                // to the cache-and-send path below.
                if (AppUtils.isUseAndroidFileBrowser(context)) {
                    try {
                        UsageFragment.setExportStartTime(this.fragment, this.start);
                        UsageFragment.setExportEndTime(this.fragment, this.end);
                        intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                        intent.putExtra("android.intent.extra.TITLE", fileName);
                        intent.addCategory("android.intent.category.OPENABLE");
                        intent.setType("application/octet-stream");
                        this.fragment.startActivityForResult(intent, 1);
                        return;
                    } catch (Exception e) {
                    }
                }
            }

            try {
                Context context = this.fragment.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }

                // The file's path segments, csv and then the file name, are the same ones appended
                // to the content URI under the package's fileprovider authority.
                File csvDir = new File(context.getCacheDir(), "csv");
                csvDir.mkdirs();
                AppUtils.deleteFiles(csvDir);
                Uri.Builder builder = new Uri.Builder().scheme("content");
                Context authorityContext = this.fragment.getContext();
                if (authorityContext == null) {
                    Intrinsics.throwNpe();
                }

                Uri uri = builder.authority(authorityContext.getPackageName() + ".fileprovider").appendPath("csv").appendPath(fileName).build();
                // The CSV is fully written through the URI before the send intent is built, so the
                // receiver is handed a finished file.
                UsageFragment.exportCsv(this.fragment, uri, this.start, this.end);
                intent = new Intent("android.intent.action.SEND");
                intent.setClassName(dialog.getSelectedPackage(), dialog.getSelectedActivity());
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.STREAM", (Parcelable) uri);
                // setFlags replaces all earlier flags and grants the receiving activity read
                // access to the URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Only the save-to-device activity gets the extra P02, holding the theme resource
                // from AppUtils.
                if (Intrinsics.areEqual(SaveToDeviceStorageActivity.class.getName(), dialog.getSelectedActivity())) {
                    Context themeContext = this.fragment.getContext();
                    if (themeContext == null) {
                        Intrinsics.throwNpe();
                    }

                    intent.putExtra("P02", AppUtils.getThemeResource(themeContext));
                }

                this.fragment.startActivity(intent);
                return;
            } catch (Exception e) {
                // Any failure while writing or launching is shown as an error dialog with the
                // exception text.
                DialogUtils.showMessage(this.fragment, this.fragment.getString(R.string.error), e.toString());
                return;
            }
        }
    }
}
