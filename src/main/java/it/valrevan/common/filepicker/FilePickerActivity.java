/*
 * Lets the user browse the file system and return a chosen file path, a set of file URIs, a
 * directory or a new file name to the calling activity. Options are read from intent extras in
 * onCreate, which sets the starting directory and connects a FilePickerAdapter to the list.
 * Directory taps, Back and the option menu all change the shared currentDir field, reload the
 * adapter and refresh the path label together. Each successful exit builds a result intent, passes
 * the caller's P08 extra back unchanged and finishes.
 */
package it.valrevan.common.filepicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;

import unnamed.ChoiceDialog;
import unnamed.ConfirmDialog;
import unnamed.DividerDecoration;
import unnamed.FilePickerAdapter;
import unnamed.ItemAdapter;
import unnamed.R;
import unnamed.ResultCallback;
import unnamed.TaskBase;

/**
 * File picker activity.
 */
public class FilePickerActivity extends TaskBase {
    /**
     * Directory shown in the list; null means no directory, shown as an empty path label.
     */
    File currentDir;
    /**
     * Directories left when navigating, most recent last; created only when keepHistory is set, so
     * every use checks that flag first.
     */
    ArrayDeque<File> history;
    private String title;
    boolean keepHistory;
    boolean saveMode;
    boolean directoryPickMode;
    boolean multiSelect;
    private ArrayList<String> extensions;
    TextView currentPathView;
    EditText fileNameInput;
    private View saveModeGroup;
    private RecyclerView recyclerView;
    FilePickerAdapter adapter;

    /**
     * Single-result exit used for file taps, single selections and confirm; the path goes out both
     * as the P03 extra and as a file URI in the intent data.
     */
    private void finishWithPath(String path) {
        Intent data = new Intent();
        data.putExtra("P03", path);
        data.putExtra("P08", getIntent().getSerializableExtra("P08"));
        data.setData(Uri.fromFile(new File(path)));
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Without history, Back just closes the picker; with history it returns to the last
        // directory left and closes only once the stack is empty.
        if (!keepHistory) {
            super.onBackPressed();
            return;
        }
        if (!history.isEmpty()) {
            currentDir = history.pollLast();
            adapter.loadDirectory(currentDir);
            if (currentDir != null) {
                currentPathView.setText(currentDir.getAbsolutePath());
            } else {
                currentPathView.setText("");
            }
        } else super.onBackPressed();
    }

