/*
 * Imports OpenVPN configuration files picked by the user, then lets the user supply the external
 * files those configs refer to. onCreate opens a config picker. onActivityResult sends a single
 * picked config to importFromUri and several to importUris, and both parse them on a background
 * ProgressTask. Each referenced file becomes a row in EntryAdapter, shared by every profile that
 * needs the same entry. Tapping a row opens a picker, and the chosen file is imported by
 * importEntries. The task field holds the one current ProgressTask: starting another cancels it,
 * most post-execute callbacks act only while their task is still current, and onStop cancels it.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.valrevan.main.ImportOvpnActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class ProfileImportFragment extends BaseFragment {

    public static final Companion COMPANION = new Companion((byte)0);
    private HashMap cache;
    private final EntryAdapter adapter = new EntryAdapter();
    /**
     * Profile parsed by importFromUri. It is returned to the activity by the import button, or
     * right away when it needs no extra files.
     */
    OpenVpnConfig profile;
    /**
     * Error raised by a background task while the fragment was not added; onResume shows it once
     * and then clears it.
     */
    private Exception error;
    /**
     * Current background task. Every starter cancels the previous one first. The callbacks of
     * importFromUri, importUris and saveProfiles compare against this field so that they ignore
     * replaced or stopped tasks.
     */
    private ProgressTask task;
    /**
     * Profiles from a multi-file import that still need files; the import button saves them all
     * once every required row is filled.
     */
    private final List<OpenVpnConfig> importedProfiles = new ArrayList<>();
    private RecyclerView recycler;

    /**
     * Rows of distinct certificate entries across all imported profiles, kept in compareWith
     * order, plus a map from each entry to the profiles that need it.
     */
    final class EntryAdapter extends ItemAdapter {
        private final ArrayList<CertificateEntry> entries = new ArrayList<>();
        /**
         * Lets one chosen file be imported into every profile that referenced the entry;
         * importEntries receives the list for the tapped row.
         */
        final Map<CertificateEntry, List<OpenVpnConfig>> profilesByEntry = new HashMap<>();

        private EntryHolder inflateHolder(ViewGroup parent) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.import_entry_row, parent, false);
            return new EntryHolder(v);
        }

        @Override
        public final ItemAdapter.ItemHolder createHolder(ViewGroup parent) {
            return inflateHolder(parent);
        }

        /**
         * Merges the profile's entries into the sorted row list by insertion and records the
         * profile under each entry; it reads p.events, so it must run before callers clear that
         * list.
         */
        public final void addProfile(OpenVpnConfig p) {

            for (CertificateEntry entry : p.events) {
                // keep the list ordered and skip entries already present
                int r = 1;
                // Linear scan: compareWith returning 0 means the entry is already listed and
                // nothing is inserted.
                for (int i = 0; i < this.entries.size(); i++) {
                    r = this.entries.get(i).compareWith(entry);
                    if (r == 0) {
                        break;
                    }
                    // The first entry that sorts after the new one marks its place. Example: for
                    // existing entries [A, C] and new entry B, C.compareWith(B) > 0, so B goes in
                    // at index 1.
                    if (r > 0) {
                        this.entries.add(i, entry);
                        r = 0;
                        break;
                    }
                }
                // r is still nonzero only when the scan found neither a match nor a later entry,
                // so the new entry sorts last and is appended. On an empty list r stays 1 and the
                // entry is appended.
                if (r != 0) {
                    this.entries.add(entry);
                }
                // An existing key gets the profile added to its list; a new key gets a fresh
                // one-element list.
                if (this.profilesByEntry.containsKey(entry)) {
                    List<OpenVpnConfig> lv = profilesByEntry.get(entry);
                    if (lv != null) {
                        lv.add(p);
                    }
                } else {
                    ArrayList<OpenVpnConfig> lv = new ArrayList<>();
                    lv.add(p);
                    this.profilesByEntry.put(entry, lv);
                }
            }
        }

        public final ItemAdapter.ItemHolder onCreateItemHolder(ViewGroup parent) {
            return this.inflateHolder(parent);
        }

        public final boolean hasEntries() {
            return !this.entries.isEmpty();
        }

        /**
         * The adapter receives a copy, so rows added later by addProfile do not appear until the
         * next refresh.
         */
        public final void refresh() {
            this.setItems(new ArrayList<CertificateEntry>(this.entries));
        }

        public final class EntryHolder extends ItemAdapter<CertificateEntry>.ItemHolder {
            private final TextView title;
            private final TextView subtitle;


            public EntryHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
                subtitle = itemView.findViewById(R.id.subtitle);
            }

            @Override
            public final void bind() {
                 try {
                     CertificateEntry v = (CertificateEntry)this.getItem();
                     if (v == null) {
                         return;
                     }

                     String label;
                     // The label comes only from the entry type; TLS_AUTH and TLS_CRYPT share the
                     // same text.
                     switch(v.type) {
                         case CA:
                             label = ProfileImportFragment.this.getString(R.string.ca_certificate);
                             break;
                         case CERT:
                             label = ProfileImportFragment.this.getString(R.string.certificate);
                             break;
                         case KEY:
                             label = ProfileImportFragment.this.getString(R.string.private_key);
                             break;
                         case EXTRA_CERTS:
                             label = ProfileImportFragment.this.getString(R.string.extra_certs);
                             break;
                         case PKCS12:
                             label = "PKCS12";
                             break;
                         case SECRET:
                             label = ProfileImportFragment.this.getString(R.string.static_key);
                             break;
                         case TLS_AUTH:
                         case TLS_CRYPT:
                             label = ProfileImportFragment.this
                                     .getString(R.string.tls_key);
                             break;
                         case PRIVATE_KEY_PASS:
                             label = ProfileImportFragment.this.getString(R.string.private_key_passphrase);
                             break;
                         case AUTH_USER_PASS:
                             label = ProfileImportFragment.this.getString(R.string.user_pass_auth);
                             break;
                         case HTTP_PROXY_PASSWORD:
                             label = ProfileImportFragment.this.getString(R.string.http_proxy_password);
                             break;
                         case SOCKS_PROXY_PASSWORD:
                             label = ProfileImportFragment.this.getString(R.string.socks_proxy_password);
                             break;
                         default:
                             throw new NoWhenBranchMatchedException();
                     }

                     // Inline entries get the word for optional appended, because the import
                     // button does not require a file for them.
                     if (v.inline) {
                         label = label + String.format(" %s", Arrays.copyOf(
                                 new Object[]{ProfileImportFragment.this.getString(R.string.optional)}, 1));
                     }

                     this.title.setText(label);
                     // The chosen file's uri is shown URL-decoded, for example %20 becomes a
                     // space.
                     if (v.uri != null) {
                         this.subtitle.setText(URLDecoder
                                .decode(String.valueOf(v.uri), "UTF-8"));
                     }

                     // The hint joins the entry's path and alias with a space, and it shows while
                     // no uri text is set.
                     this.subtitle.setHint(String.format(Locale.getDefault(), "%s %s",
                            Arrays.copyOf(new Object[]{v.path, v.alias}, 2)));
                     // The error is set by the import button or by EntryImporter; a null error
                     // clears the mark on the row.
                     this.subtitle.setError(v.error);
                     this.subtitle.setClickable(false);
                     return;
                 } catch (Exception e) {
                     return;
                 }
            }
        }
    }

    /**
     * The hosting context must be an ImportOvpnActivity; for any other host, or a detached
     * fragment, throwNpe throws.
     */
    private ImportOvpnActivity getImportActivity() {
        Context ctx = this.getContext();
        @SuppressWarnings("cast")
        ImportOvpnActivity act = ctx instanceof ImportOvpnActivity ?
                (ImportOvpnActivity)ctx : null;
        if (act == null) {
            Intrinsics.throwNpe();
        }

        return act;
    }

    /**
     * Parses one config in the background and lists the files it needs. If it needs none, the
     * profile goes straight back to the activity once the task ends.
     */
    private void importFromUri(final Uri uri) {
        if (this.task != null) {
            if (this.task == null) {
                Intrinsics.throwNpe();
            }
            this.task.cancel(true);
        }
        this.task = new ProgressTask(new ProgressTask.TaskCallback() {
            @Override
            public final void onTask(ProgressTask task) {
                if (uri == null) {
                    Intrinsics.throwNpe();
                }
                // For file: uris the config's parent folder is passed to parseConfig as a base
                // path; other schemes pass null.
                File pathBase = "file".equals(uri.getScheme()) ?
                        new File(uri.getPath()).getParentFile() : null;
                try {
                    Context ctx = ProfileImportFragment.this.getContext();
                    if (ctx == null) {
                        Intrinsics.throwNpe();
                    }

                    InputStream in = ctx.getContentResolver().openInputStream(uri);
                    if (in == null) {
                        Intrinsics.throwNpe();
                    }

                    // throwable records a failure so that closeFinally can close the stream
                    // without hiding the original exception.
                    InputStream var3 = in;
                    Throwable throwable = null;

                    try {
                        InputStream var6 = var3;
                        VpnProfile p = ProfileManager.Profiles.createProfile("ovpn");
                        OpenVpnConfig prof = p instanceof OpenVpnConfig ? (OpenVpnConfig) p : null;
                        if (prof == null) {
                            Intrinsics.throwNpe();
                        }

                        Context ctx2 = ProfileImportFragment.this.getContext();
                        if (ctx2 == null) {
                            Intrinsics.throwNpe();
                        }

                        prof.parseConfig(ctx2, var6, pathBase);

                        try {
                            // The name is the decoded file name with its extension stripped by
                            // AppUtils. A name containing any listed symbol, for example a+b, is
                            // not used and any name from parseConfig is kept.
                            String decodedPath = URLDecoder.decode(
                                    uri.getEncodedPath(), "UTF-8");
                            String _name = AppUtils.stripFileExtension(
                                    new File(decodedPath).getName());

                            // keep the file name only if it has no special characters
                            if (!(new Regex(".*[;:!@#$%&*+=|?~].*")
                                    .matches(_name))) {
                                prof.name = _name;
                            }
                        } catch (Exception var9) {
                        }

                        ProfileImportFragment.this.profile = prof;
                        EntryAdapter var7 = ProfileImportFragment.getAdapter(
                                ProfileImportFragment.this);
                        OpenVpnConfig var14 = ProfileImportFragment.this.profile;
                        if (var14 == null) {
                            Intrinsics.throwNpe();
                        }

                        // The profile's entries become rows first, because addProfile reads
                        // events; the list is emptied only afterwards.
                        var7.addProfile(var14);
                        VpnProfile var15 = ProfileImportFragment.this.profile;
                        if (var15 == null) {
                            Intrinsics.throwNpe();
                        }

                        var15.events.clear();
                        Unit unused = Unit.INSTANCE;
                    } catch (Throwable var11) {
                        throwable = var11;
                        throw var11;
                    } finally {
                        CloseableKt.closeFinally(var3, throwable);
                    }
                } catch (final Exception e) {
                    // Same reporting as EntryImporter: nothing for a cancelled task, a UI-thread
                    // dialog when attached, otherwise the error is stored for onResume.
                    if (!task.isCancelled()) {
                        if (ProfileImportFragment.this.isAdded()) {
                            ProfileImportFragment.runOnUi(ProfileImportFragment.this, new Runnable() {
                                @Override
                                public final void run() {
                                    ProfileImportFragment.showErrorOn(ProfileImportFragment.this, e);
                                }
                            });
                        } else {
                            ProfileImportFragment.setError(ProfileImportFragment.this, e);
                        }
                    }
                }
            }
        });

        ProgressTask var10000 = this.task;
        if (var10000 == null) {
            Intrinsics.throwNpe();
        }

        var10000.setPostExecuteCallback(new ProgressTask.TaskCallback() {
            @Override
            public final void onTask(ProgressTask task) {
                // Results of a task replaced by another import or cleared by onStop are ignored.
                if (ProfileImportFragment.getTask(ProfileImportFragment.this) != task) {
                    return;
                } else {
                    ProfileImportFragment.getAdapter(ProfileImportFragment.this)
                        .refresh();
                    if (ProfileImportFragment.this.profile != null) {
                        VpnProfile var1 = ProfileImportFragment.this.profile;
                        if (var1 == null) {
                            Intrinsics.throwNpe();
                        }

                        // A config with no connection is rejected, and dismissing the message
                        // returns a null result, which ends the import.
                        if (var1.connections.isEmpty()) {
                            ConfirmDialog.newMessageWithCallback(
                                ProfileImportFragment.this.getString(R.string.error),
                                ProfileImportFragment.this.getString(R.string.invalid_file),
                                new ResultCallback() {
                                        @Override
                                        public void onResult(Object result) {
                                            ProfileImportFragment.getActivityOf(ProfileImportFragment.this)
                                                    .returnResult(null);
                                        }
                                    }
                                ).show(ProfileImportFragment.this.getFragmentManager(),
                                    "MDF");

                        } else {
                            try {
                                VpnProfile var9 = ProfileImportFragment.this.profile;
                                if (var9 == null) {
                                    Intrinsics.throwNpe();
                                }

                                if (var9.name.length() == 0) {
                                    // fall back to the first server address as profile name
                                    VpnProfile var3 = ProfileImportFragment.this.profile;
                                    if (var3 == null) {
                                        Intrinsics.throwNpe();
                                    }

                                    VpnProfile var4 = ProfileImportFragment.this.profile;
                                    if (var4 == null) {
                                        Intrinsics.throwNpe();
                                    }

                                    // A null server address leaves an empty name, and any
                                    // exception here is ignored so the import continues.
                                    ConnectionProfile var10 = var4.connections.get(0);
                                    String var11 = var10.getServerAddress();
                                    var3.name = var11 == null ? "" : var11;
                                }
                            } catch (Exception var12) {
                            }

                            // With no rows to fill, the profile is returned at once; otherwise the
                            // user picks the files and presses import.
                            if (!ProfileImportFragment.getAdapter(ProfileImportFragment.this)
                                .hasEntries()) {
                                ProfileImportFragment.getActivityOf(ProfileImportFragment.this)
                                    .returnResult(ProfileImportFragment.this.profile);
                            }
                        }


                    }

                    // Clearing the task marks it done, so a later onStart shows no dialog for it.
                    ProfileImportFragment.clearTask(ProfileImportFragment.this);
                }
            }
        });

        ProgressTask var3 = this.task;
        if (var3 == null) {
            Intrinsics.throwNpe();
        }

        // Message and dialog are set before execute; onStart shows the dialog again and onPause
        // hides it while the task runs.
        String var2 = this.getString(R.string.importing);
        var3.setMessage(var2);
        var3 = this.task;
        if (var3 == null) {
            Intrinsics.throwNpe();
        }

        var3.showDialog(this.getContext());
        var3 = this.task;
        if (var3 == null) {
            Intrinsics.throwNpe();
        }

        var3.execute(new Void[]{(Void)null});
    }

    /**
     * A null exception message becomes an empty dialog body.
     */
    private void showError(Exception e) {
        String title = this.getString(R.string.error);
        String message = e.getMessage();
        if (message == null) {
            message = "";
        }

        DialogUtils.showMessage(this, title, message);
    }

    private void startFilePicker(String title, int requestCode) {
        Context context = this.getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }

        Context var5 = this.getContext();
        if (var5 == null) {
            Intrinsics.throwNpe();
        }

        // The picker opens in the folder that onActivityResult last saved, or with an empty string
        // when none was saved.
        String lastPath = AppUtils.getLastOvpnPath(var5, "");
        Intent intent = AppUtils.buildFilePickerIntent(context, title, lastPath,
                null, false, true);
        // requestCode 0 marks the config picker; 100 plus a row position marks a file for that
        // row.
        startActivityForResult(intent, requestCode);
    }

    /**
     * Imports several configs at once. Configs that need no files are saved straight away,
     * replacing stored profiles of the same name. The rest go to importedProfiles and the row
     * list, where they wait for the import button.
     */
    private void importUris(final List<? extends Uri> uris) {
        final List<OpenVpnConfig> importQueue = new ArrayList<>();
        if (this.task != null) {
            if (this.task == null) {
                Intrinsics.throwNpe();
            }

            this.task.cancel(true);
        }

        this.task = new ProgressTask(new ProgressTask.TaskCallback() {
            @Override
            public final void onTask(ProgressTask task) {
                // Each uri is handled on its own; a failing uri is skipped silently and the next
                // one is tried.
                for (Uri uri : uris) {
                    try {
                        Context ctx = ProfileImportFragment.this.getContext();
                        if (ctx == null) {
                            Intrinsics.throwNpe();
                        }

                        InputStream in = ctx.getContentResolver().openInputStream(uri);
                        VpnProfile p = ProfileManager.Profiles.createProfile("ovpn");
                        OpenVpnConfig prof = p instanceof OpenVpnConfig ? (OpenVpnConfig) p : null;
                        if (prof == null) {
                            Intrinsics.throwNpe();
                        }

                        try {
                            String decodedPath = URLDecoder.decode(
                                    uri.getEncodedPath(), "UTF-8");
                            String name = AppUtils.stripFileExtension(
                                    new File(decodedPath).getName());

                            // keep the file name only if it has no special characters
                            if (!(new Regex(".*[;:!@#$%&*+=|?~].*")
                                    .matches(name))) {
                                prof.name = name;
                            }
                        } catch (Exception ignored) {
                        }

                        Context ctx2 = ProfileImportFragment.this.getContext();

                        if (ctx2 == null) {
                            Intrinsics.throwNpe();
                        }

                        if (in == null) {
                            Intrinsics.throwNpe();
                        }

                        InputStream inp = in;
                        // No base path is given here, unlike importFromUri.
                        prof.parseConfig(ctx2, inp, null);
                        inp.close();
                        // Configs without a connection are dropped.
                        if (prof.hasConnection()) {
                            if (prof.events.isEmpty()) {
                                // A config that needs no files is queued and saved only after
                                // every uri has been parsed.
                                importQueue.add(prof);
                                continue;
                            }

                            ProfileImportFragment.getImportedProfiles(ProfileImportFragment.this)
                                    .add(prof);
                            ProfileImportFragment.getAdapter(
                                    ProfileImportFragment.this).addProfile(prof);
                            // Rows are added before events is cleared, as in importFromUri.
                            prof.events.clear();
                        }
                    } catch (Exception ignored) {
                    }
                }

                // The queue is saved with the same rule as ProfileSaver: the first stored profile
                // with an equal name is deleted, then the new one is saved, and errors are
                // ignored.
                for (OpenVpnConfig p : importQueue) {
                    try {
                        if (p.hasConnection()) {
                            // replace an existing profile with the same name
                            for (VpnProfile pr : ProfileManager.Profiles.getProfiles()) {
                                if (!Intrinsics.areEqual(pr.name, p.name)) {
                                    continue;
                                }

                                Context context = ProfileImportFragment.this.getContext();
                                if (context == null) {
                                    Intrinsics.throwNpe();
                                }

                                pr.delete(context);
                                break;
                            }

                            Context context = ProfileImportFragment.this.getContext();
                            if (context == null) {
                                Intrinsics.throwNpe();
                            }

                            p.save(context);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });

        ProgressTask var10000 = this.task;
        if (var10000 == null) {
            Intrinsics.throwNpe();
        }

        ProgressTask importTask = var10000;
        importTask.setPostExecuteCallback(new ProgressTask.TaskCallback() {
            @Override
            public final void onTask(ProgressTask task) {
                // A stale task is ignored. No rows means no parsed config needed files, so every
                // usable one is already saved and the activity gets a null result.
                if (ProfileImportFragment.getTask(ProfileImportFragment.this) != task) {
                    return;
                }
                ProfileImportFragment.getAdapter(ProfileImportFragment.this).refresh();
                if (!ProfileImportFragment.getAdapter(ProfileImportFragment.this).hasEntries()) {
                    ProfileImportFragment.getActivityOf(ProfileImportFragment.this).returnResult(null);
                }

                ProfileImportFragment.clearTask(ProfileImportFragment.this);
            }
        });

        ProgressTask var4 = this.task;
        if (var4 == null) {
            Intrinsics.throwNpe();
        }

        var10000 = var4;
        String message = this.getString(R.string.importing);
        var10000.setMessage(message);
        var4 = this.task;
        if (var4 == null) {
            Intrinsics.throwNpe();
        }

        var10000 = var4;
        Context context = this.getContext();
        var10000.showDialog(context);
        var4 = this.task;
        if (var4 == null) {
            Intrinsics.throwNpe();
        }

        var10000 = var4;
        Void[] voidArray = new Void[]{(Void)null};
        var10000.execute(voidArray);
    }

    /**
     * Imports the file chosen for one row into every profile sharing it. cpwd is the PKCS12
     * password, null on the first try.
     */
    private void importEntries(List<OpenVpnConfig> entries, CertificateEntry entry, Uri uri,
                               String cpwd) {
        if (this.task != null) {
            if (this.task == null) {
                Intrinsics.throwNpe();
            }

            this.task.cancel(true);
        }

        // Note the argument order: EntryImporter takes the entry before the profile list.
        this.task = new ProgressTask(new EntryImporter(this, entry, entries, uri, cpwd));
        ProgressTask var10000 = this.task;
        if (var10000 == null) {
            Intrinsics.throwNpe();
        }

        var10000.setPostExecuteCallback(new ProgressTask.TaskCallback() {
            @Override
            public final void onTask(ProgressTask task) {
                // Redraws the rows unless the fragment is detached, so the row's new uri or error
                // becomes visible.
                if (!ProfileImportFragment.this.isDetached()) {
                    ProfileImportFragment.getAdapter(ProfileImportFragment.this).notifyDataSetChanged();
                }
            }
        });

        ProgressTask var3 = this.task;
        if (var3 == null) {
            Intrinsics.throwNpe();
        }

        String var2 = this.getString(R.string.importing);
        var3.setMessage(var2);
        var3 = this.task;
        if (var3 == null) {
            Intrinsics.throwNpe();
        }

        var3.showDialog(this.getContext());
        var3 = this.task;
        if (var3 == null) {
            Intrinsics.throwNpe();
        }

        var3.execute(new Void[]{(Void)null});
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_import_ovpn, container, false);
        recycler = v.findViewById(R.id.recycler);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        recycler.setAdapter(adapter);
        recycler.setLayoutManager(manager);
        // Row clicks encode the position in the request code; for example row 2 opens a picker
        // with code 102, and onActivityResult maps it back to row 2.
        adapter.itemClickListener = new ItemAdapter.ItemClickListener() {
            @Override
            public final void onItemClick(Object item, int position) {
                ProfileImportFragment.startFilePickerOn(ProfileImportFragment.this,
                    ProfileImportFragment.this.getString(R.string.select_file),
                    position + 100);
            }
        };
        View btnImport = v.findViewById(R.id.import_btn);
        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // every entry that is not inline needs a selected file
                for (CertificateEntry entry : (Iterable<CertificateEntry>) ProfileImportFragment
                        .getAdapter(ProfileImportFragment.this).getItems()) {
                    // The first row that still needs a file gets the mandatory-field error and
                    // stops the import; later rows are not marked.
                    if (!entry.inline && entry.uri == null) {
                        entry.error = ProfileImportFragment.this.getString(R.string.error_mandatory_field);
                        ProfileImportFragment.getAdapter(ProfileImportFragment.this).notifyDataSetChanged();
                        return;
                    }
                }

                // A multi-file import saves all waiting profiles in the background; a single
                // import returns its one profile to the activity.
                if (!ProfileImportFragment.getImportedProfiles(ProfileImportFragment.this)
                    .isEmpty()) {
                    ProfileImportFragment.saveProfiles(ProfileImportFragment.this,
                        ProfileImportFragment.getImportedProfiles(ProfileImportFragment.this));
                    return;
                }

                ProfileImportFragment.getActivityOf(ProfileImportFragment.this)
                        .returnResult(ProfileImportFragment.this.profile);
            }
        });

        View btnCancel = v.findViewById(R.id.cancel_btn);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Cancel ends the import with a null result.
                ProfileImportFragment.getActivityOf(ProfileImportFragment.this).returnResult(null);
            }
        });

        return v;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode,
                                       Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        // An OK result first saves the picker's path extra as the start folder for the next pick;
        // a missing extra passes null.
        if (resultCode == Activity.RESULT_OK) {
            Context context = this.getContext();
            if (context == null) {
                Intrinsics.throwNpe();
            }

            String lastPath = dataIntent != null ? dataIntent.getStringExtra("P03") : null;
            AppUtils.setLastOvpnPath(context, lastPath);
            // Request 0 is the config picker. The uri may arrive as data, as a list extra or as
            // clip data items. One uri goes to importFromUri and several go to importUris.
            if (requestCode == 0) {
                if ((dataIntent != null ? dataIntent.getData() : null) != null) {
                    this.importFromUri(dataIntent.getData());
                } else if (dataIntent != null && dataIntent.hasExtra("P11")) {
                    List uris = dataIntent.getParcelableArrayListExtra("P11");
                    // One uri takes the single-profile path. An empty list goes to importUris,
                    // which finds no rows and returns null.
                    if (uris.size() == 1) {
                        this.importFromUri((Uri)uris.get(0));
                    } else {
                        this.importUris(uris);
                    }
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || (dataIntent != null ? dataIntent
                        .getClipData() : null) == null) {
                    this.getImportActivity().returnResult(null);
                } else {
                    List uris = new ArrayList();
                    ClipData cd = dataIntent.getClipData();
                    if (cd == null) {
                        Intrinsics.throwNpe();
                    }

                    int var12 = cd.getItemCount();

                    // Every clip item's uri is collected in order.
                    for(int var9 = 0; var9 < var12; ++var9) {
                        cd = dataIntent.getClipData();
                        if (cd == null) {
                            Intrinsics.throwNpe();
                        }

                        ClipData.Item clipItem = cd.getItemAt(var9);
                        uris.add(clipItem.getUri());
                    }

                    if (uris.size() == 1) {
                        this.importFromUri((Uri)uris.get(0));
                    } else {
                        this.importUris(uris);
                    }
                }
            } else {
                CertificateEntry entry;
                // Codes from 100 up select a row: position = requestCode - 100. Codes 1 to 99 are
                // ignored.
                if (requestCode >= 100) {
                    entry = (CertificateEntry)adapter.getItem(requestCode - 100);
                    List<OpenVpnConfig> list = adapter.profilesByEntry.get(entry);
                    // Nothing happens when the position has no row or the row has no profile list.
                    if (entry != null && list != null) {
                        this.importEntries(list, entry, dataIntent != null
                                ? dataIntent.getData() : null, null);
                    }
                }

            }
        } else if (requestCode == 0) {
            this.getImportActivity().returnResult(null);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.retainInstance();
        // The config picker opens as soon as the fragment is created, with request code 0.
        this.startFilePicker(this.getString(R.string.select_ovpn_config), 0);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Shows the progress dialog again for a task that is still set, for example after onPause
        // hid it.
        if (this.task != null) {
            if (this.task == null) {
                Intrinsics.throwNpe();
            }

            this.task.showDialog(this.getContext());
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (this.task != null) {
            if (this.task == null) {
                Intrinsics.throwNpe();
            }

            // Only the dialog is hidden; the task keeps running until onStop.
            this.task.dismissDialog();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (this.cache != null) {
            this.cache.clear();
        }

    }

    @Override
    public final void onResume() {
        super.onResume();
        // Shows an error that a background task stored while the fragment was not added, then
        // clears it so it appears only once.
        if (this.error != null) {
            if (this.error == null) {
                Intrinsics.throwNpe();
            }

            this.showError(this.error);
            this.error = null;
        }
    }

    /**
     * Removes a leftover PKCS12 password dialog, found by the tag used when it was shown.
     */
    public final void onPostResume() {
        FragmentManager var10000 = this.getFragmentManager();
        if (var10000 == null) {
            Intrinsics.throwNpe();
        }

        Fragment var1 = var10000.findFragmentByTag("PKCS12");
        if (var1 != null) {
            var10000 = this.getFragmentManager();
            if (var10000 == null) {
                Intrinsics.throwNpe();
            }

            var10000.beginTransaction().remove(var1).commit();
        }

    }

    @Override
    public final void onStop() {
        super.onStop();
        if (this.task != null) {
            if (this.task == null) {
                Intrinsics.throwNpe();
            }

            // The task is cancelled and cleared, so its post-execute callbacks see a different
            // task and do nothing.
            this.task.cancel(true);
            this.task = null;
        }

    }

    /**
     * Static bridges let the callback classes reach private members; they add no logic of their
     * own.
     */
    public static final ImportOvpnActivity getActivityOf(ProfileImportFragment $this) {
        return $this.getImportActivity();
    }

    public static final void setError(ProfileImportFragment $this, Exception var1) {
        $this.error = var1;
    }

    public static final List getImportedProfiles(ProfileImportFragment $this) {
        return $this.importedProfiles;
    }

    public static final ProgressTask getTask(ProfileImportFragment $this) {
        return $this.task;
    }

    public static final void clearTask(ProfileImportFragment $this) {
        $this.task = null;
    }

    public static final ProfileImportFragment.EntryAdapter getAdapter(ProfileImportFragment $this) {
        return $this.adapter;
    }

    public static final void showErrorOn(ProfileImportFragment $this, Exception var1) {
        $this.showError(var1);
    }

    /**
     * When the fragment has no activity the runnable is dropped and never runs.
     */
    public static final void runOnUi(ProfileImportFragment $this, Runnable var1) {
        FragmentActivity a = $this.getActivity();
        if (a != null) {
            a.runOnUiThread(var1);
        }

    }

    public static final void startFilePickerOn(ProfileImportFragment $this, String var1,
                                               int var2) {
        $this.startFilePicker(var1, var2);
    }

    public static final void importEntriesOn(ProfileImportFragment $this, List var1,
                                             CertificateEntry var2, Uri var3, String var4) {
        $this.importEntries(var1, var2, var3, var4);
    }

    /**
     * Replaces the current task with one that saves the given profiles through ProfileSaver;
     * ClearCallback then returns null to the activity.
     */
    public static final void saveProfiles(ProfileImportFragment $this, List entries) {
        if ($this.task != null) {
            if ($this.task == null) {
                Intrinsics.throwNpe();
            }

            $this.task.cancel(true);
        }

        $this.task = new ProgressTask(new ProfileSaver($this, entries));
        ProgressTask var10000 = $this.task;
        if (var10000 == null) {
            Intrinsics.throwNpe();
        }

        var10000.setPostExecuteCallback(new ClearCallback($this));
        ProgressTask var4 = $this.task;
        if (var4 == null) {
            Intrinsics.throwNpe();
        }

        String var2 = $this.getString(R.string.importing);
        var4.setMessage(var2);
        var4 = $this.task;
        if (var4 == null) {
            Intrinsics.throwNpe();
        }

        var4.showDialog($this.getContext());
        var4 = $this.task;
        if (var4 == null) {
            Intrinsics.throwNpe();
        }

        var4.execute(new Void[]{(Void)null});
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }

    }
}
