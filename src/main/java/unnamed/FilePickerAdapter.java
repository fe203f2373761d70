package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Rows of the file pickers: ".." (when the folder has a parent), the sub-folders, then the files
 * whose names end with one of the extensions (all files when there are none). A null folder lists
 * the storage roots.
 */
public class FilePickerAdapter extends ItemAdapter<File> {

    private final Context context;
    private final String[] extensions;
    private boolean roots;

    public FilePickerAdapter(Context context, File dir, String[] extensions) {
        this.context = context;
        // A null extension list becomes an empty array, which matches() reads as "show every
        // file".
        this.extensions = (extensions != null) ? extensions : new String[0];
        loadDirectory(dir);
    }

    public void loadDirectory(File dir) {
        List<File> rows = new ArrayList<>();
        // One flag covers the whole list. bind reads it for every row, so loading another folder
        // changes how all rows are labelled.
        roots = dir == null;
        if (roots) {
            rows.addAll(Arrays.asList(StorageDirectories.getStorageDirectories(context)));
        } else {
            // The ".." row is a child File named "..", which bind recognises by its name. A folder
            // with no parent path gets no such row.
            if (dir.getParent() != null)
                rows.add(new File(dir, ".."));
            File[] files = dir.listFiles();
            List<File> folders = new ArrayList<>();
            List<File> matching = new ArrayList<>();
            // listFiles() returns null for an unreadable folder or a non-folder, and the list then
            // holds only the ".." row.
            for (File file : (files != null) ? files : new File[0]) {
                if (file.isDirectory())
                    folders.add(file);
                else if (matches(file.getName()))
                    matching.add(file);
            }
            Comparator<File> byName = new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Case is ignored, so "b.txt" sorts after "A.txt". Folders and files are
                    // sorted separately, and folders always come first.
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            };
            Collections.sort(folders, byName);
            Collections.sort(matching, byName);
            rows.addAll(folders);
            rows.addAll(matching);
        }
        setItems(rows);
    }

    private boolean matches(String name) {
        if (extensions.length == 0)
            return true;
        for (String extension : extensions)
            if (name.toLowerCase().endsWith(extension.toLowerCase()))
                return true;
        return false;
    }

    @Override
    protected ItemHolder createHolder(ViewGroup parent) {
        return new FileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.file_picker_item, parent, false));
    }

    final class FileHolder extends ItemHolder {
        private final ImageView icon;
        private final TextView name;

        FileHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.image);
            name = view.findViewById(R.id.text);
        }

        @Override
        public void bind() {
            File file = getItem();
            boolean folder = file.getName().equals("..") || file.isDirectory();
            icon.setImageResource(folder ? R.drawable.ic_folder : R.drawable.ic_file);
            // Storage roots show their whole path.
            name.setText(roots ? file.getPath() : file.getName());
        }
    }
}
