/*
 * Collects storage root directories from the EXTERNAL_STORAGE, EMULATED_STORAGE_TARGET and
 * SECONDARY_STORAGE environment variables, and keeps each one that is a directory or readable. On
 * Android M and later, given a context, it also adds the volume roots of the app's external files
 * directories and removes repeated sdcard or 0 entries. The result is never empty, because it
 * falls back to the external storage directory and then to the filesystem root. Paths pass through
 * a HashSet, so their order in the result is not defined.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

public final class StorageDirectories {

    private static final Pattern SLASH_PATTERN = Pattern.compile("/");

    public static File[] getStorageDirectories(Context context) {
        // The set lists a path only once, even when two variables name it.
        Set<String> rv = new HashSet<>();

        String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        String rawSecondaryStorages = System.getenv("SECONDARY_STORAGE");
        String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            if (TextUtils.isEmpty(rawExternalStorage)) {
                rv.add("/storage/sdcard0");
            } else {
                rv.add(rawExternalStorage);
            }
        } else {
            String rawUserId = "";
            String path = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
                // On a multi-user layout the external storage path ends in a numeric user id, such
                // as .../0; that id is appended to the emulated target to give target/0, while a
                // non-numeric last segment leaves the bare target.
                String[] folders = SLASH_PATTERN.split(path);
                String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                }
                rawUserId = isDigit ? lastFolder : "";
            }
            if (TextUtils.isEmpty(rawUserId)) {
                rv.add(rawEmulatedStorageTarget);
            } else {
                rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
                path = rawEmulatedStorageTarget + File.separator + rawUserId;
            }
        }

        if (!TextUtils.isEmpty(rawSecondaryStorages)) {
            // SECONDARY_STORAGE joins several paths with the path separator, which is ':' on
            // Android.
            String[] rawSecondaryStoragesArray = rawSecondaryStorages.split(File.pathSeparator);
            Collections.addAll(rv, rawSecondaryStoragesArray);
        }

        ArrayList<File> filesList = new ArrayList<>();
        for (String string : rv) {
            File file = new File(string);
            // Paths that do not exist fail both checks and are dropped.
            if (file.isDirectory() || file.canRead()) {
                filesList.add(file);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
            try {
                for (File file : context.getExternalFilesDirs(null)) {
                    // entries are null for storage that is currently unavailable
                    if (file != null) {
                        // Cutting at the first "/Android" turns an app path such as
                        // /storage/emulated/0/Android/data/... into its volume root,
                        // /storage/emulated/0.
                        String response = file.getAbsolutePath().split("/Android")[0];

                        File mExternal = new File(response);
                        if (mExternal.isDirectory() && mExternal.canRead() && mExternal.canExecute()) {
                            filesList.add(mExternal);
                        }
                    }
                }

                // keep only the first "sdcard" or "0" entry
                boolean mCard = false;
                Iterator<File> it = filesList.iterator();
                while (it.hasNext()) {
                    File f = it.next();
                    // The same primary volume can come from both the environment and
                    // getExternalFilesDirs, so later entries with these names are removed through
                    // the iterator, which avoids a ConcurrentModificationException.
                    if (f.getName().equals("sdcard") || f.getName().equals("0")) {
                        if (mCard) {
                            it.remove();
                        } else {
                            mCard = true;
                        }
                    }
                }
            } catch (Exception ignore) {

            }
        }

        // This fallback also covers the case where the try block failed before adding anything.
        if (filesList.isEmpty()) {
            File externalStorage = Environment.getExternalStorageDirectory();

            if (externalStorage != null && externalStorage.isDirectory() && externalStorage.canRead()) {
                filesList.add(externalStorage);
            } else {
                filesList.add(new File("/"));
            }
        }

        return filesList.toArray(new File[filesList.size()]);
    }
}
