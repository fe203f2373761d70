/*
 * Lets the user choose how a profile filters apps and edit the package list for that choice. A
 * spinner offers a global-default entry and three further entries; its listener swaps the
 * RecyclerView rows between the read-only global defaults and the profile's own entries, and shows
 * the add controls only for the editable positions. onCreateView must run first, because it binds
 * the views, reads the global default mode and, on first creation, takes the profile from the host
 * and builds the adapter. loadItems maps the stored mode onto the spinner, and commitSelection
 * writes the spinner choice and the unselected entries back into that same profile.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.valrevan.main.GlobalOptionsActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class SelectionFragment extends BaseFragment2 implements SelectionHost {

    /**
     * Shared instance built through the public constructor; the byte argument is ignored and only
     * picks that constructor, which delegates to the private one.
     */
    public static final Companion COMPANION = new Companion((byte) 0);

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }

    private HashMap cache;
    private Spinner filterSpinner;
    private EntryAdapter adapter;
    private View emptyView;
    /**
     * Only written by setActive and read by isActive.
     */
    private boolean selectionMode;
    /**
     * Global default packages, rebuilt on each onCreateView; each is marked selected, so its row
     * shows the default marker and refuses swipe and drag.
     */
    private ArrayList<AppPickerFragment.AppEntry> systemEntries;
    /**
     * The profile's own packages, loaded once together with prefs and adapter; spinner positions 2
     * and 3 both hand this same list to the adapter.
     */
    private ArrayList<AppPickerFragment.AppEntry> userEntries;
    /**
     * Global default mode from GlobalOptionsActivity: 1 and 2 make the first spinner entry show
     * systemEntries, any other value makes it show no rows.
     */
    private int filterMode;
    /**
     * Profile taken from the host's getTask. loadUserEntries reads its appFilters, loadItems its
     * mode, and commitSelection rewrites both. Once non-null, it marks that first-time setup in
     * onCreateView has run.
     */
    private VpnProfile prefs;
    private FloatingActionButton fab;
    private Button actionButton;
    private RecyclerView recyclerView;

    public SelectionFragment() {
        retainInstance();
    }

    /**
     * Builds an entry for each package in the global default filter and marks it selected; a
     * package whose AppEntry constructor throws is dropped, so the result can be shorter than the
     * package list.
     */
    private ArrayList<AppPickerFragment.AppEntry> loadSystemEntries() {
        ArrayList<AppPickerFragment.AppEntry> entries = new ArrayList<>();

        for (String packagex : GlobalOptionsActivity.getDefaultFilterPackages(this.getContext())) {
            try {
                AppPickerFragment.AppEntry app = new AppPickerFragment.AppEntry(this.getContext(), packagex);
                app.selected = true;
                entries.add(app);
            } catch (Exception ignored) {
            }
        }

        return entries;
    }

    /**
     * Reads prefs.appFilters, so prefs must be set before this runs; entries keep whatever
     * selected value their constructor gives, and packages that throw are skipped.
     */
    private ArrayList<AppPickerFragment.AppEntry> loadUserEntries() {
        ArrayList<AppPickerFragment.AppEntry> entries = new ArrayList<>();
        Iterator iterator = prefs.appFilters.iterator();

        while (iterator.hasNext()) {
            String packagex = (String) iterator.next();

            try {
                AppPickerFragment.AppEntry er = new AppPickerFragment.AppEntry(this.getContext(), packagex);
                entries.add(er);
            } catch (Exception ignored) {
            }
        }

        return entries;
    }

    /**
     * Opens the app picker seeded with the package names now in the list, and appends an entry for
     * each package it returns; both the plain button and the floating button call this.
     */
    private static void showConfirmDialog(SelectionFragment se) {

        ArrayList app = new ArrayList();

        Iterator iterator = se.adapter.getItems().iterator();

        while (iterator.hasNext()) {
            AppPickerFragment.AppEntry packages = (AppPickerFragment.AppEntry) iterator.next();
            app.add(packages.packageName);
        }

        AppPickerFragment dialog = AppPickerFragment.Companion.newInstance((List) app, (ResultCallback) (new ResultCallback() {
            @Override
            public final void onResult(Object result) {
                AppPickerFragment picker = (AppPickerFragment) result;
                // A cancelled picker leaves the list unchanged.
                if (!picker.isCancelled()) {
                    Iterator packageIterator = picker.selectedPackages.iterator();

                    while (packageIterator.hasNext()) {
                        String packagex = (String) packageIterator.next();
                        se.adapter.addItem(new AppPickerFragment.AppEntry(se.getContext(), packagex));
                    }
                }
            }
        }));
        dialog.show(se.getFragmentManager(), "ALDF");
    }

    /**
     * Hides whichever add control is bound; a null one is skipped, since each onCreateView call
     * binds only one of the two.
     */
    private static void hideFab(SelectionFragment se) {
        FloatingActionButton fab = se.fab;
        if (fab != null) {
            fab.hide();
        }

        Button button = se.actionButton;
        if (button != null) {
            button.setVisibility(View.GONE);
        }

    }

    /**
     * The list is editable while the empty view is visible and the spinner is past its first
     * entry, whose defaults are read-only. The add controls are only ever shown then, so scrolling
     * or ending action mode cannot bring them back for read-only modes.
     */
    private static void showFab(SelectionFragment se) {
        // For example, position 2 with the edit view showing passes; position 0 under a global
        // mode of 1 shows the view but fails the position test, so the controls stay hidden.
        if (se.emptyView.getVisibility() == View.VISIBLE && se.filterSpinner.getSelectedItemPosition() != 0) {
            FloatingActionButton fab = se.fab;
            if (fab != null) {
                fab.show();
            }

            Button button = se.actionButton;
            if (button != null) {
                button.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public final void loadItems() {
        // Below Lollipop nothing is loaded and the spinner keeps its initial selection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.emptyView.setVisibility(View.GONE);
            Integer preset = this.prefs.getAppFilterMode();

            // Maps the stored mode to a spinner position: 1 to 2, 2 to 3, any other non-null value
            // such as 0 to 1, and null to 0. For example, a stored 0 selects position 1, which
            // commitSelection writes back as 0.
            int pref = preset != null ? preset : 0;
            if (pref == 1) {
                this.filterSpinner.setSelection(2);
            } else if (pref == 2) {
                this.filterSpinner.setSelection(3);
            } else if (this.prefs.getAppFilterMode() != null) {
                this.filterSpinner.setSelection(1);
            } else {
                this.filterSpinner.setSelection(0);
            }

            // Position 1 gets a new empty list, position 0 the global defaults, and 2 or 3 the
            // profile's entries; the chosen list is sorted with AppListUtils before the adapter
            // takes it.
            ArrayList<AppPickerFragment.AppEntry> entries = this.filterSpinner.getSelectedItemPosition() == 1
                    ? new ArrayList<AppPickerFragment.AppEntry>()
                    : (this.filterSpinner.getSelectedItemPosition() == 0 ? this.systemEntries : this.userEntries);
            AppListUtils.sortAppList(entries);
            this.adapter.setItems(entries);
        }
    }

    @Override
    public final void commitSelection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Starts from a cleared profile, a null mode and an empty list, which position 0 keeps
            // as its mode, so the global-default entry stores no profile-level mode.
            this.prefs.setAppFilterMode((Integer) null);
            this.prefs.appFilters.clear();
            VpnProfile profile;
            // For positions 1 to 3 the stored mode is the position minus one, which loadItems
            // inverts.
            switch (this.filterSpinner.getSelectedItemPosition()) {
                case 1:
                    profile = this.prefs;
                    profile.setAppFilterMode(0);
                    break;
                case 2:
                    profile = this.prefs;
                    profile.setAppFilterMode(1);
                    break;
                case 3:
                    profile = this.prefs;
                    profile.setAppFilterMode(2);
                default:
            }

            // Every position except 1 rebuilds appFilters from the rows whose selected flag is
            // false; when the rows are the global defaults, all marked selected, nothing is added.
            if (this.filterSpinner.getSelectedItemPosition() != 1) {
                ArrayList exclApps = new ArrayList();
                Iterator iterator = this.adapter.getItems().iterator();

                while (iterator.hasNext()) {
                    AppPickerFragment.AppEntry app = (AppPickerFragment.AppEntry) iterator.next();
                    if (!app.selected) {
                        exclApps.add(app.packageName);
                    }
                }

                VpnProfile target = this.prefs;
                target.appFilters.clear();
                target.appFilters.addAll((Collection) exclApps);
            }
        }
    }

    /**
     * Blocks the step only at positions 2 and 3 with an empty list, after showing an error
     * message; every other case, including devices below Lollipop, returns true.
     */
    @Override
    public final boolean confirmDelete() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        } else if (this.filterSpinner.getSelectedItemPosition() == 0) {
            return true;
        } else if (this.filterSpinner.getSelectedItemPosition() == 1) {
            return true;
        } else if (this.adapter.isEmpty()) {
            DialogUtils.showMessage(this, R.string.editor_error_title, R.string.app_filter_empty_list);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_filter_step, container, false);
        this.filterSpinner = (Spinner) view.findViewById(R.id.app_filter_spinner);
        this.emptyView = view.findViewById(R.id.app_filter_edit);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.app_filter_list);

        // The preference picks the add control: a plain button made visible here, or the floating
        // button; either one opens the picker.
        if (AppUtils.isFloatingButtonsHidden(this.getContext())) {
            this.actionButton = (Button) view.findViewById(R.id.app_filter_add_button);
            Button button = this.actionButton;
            if (button != null) {
                button.setVisibility(View.VISIBLE);
            }

            button = this.actionButton;
            if (button != null) {
                button.setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        showConfirmDialog(SelectionFragment.this);
                    }
                }));
            }
        } else {
            this.fab = (FloatingActionButton) view.findViewById(R.id.app_filter_fab);
            FloatingActionButton fabx = this.fab;
            if (fabx != null) {
                fabx.setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        showConfirmDialog(SelectionFragment.this);
                    }
                }));
            }
        }
        // Only the first label of the cert_install_mode array is rewritten, so positions 1 to 3
        // keep the array's text and must line up with the modes that commitSelection and loadItems
        // use.
        String[] strings = this.getResources().getStringArray(R.array.cert_install_mode);

        // The first label is filled with app_filter_only for mode 1, app_filter_except for mode 2
        // and app_filter_all for anything else.
        this.filterMode = GlobalOptionsActivity.getDefaultFilterMode(this.getContext());
        int mode = this.filterMode;
        switch (mode) {
            case 1:
                strings[0] = this.getString(R.string.app_filter_global, new Object[]{this.getString(R.string.app_filter_only)});
                break;
            case 2:
                strings[0] = this.getString(R.string.app_filter_global, new Object[]{this.getString(R.string.app_filter_except)});
                break;
            default:
                strings[0] = this.getString(R.string.app_filter_global, new Object[]{this.getString(R.string.app_filter_all)});
        }
        ArrayAdapter spinnerAdapter = new ArrayAdapter(this.getContext(), R.layout.spinner_item, R.id.cert_name, (Object[]) strings);
        this.filterSpinner.setAdapter((SpinnerAdapter) spinnerAdapter);
        // Rebuilt on every view creation so it follows the current global defaults, unlike
        // userEntries.
        this.systemEntries = this.loadSystemEntries();

        this.filterSpinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) (new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView parent, View view, int position, long id) {
                // Positions 2 and 3 show the profile list and let showFab decide on the add
                // controls; position 1 hides both the list and the controls.
                if (position != 0) {
                    switch (position) {
                        case 2:
                            SelectionFragment.this.adapter.setItems(userEntries);
                            emptyView.setVisibility(View.VISIBLE);
                            SelectionFragment.showFab(SelectionFragment.this);
                            return;
                        case 3:
                            SelectionFragment.this.adapter.setItems(userEntries);
                            emptyView.setVisibility(View.VISIBLE);
                            SelectionFragment.showFab(SelectionFragment.this);
                            return;
                        default:
                            emptyView.setVisibility(View.GONE);
                            SelectionFragment.this.adapter.setItems(null);
                            SelectionFragment.hideFab(SelectionFragment.this);
                            return;
                    }
                }
                // The first entry follows the global default filter mode.
                int defaultMode = filterMode;
                switch (defaultMode) {
                    case 1:
                        SelectionFragment.this.adapter.setItems(systemEntries);
                        emptyView.setVisibility(View.VISIBLE);
                        SelectionFragment.hideFab(SelectionFragment.this);
                        return;
                    case 2:
                        SelectionFragment.this.adapter.setItems(systemEntries);
                        emptyView.setVisibility(View.VISIBLE);
                        SelectionFragment.hideFab(SelectionFragment.this);
                        return;
                    default:
                        emptyView.setVisibility(View.GONE);
                        SelectionFragment.this.adapter.setItems(null);
                        SelectionFragment.hideFab(SelectionFragment.this);
                }
            }

            @Override
            public final void onNothingSelected(AdapterView parent) {
            }
        }));
        // Runs once per instance: a later view creation with prefs already set keeps the same
        // profile, adapter and userEntries and does not rerun loadItems.
        if (this.prefs == null) {
            Context context = this.getContext();
            if (!(context instanceof AbstractTask)) {
                context = null;
            }

            AbstractTask task = (AbstractTask) context;
            this.prefs = task.getTask();
            this.adapter = new EntryAdapter();
            this.userEntries = this.loadUserEntries();
            // Runs after the spinner listener is attached, so the listener also reacts to the
            // selection this makes.
            this.loadItems();
        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getContext()) {
            @Override
            public final void onItemsRemoved(RecyclerView view, int positionStart, int itemCount) {
                super.onItemsRemoved(view, positionStart, itemCount);
                // After rows are removed, the add control may come back only when the list is
                // scrolled to its top; showFab still applies its own checks.
                if (findFirstVisibleItemPosition() == 0) {
                    SelectionFragment.showFab(SelectionFragment.this);
                }

            }
        };

        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(linearLayoutManager);
        RecyclerView list = this.recyclerView;
        Context listContext = list.getContext();

        list.addItemDecoration(new DividerDecoration(listContext));
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView view, int dx, int dy) {
                // Ignored while rows are being selected; otherwise a scroll of more than 2 pixels
                // down hides the add control and more than 2 up asks showFab, so dy 5 hides it and
                // dy -1 does nothing.
                if (!SelectionFragment.this.adapter.isSelectionMode()) {
                    if (dy > 2) {
                        SelectionFragment.hideFab(SelectionFragment.this);
                    } else if (dy < -2) {
                        SelectionFragment.showFab(SelectionFragment.this);
                    }
                }
            }
        });
        this.adapter.attachTo(this.recyclerView);
        this.adapter.setActionModeCallback(this.recyclerView, (ActionMode.Callback) (new ActionMode.Callback() {
            @Override
            public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() != R.id.action_delete) {
                    return false;
                } else {
                    // Deleting changes only the adapter rows; the profile changes when
                    // commitSelection runs.
                    SelectionFragment.this.adapter.removeSelected();
                    mode.finish();
                    return true;
                }
            }

            @Override
            public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.app_filter_context, menu);
                // The add controls stay hidden for the whole action mode and are reconsidered by
                // showFab when it ends.
                SelectionFragment.hideFab(SelectionFragment.this);
                return true;
            }

            @Override
            public final void onDestroyActionMode(ActionMode mode) {
                SelectionFragment.showFab(SelectionFragment.this);
            }

            @Override
            public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the framework the menu was not changed.
                return false;
            }
        }));
        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Clears the cache map along with the view when it has been set.
        HashMap viewCache = this.cache;
        if (viewCache != null) {
            viewCache.clear();
        }

    }

    @Override
    public final void setActive(boolean active) {
        this.selectionMode = active;
    }

    @Override
    public final boolean isActive() {
        return this.selectionMode;
    }

    /**
     * Both holder factories go through inflateViewHolder, so rows inflate from app_filter_row
     * whichever one the base adapter calls.
     */
    final class EntryAdapter extends ItemAdapter {

        private SelectionFragment.EntryAdapter.EntryViewHolder inflateViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_filter_row, parent, false);
            return new SelectionFragment.EntryAdapter.EntryViewHolder(view);
        }

        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
            return this.inflateViewHolder(parent);
        }

        @Override
        protected final ItemAdapter.ItemHolder createHolder(ViewGroup parent) {
            return this.inflateViewHolder(parent);
        }

        public final class EntryViewHolder extends ItemAdapter.ItemHolder {
            private final TextView titleView;
            private final TextView pathView;
            private final TextView summaryView;
            private final ImageView icon;

            /**
             * Selected entries, such as the global defaults, cannot be swiped away; only
             * unselected entries can.
             */
            public final boolean canSwipe() {
                return !((AppPickerFragment.AppEntry) getItem()).selected;
            }

            @Override
            public final void bind() {
                this.icon.setImageDrawable(((AppPickerFragment.AppEntry) getItem()).icon);
                // The default marker is the global label filled with an empty argument, and it is
                // visible only on selected rows.
                this.titleView.setText((CharSequence) SelectionFragment.this.getString(R.string.app_filter_global, new Object[]{""}));
                if (((AppPickerFragment.AppEntry) getItem()).selected) {
                    this.titleView.setVisibility(View.VISIBLE);
                } else {
                    this.titleView.setVisibility(View.GONE);
                }

                this.summaryView.setText((CharSequence) ((AppPickerFragment.AppEntry) getItem()).label);
                this.pathView.setText((CharSequence) ((AppPickerFragment.AppEntry) getItem()).packageName);
            }

            @Override
            public final boolean canDrag() {
                return !((AppPickerFragment.AppEntry) getItem()).selected;
            }

            /**
             * The views are looked up once per holder and reused by bind for every item it shows.
             */
            public EntryViewHolder(View view) {
                super(view);
                this.icon = (ImageView) view.findViewById(R.id.app_filter_icon);
                this.titleView = (TextView) view.findViewById(R.id.app_filter_default);
                this.summaryView = (TextView) view.findViewById(R.id.message);
                this.pathView = (TextView) view.findViewById(R.id.app_filter_package);
            }
        }
    }
}
