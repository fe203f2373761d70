/*
 * Lets the user pick a folder on device storage and copies one or more shared content streams into
 * it. onCreate reads the streams from a single ACTION_SEND extra or a stream list and resolves the
 * starting folder from the P01 extra or the saved S01 value. It then wires a file-picker list
 * whose clicks move currentDir. currentDir is shared by the list, the path label, the options menu
 * and the save button, and the save and new-folder controls are enabled only while it is writable.
 * Saving copies each stream into currentDir, reports the folder in P01 or an error in P03, and
 * finishes.
 */
package it.valrevan.common.saveto;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import unnamed.ChoiceDialog;
import unnamed.DividerDecoration;
import unnamed.FilePickerAdapter;
import unnamed.ItemAdapter;
import unnamed.R;
import unnamed.ResultCallback;
import unnamed.TaskBase;

public class SaveToDeviceStorageActivity extends TaskBase {
    FilePickerAdapter adapter;
    File currentDir;
    TextView fileNameView;
    TextView pathView;
    View saveAsGroup;
    private Button cancelButton;
    private Button saveButton;
    /**
     * Null when the launching intent carried no stream; saving then only finishes.
     */
    private ArrayList<Uri> streamUris;
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Results arrive in onRequestPermissionsResult under request code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
        try {
            // P02 optionally carries a theme resource id, and zero keeps the default; it is
            // applied before setContentView so the layout picks it up.
            int theme = this.getIntent().getIntExtra("P02", 0);
            if (theme != 0)
                setTheme(theme);
        } catch (Exception e) {
            // No problems; we'll use defaults
        }
        setContentView(R.layout.send_to_sdcard);
        pathView = findViewById(R.id.current_path);
        saveAsGroup = findViewById(R.id.save_as_grp);
        fileNameView = findViewById(R.id.save_as);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        saveButton = findViewById(R.id.save);
        cancelButton = findViewById(R.id.cancel);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (streamUris != null) {
                    File out;
                    InputStream in = null;
                    FileOutputStream os = null;
                    boolean failed = false;
                    int len;
                    byte[] buf = new byte[1024];
                    ContentResolver resolver = getContentResolver();
                    // Each stream is written in turn. A failure on one records P03 and moves on to
                    // the next. A later success does not replace a recorded failure, and both
                    // outcomes use RESULT_OK.
                    for (Uri streamUri : streamUris)
                        try {
                            String fileName;
                            // With a single stream the name comes from the editable field; an
                            // empty name shows an error and returns without finishing, so the user
                            // can correct it. With several streams each keeps its URI's last path
                            // segment.
                            if (streamUris.size() == 1) {
                                fileName = fileNameView.getText().toString();
                                if (fileName.isEmpty()) {
                                    fileNameView.setError(getString(R.string.error_mandatory_field));
                                    return;
                                }
                            } else {
                                fileName = streamUri.getLastPathSegment();
                            }
                            out = new File(currentDir, fileName);
                            // Rejects names that resolve outside the chosen folder, such as ones
                            // containing .. segments; see isInsideDir.
                            if (!isInsideDir(currentDir, out))
                                throw new IOException(getString(R.string.error_access_denied));
                            in = resolver.openInputStream(streamUri);
                            os = new FileOutputStream(out);
                            // Copies in 1024-byte chunks until read returns -1 at end of stream.
                            while ((len = in.read(buf)) != -1)
                                os.write(buf, 0, len);
                            in.close();
                            os.close();
                            Intent i = new Intent();
                            i.putExtra("P01", currentDir.getAbsolutePath());
                            if (!failed)
                                setResult(Activity.RESULT_OK, i);
                        } catch (Exception e) {
                            failed = true;
                            Intent i = new Intent();
                            i.putExtra("P03", e.getMessage());
                            setResult(Activity.RESULT_OK, i);
                            // A failed copy closes what it opened; a second close does nothing.
                            try { if (in != null) in.close(); } catch (IOException ignored) { }
                            try { if (os != null) os.close(); } catch (IOException ignored) { }
                        }
                }
                // Reached after all streams whatever their outcome, and also when there were none;
                // with no streams no result is set.
                finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        setTitle(R.string.save_to_device_storage);
        Intent intent = getIntent();
        // ACTION_SEND carries one URI; any other action is read as a list under the same extra
        // key.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (streamUri != null) {
                streamUris = new ArrayList<>();
                streamUris.add(streamUri);
            }
        } else {
            streamUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }
        // The file-name field is shown only for a single stream, prefilled with its URI's last
        // path segment.
        if ((streamUris != null) && (streamUris.size() == 1)) {
            saveAsGroup.setVisibility(View.VISIBLE);
            fileNameView.setText(streamUris.get(0).getLastPathSegment());
        } else {
            saveAsGroup.setVisibility(View.GONE);
            fileNameView.setText("");
        }
        String dirName = null;
        // A fresh start takes the folder from the P01 extra; a restored one takes the path saved
        // under S01 and ignores the extra.
        if (savedInstanceState == null) {
            currentDir = null;
            dirName = intent.getStringExtra("P01");
        } else {
            String value = savedInstanceState.getString("S01");
            if (value != null)
                dirName = value;
        }
        if (dirName != null)
            currentDir = new File(dirName);
        // A path naming a file falls back to its parent folder, and anything that is still not a
        // readable folder becomes null. For example, P01 of /sdcard/a.txt becomes /sdcard, while a
        // missing /nope/x.txt yields /nope, which fails isDirectory and becomes null.
        if ((currentDir != null) && (!currentDir.isDirectory()))
            currentDir = currentDir.getParentFile();
        if ((currentDir != null) && (!(currentDir.isDirectory() && currentDir.canRead())))
            currentDir = null;
        if (currentDir != null) {
            // Saving needs a writable folder; a null folder, the same state the home item
            // produces, disables it.
            saveButton.setEnabled(currentDir.canWrite());
            pathView.setText(currentDir.getPath());
        } else {
            saveButton.setEnabled(false);
            pathView.setText("");
        }
        adapter = new FilePickerAdapter(this, currentDir, null);
        // Large layouts use a one-column grid; other layouts use a linear list with dividers.
        boolean useGridLayout = getResources().getBoolean(R.bool.large_layout);
        RecyclerView.LayoutManager layoutManager;
        if (useGridLayout) {
            layoutManager = new GridLayoutManager(this, 1);
        } else {
            layoutManager = new LinearLayoutManager(this);
            recyclerView.addItemDecoration(new DividerDecoration(recyclerView.getContext()));
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.itemClickListener = new ItemAdapter.ItemClickListener() {
            public void onItemClick(Object item, int position) {
                File dir = (File) item;
                // The .. entry moves up to the parent. A folder is entered only if it can be both
                // listed and traversed; otherwise a toast appears and nothing changes. Clicking a
                // file copies its name into the field, but only when that field is shown.
                if (dir.getName().equals("..") || (dir.isDirectory())) {
                    if (dir.getName().equals("..")) {
                        currentDir = new File(currentDir.getParent());
                    } else {
                        if (!(dir.canExecute() && dir.canRead())) {
                            Toast.makeText(SaveToDeviceStorageActivity.this, R.string.error_access_denied, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        currentDir = dir;
                    }
                    adapter.loadDirectory(currentDir);
                    if (currentDir != null)
                        pathView.setText(currentDir.getPath());
                    else
                        pathView.setText("");
                } else if (saveAsGroup.getVisibility() == View.VISIBLE)
                    fileNameView.setText(dir.getName());
                // Rebuilds the menu so that onCreateOptionsMenu recomputes the save and new-folder
                // state for the new currentDir.
                invalidateOptionsMenu();
            }
        };
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The
     * separator is appended to avoid prefix matches on sibling names: with base /sdcard/Download,
     * /sdcard/Download2/f starts with /sdcard/Download but not with /sdcard/Download/, so it is
     * rejected.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base += File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.save_to, menu);
        boolean enabled = false;
        if (currentDir != null)
            enabled = currentDir.canWrite();
        // Keeps the save button in step with the menu whenever the menu is rebuilt.
        saveButton.setEnabled(enabled);
        menu.findItem(R.id.new_folder).setVisible(enabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.home) {
            // Home clears the folder; the picker then loads with a null directory and save stays
            // disabled.
            currentDir = null;
            pathView.setText("");
            adapter.loadDirectory(currentDir);
            invalidateOptionsMenu();
        } else if (id == R.id.new_folder) {
            ChoiceDialog.newInput(getString(R.string.new_folder), getString(R.string.folder_name),
                    new ResultCallback() {
                        @Override
                        public void onResult(final Object dialog) {
                            ChoiceDialog dlg = (ChoiceDialog) dialog;
                            // A cancelled dialog or an empty name does nothing. If mkdir fails,
                            // for example because the name already exists, the view stays on the
                            // current folder.
                            if (dlg.isPositiveClicked() && (!dlg.getText().isEmpty())) {
                                File f = new File(currentDir, dlg.getText());
                                if (f.mkdir()) {
                                    currentDir = f;
                                    pathView.setText(currentDir.getPath());
                                    adapter.loadDirectory(currentDir);
                                }
                            }
                        }
                    })
                    .show(getSupportFragmentManager(), "IDF");
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE in the request
                // order; a denial or an empty result array closes the activity.
                if (!((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)))
                    finish();
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as an absolute path under S01, which onCreate reads back on recreation.
        if (currentDir != null)
            outState.putString("S01", currentDir.getAbsolutePath());
    }
}