    /**
     * @param savedInstanceState state data
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 1);
        try {
            // The theme must be applied before setContentView so the layout is inflated with it; a
            // failure keeps the default theme.
            int th = getIntent().getIntExtra("P09", 0);
            if (th != 0) setTheme(th);
        } catch (Exception ignored) {
        }
        setContentView(R.layout.file_picker);
        currentPathView = findViewById(R.id.current_path);
        fileNameInput = findViewById(R.id.file_name);
        saveModeGroup = findViewById(R.id.save_mode_grp);
        recyclerView = findViewById(R.id.recycler_view);
        Intent intent = getIntent();
        keepHistory = intent.getBooleanExtra("P05", false);
        saveMode = intent.getBooleanExtra("P06", false);
        directoryPickMode = intent.getBooleanExtra("P07", false);
        multiSelect = intent.getBooleanExtra("P10", false);
        extensions = intent.getStringArrayListExtra("P04");
        title = intent.getStringExtra("P01");
        if (extensions == null) extensions = new ArrayList<>();
        String path;
        // After recreation the directory saved in onSaveInstanceState under S01 replaces the
        // starting path from P02.
        if (savedInstanceState == null) path = intent.getStringExtra("P02");
        else path = savedInstanceState.getString("S01");
        if (path != null) currentDir = new File(path);
        if (saveMode) {
            // In save mode a path that is not a directory is split into folder and file name: for
            // /sdcard/notes.txt with /sdcard existing, the input gets notes.txt and the list opens
            // /sdcard.
            if (currentDir != null && !currentDir.isDirectory()) {
                File parent = currentDir.getParentFile();
                if (parent != null && parent.isDirectory()) {
                    fileNameInput.setText(currentDir.getName());
                    currentDir = currentDir.getParentFile();
                }
            }
            saveModeGroup.setVisibility(View.VISIBLE);
        } else saveModeGroup.setVisibility(View.GONE);
        // Outside that case a non-directory path falls back to its parent, and anything still not
        // a readable directory is dropped to null.
        if (currentDir != null && !currentDir.isDirectory())
            currentDir = currentDir.getParentFile();
        if (currentDir != null)
            if (!currentDir.isDirectory() || !currentDir.canRead())
                currentDir = null;
        if (title != null) {
            setTitle(title);
        }
        if (currentDir != null) {
            currentPathView.setText(currentDir.getAbsolutePath());
        } else currentPathView.setText("");
        // adapter
        adapter = new FilePickerAdapter(this, currentDir,
                extensions.toArray(new String[0]));
        RecyclerView.LayoutManager layoutManager;
        // Large layouts use a one-column grid without dividers; other layouts use a linear list
        // with a divider decoration.
        if (getResources().getBoolean(R.bool.large_layout)) {
            layoutManager = new GridLayoutManager(this, 1);
        } else {
            layoutManager = new LinearLayoutManager(this);
            recyclerView.addItemDecoration(new DividerDecoration(recyclerView.getContext()));
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Unless multi-select was requested, the adapter is limited to one selected item.
        if (!multiSelect) adapter.singleSelect = true;
        adapter.setActionModeCallback(recyclerView, new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                actionMode.getMenuInflater().inflate(R.menu.file_picker_multiple_action,
                        menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false tells the framework the action menu needs no update.
                return false;
            }

            @SuppressWarnings("unchecked")
            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.open) {
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    // The selection is copied before the action mode is finished, so the loop and
                    // the result below read a snapshot rather than the adapter's live selection.
                    SparseArray<File> selectedItems = adapter.selectedItems.clone();
                    for (int i = 0; i < selectedItems.size(); i++) {
                        uris.add(Uri.fromFile(selectedItems.get(selectedItems.keyAt(i))));
                    }
                    actionMode.finish();
                    // Multi-select returns every URI under P11 plus the first path under P03; in
                    // single mode the picker closes only when exactly one item is selected.
                    if (multiSelect) {
                        Intent data = new Intent();
                        data.putExtra("P03", uris.get(0).getPath());
                        data.putParcelableArrayListExtra("P11", uris);
                        data.putExtra("P08", getIntent().getSerializableExtra("P08"));
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    } else {
                        if (selectedItems.size() == 1) {
                            File file = selectedItems.get(selectedItems.keyAt(0));
                            finishWithPath(file.getAbsolutePath());
                        }
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
            }
        });
        adapter.itemClickListener = new ItemAdapter.ItemClickListener() {
            @SuppressWarnings( {"unchecked", "rawtypes"})
            @Override
            public void onItemClick(Object data, int position) {
                File file = (File) data;
                // The .. entry and real directories both navigate; any other entry is treated as a
                // file.
                if (file.getName().equals("..") || file.isDirectory()) {
                    if (file.getName().equals("..")) {
                        if (keepHistory) {
                            if (currentDir != null) history.add(currentDir);
                        }
                        // Going up moves to the parent of the current directory, pushing the old
                        // one first so Back can return to it.
                        if (currentDir != null) currentDir = new File(currentDir.getParent());
                    } else {
                        // Entering a directory needs both execute and read permission; otherwise a
                        // toast is shown and nothing changes.
                        if (!file.canExecute() || !file.canRead()) {
                            Toast.makeText(FilePickerActivity.this,
                                    R.string.error_access_denied, Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }
                        if (keepHistory) {
                            if (currentDir != null) history.add(currentDir);
                        }
                        currentDir = file;
                    }
                    adapter.loadDirectory(currentDir);
                    if (currentDir != null) {
                        currentPathView.setText(currentDir.getAbsolutePath());
                    } else currentPathView.setText("");
                } else {
                    // A file tap in save mode only fills the name field, in directory mode does
                    // nothing, and otherwise returns that file at once.
                    if (saveMode) fileNameInput.setText(file.getName());
                    else if (!directoryPickMode) finishWithPath(file.getAbsolutePath());
                }
                // Rebuilds the options menu so confirm and new-folder visibility follow the new
                // directory's writability.
                invalidateOptionsMenu();
            }
        };
        if (keepHistory) {
            ActionBar controller = getSupportActionBar();
            if (controller != null) controller.setDisplayHomeAsUpEnabled(true);
            // Created after the listeners, which only use history once the user taps or presses
            // Back.
            history = new ArrayDeque<>();
        }
        // Keeps the keyboard hidden on entry even though the layout contains the name field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * @param menu menu
     * @return always true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_picker, menu);
        // vis is true when the two items should be hidden: always in plain open mode, and in save
        // or directory mode when there is no writable current directory. Example: save mode in a
        // writable folder gives vis false, so both items show.
        boolean vis = !saveMode && !directoryPickMode;
        if (!vis) vis = currentDir == null || !currentDir.canWrite();
        menu.findItem(R.id.confirm).setVisible(!vis);
        menu.findItem(R.id.new_folder).setVisible(!vis);
        return true;
    }

    /**
     * @param item the menu item clicked
     * @return true if managed
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        // The Up arrow, enabled only when keepHistory is set, closes the picker instead of walking
        // back through history.
        if (id == android.R.id.home) {
            if (keepHistory) finish();
            return true;
        }
        // The app's own home item clears the current directory and reloads the adapter with null.
        if (id == R.id.home) {
            currentDir = null;
            adapter.loadDirectory(currentDir);
            currentPathView.setText("");
            invalidateOptionsMenu();
            return true;
        }
        if (id == R.id.confirm) {
            String path;
            if (saveMode) {
                // Confirm is shown only with a writable current directory, so in save mode
                // currentDir is non-null here.
                String fileName = fileNameInput.getText().toString().trim();
                if (fileName.isEmpty()) {
                    fileNameInput.setError(getString(R.string.error_mandatory_field));
                    return true;
                }
                if (!currentDir.canWrite()) {
                    ConfirmDialog.newMessage(getString(R.string.error),
                            getString(R.string.error_readonly_directory))
                            .show(getSupportFragmentManager(), "MDF");
                    return true;
                }
                // The first listed extension is appended as is when missing: with .txt, report
                // becomes report.txt and the field is updated to match.
                if (!extensions.isEmpty()) {
                    String ext = extensions.get(0);
                    if (!fileName.endsWith(ext)) {
                        fileName = fileName + ext;
                        fileNameInput.setText(fileName);
                    }
                }
                String fn = fileName;
                File file = new File(currentDir.getAbsolutePath() + "/" + fn);
                // An existing writable file needs a confirmed overwrite before returning; a
                // read-only one only shows an error, and either way the picker stays open.
                if (file.exists()) {
                    ConfirmDialog cd;
                    if (file.canWrite()) {
                        cd = ConfirmDialog.newCancelableMessage(
                                getString(R.string.confirm),
                                getString(R.string.confirm_file_overwrite, fn),
                                new ResultCallback() {
                                    @Override
                                    public void onResult(Object result) {
                                        if (((ConfirmDialog) result).isPositiveClicked()) {
                                            finishWithPath(file.getAbsolutePath());
                                        }
                                    }
                                });
                    } else cd = ConfirmDialog.newMessage(getString(R.string.error),
                            getString(R.string.error_readonly_file));
                    cd.show(getSupportFragmentManager(), "MDF");
                    return true;
                }
                path = file.getAbsolutePath();
            } else path = currentDir.getAbsolutePath();
            finishWithPath(path);
            return true;
        }
        if (id == R.id.new_folder) {
            ChoiceDialog.newInput(getString(R.string.new_folder),
                    getString(R.string.folder_name), new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    ChoiceDialog choiceDialog = (ChoiceDialog) result;
                    if (choiceDialog.isPositiveClicked()) {
                        // The new folder is created inside the current directory and opened
                        // directly, without pushing the old directory onto history.
                        File file = new File(currentDir, choiceDialog.getText());
                        if (file.mkdir()) {
                            currentDir = file;
                            currentPathView.setText(currentDir.getAbsolutePath());
                            adapter.loadDirectory(currentDir);
                        } else ConfirmDialog.newMessage(getString(R.string.error),
                                getString(R.string.error_cant_create_folder)).show(
                                getSupportFragmentManager(), "MDF");
                    }
                }
            }).show(getSupportFragmentManager(), "IDF");
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request code 1 matches the request made in onCreate; a denied or empty result closes the
        // picker.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                return;
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the current directory survives recreation; history and selection are rebuilt from
        // scratch.
        if (currentDir != null) outState.putString("S01", currentDir.getAbsolutePath());
    }
}
