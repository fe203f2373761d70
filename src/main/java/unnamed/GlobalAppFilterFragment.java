/*
 * Shows and edits the per-app mode, a spinner with three positions, and its list of app packages
 * on the global options page. onCreateView binds the views and uses either a plain button or a
 * floating button as the add control. On first creation it takes the PrefStore from the hosting
 * GlobalOptionsActivity and calls loadItems to fill the spinner and the list. Apps are added
 * through an AppPickerFragment tagged "ALDF", whose result a ResultListener feeds into the
 * adapter, and removed through the action mode callback. commitSelection writes the mode to key
 * "0401" and the packages to "0402".
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.valrevan.main.GlobalOptionsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Global options page for the per-app mode and its list of apps; both are only read and written
 * from API 21 on.
 */
public final class GlobalAppFilterFragment extends BaseFragment2 implements SelectionHost {
    /**
     * Gives access to loadPackageList, which reads the stored package list.
     */
    public static final Companion Companion;
    private HashMap _$_findViewCache;
    /**
     * Created once together with settings, so with a retained instance it outlives each view and
     * keeps its items.
     */
    private ItemAdapter adapter;
    /**
     * Null until the first onCreateView; that null state gates the one-time binding and loading.
     */
    private PrefStore settings;
    private Spinner modeSpinner;
    /**
     * Its visibility also serves as the on/off flag of the mode: showActions reads it before
     * showing the add controls.
     */
    private View emptyView;
    private RecyclerView recyclerView;
    /**
     * Only one of actionButton and fab is looked up per view, chosen by
     * AppUtils.isFloatingButtonsHidden, so each use null-checks both.
     */
    private Button actionButton;
    private FloatingActionButton fab;
    /**
     * Set through setActive and returned by isActive; nothing else in this class reads it.
     */
    private boolean editMode;

    public GlobalAppFilterFragment() {
        super();
        retainInstance();
    }

    @Override
    public final void commitSelection() {
        // the mode and the app list are only stored from API 21 on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        int i;
        // Spinner positions 1 and 2 are stored as they are. Anything else, including position 0 or
        // -1 when nothing is selected, is stored as 0.
        switch (this.modeSpinner.getSelectedItemPosition()) {
            case 1:
                i = 1;
                break;
            case 2:
                i = 2;
                break;
            default:
                i = 0;
                break;
        }
        settings.putInt("0401", i);
        ArrayList<String> packages = new ArrayList<>();
        // With mode 0 an empty list is written, so the earlier packages are dropped from storage
        // rather than kept.
        if (this.modeSpinner.getSelectedItemPosition() != 0) {
            for (AppPickerFragment.AppEntry entry : this.adapter.getItems()) {
                packages.add(entry.packageName);
            }
        }

        settings.putStringList("0402", packages);
    }

    @Override
    public final void setActive(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public final boolean isActive() {
        return this.editMode;
    }

    @Override
    public final void loadItems() {
        // Below API 21 the spinner and the list keep their defaults.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        // Hidden first; the spinner's selection listener makes it visible again for positions 1
        // and 2.
        this.emptyView.setVisibility(View.GONE);
        int mode = settings.getInt("0401");
        // Stored values other than 1 and 2 select position 0.
        switch (mode) {
            case 1:
                this.modeSpinner.setSelection(1);
                break;
            case 2:
                this.modeSpinner.setSelection(2);
                break;
            default:
                this.modeSpinner.setSelection(0);
                break;
        }

        // With mode 0 the adapter keeps what it holds; on the first load that is a fresh, empty
        // adapter.
        if (mode != 0) {
            ArrayList<AppPickerFragment.AppEntry> apps = new ArrayList<>();
            for (String packageName : Companion.loadPackageList(settings)) {
                // An entry whose construction throws is skipped, so the shown list can be shorter
                // than the stored one.
                try {
                    Context context = this.getContext();
                    apps.add(new AppPickerFragment.AppEntry(context, packageName));
                } catch (Exception e) {
                    // entries that can't be loaded are left out
                }
            }

            // Sorted before it reaches the adapter, so the rows appear in the order AppListUtils
            // gives, not in stored order.
            AppListUtils.sortAppList(apps);
            this.adapter.setItems(apps);
        }

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View view = inflater.inflate(R.layout.app_filter_step, group, false);
        this.modeSpinner = (Spinner) view.findViewById(R.id.app_filter_spinner);
        this.emptyView = view.findViewById(R.id.app_filter_edit);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.app_filter_list);
        Context context = this.getContext();

        // Either a plain button or a floating button becomes the add control; both open the same
        // picker.
        boolean hidden = AppUtils.isFloatingButtonsHidden(context);
        if (hidden) {
            this.actionButton = (Button) view.findViewById(R.id.app_filter_add_button);
            Button button = this.actionButton;
            if (button != null) {
                button.setVisibility(View.VISIBLE);
            }

            button = this.actionButton;
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        GlobalAppFilterFragment.openAppPicker(GlobalAppFilterFragment.this);
                    }
                });
            }
        } else {
            this.fab = (FloatingActionButton) view.findViewById(R.id.app_filter_fab);
            FloatingActionButton fab = this.fab;
            if (fab != null) {
                fab.show();
            }

            fab = this.fab;
            if (fab != null) {
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        GlobalAppFilterFragment.openAppPicker(GlobalAppFilterFragment.this);
                    }
                });
            }
        }

        String[] modes = this.getResources().getStringArray(R.array.cert_install_mode);
        Context adapterContext = this.getContext();

        // the first entry of the array is not offered in the spinner
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(adapterContext, R.layout.spinner_item, R.id.cert_name, Arrays.copyOfRange(modes, 1, modes.length));

        // Because the array is shifted by one, spinner position p shows modes[p + 1].
        // commitSelection stores the position, not the array index: a four-entry array gives
        // positions 0 to 2, which match the stored values 0 to 2.
        this.modeSpinner.setAdapter(spinnerAdapter);
        this.modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 1:
                    case 2:
                        // emptyView is made visible before showActions is called, because
                        // showActions only shows the add controls while emptyView is visible.
                        GlobalAppFilterFragment.getEmptyView(GlobalAppFilterFragment.this).setVisibility(View.VISIBLE);
                        GlobalAppFilterFragment.getAdapter(GlobalAppFilterFragment.this).setSelectionEnabled(true);
                        GlobalAppFilterFragment.showActions(GlobalAppFilterFragment.this);
                        break;
                    default:
                        GlobalAppFilterFragment.getEmptyView(GlobalAppFilterFragment.this).setVisibility(View.GONE);
                        // Mode 0 turns the list off and hides the add controls; modes 1 and 2 turn it on again.
                        GlobalAppFilterFragment.getAdapter(GlobalAppFilterFragment.this).setSelectionEnabled(false);
                        GlobalAppFilterFragment.hideActions(GlobalAppFilterFragment.this);
                }

            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The host must be a GlobalOptionsActivity. The adapter is created before loadItems runs
        // because loadItems calls adapter.setItems.
        if (this.settings == null) {
            Context host = this.getContext();
            if (!(host instanceof GlobalOptionsActivity)) {
                host = null;
            }

            GlobalOptionsActivity parent = (GlobalOptionsActivity) host;

            this.settings = parent.options.prefStore;
            this.adapter = new ItemAdapter();
            this.loadItems();
        }

        // The layout manager and the scroll listener both call back into showActions and
        // hideActions, so they are given this fragment.
        ScrollLayoutManager layoutManager = new ScrollLayoutManager(this);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.addItemDecoration(new DividerDecoration(this.recyclerView.getContext()));
        this.recyclerView.addOnScrollListener(new AppListScrollListener(this));
        this.adapter.attachTo(this.recyclerView);
        this.adapter.setActionModeCallback(this.recyclerView, new AppListActionModeCallback(this));
        // A picker the system recreated (e.g. after a rotation) comes back without its callback.
        AppPickerFragment picker = (AppPickerFragment) this.getFragmentManager().findFragmentByTag("ALDF");
        // The fresh ResultListener points at this instance, so the picker's result reaches the
        // current adapter.
        if (picker != null) {
            picker.setCallback(new ResultListener<>(this));
        }
        return view;
    }

    @Override
    public final boolean confirmDelete() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        } else {
            // Example: with spinner position 1 and no apps in the list, a message is shown and
            // false is returned; below API 21 the check always passes.
            if (this.modeSpinner.getSelectedItemPosition() != 0 && this.adapter.isEmpty()) {
                DialogUtils.showMessage(this, R.string.editor_error_title, R.string.app_filter_empty_list);
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        HashMap cache = this._$_findViewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * Passes the packages already in the list to the picker. The tag "ALDF" is the one
     * onCreateView looks up to reattach the result callback after the picker is recreated.
     */
    public static final void openAppPicker(GlobalAppFilterFragment fragment) {
        ArrayList<String> packages = new ArrayList<>();
        for (AppPickerFragment.AppEntry item : fragment.adapter.getItems()) {
            packages.add(item.packageName);
        }

        AppPickerFragment.Companion.newInstance(packages, new ResultListener<>(fragment)).show(fragment.getFragmentManager(), "ALDF");
    }

    /**
     * Static accessors used by the listeners and helper classes, which have no direct access to
     * the private fields.
     */
    public static final View getEmptyView(GlobalAppFilterFragment fragment) {
        return fragment.emptyView;
    }

    public static final ItemAdapter getAdapter(GlobalAppFilterFragment fragment) {
        return fragment.adapter;
    }

    /**
     * Checks both controls for null since only one of them exists for a given view.
     */
    public static final void hideActions(GlobalAppFilterFragment fragment) {
        FloatingActionButton fab = fragment.fab;
        if (fab != null) {
            fab.hide();
        }

        Button button = fragment.actionButton;
        if (button != null) {
            button.setVisibility(View.GONE);
        }

    }

    /**
     * Acts only while emptyView is visible, that is while spinner position 1 or 2 is selected.
     * Scrolling up or leaving the action mode with position 0 therefore leaves the add controls
     * hidden.
     */
    public static final void showActions(GlobalAppFilterFragment fragment) {
        if (fragment.emptyView.getVisibility() == View.VISIBLE) {
            FloatingActionButton fab = fragment.fab;
            if (fab != null) {
                fab.show();
            }

            Button button = fragment.actionButton;
            if (button != null) {
                button.setVisibility(View.VISIBLE);
            }
        }

    }

    static {
        Companion = new Companion((byte) 0);
    }

    /**
     * Rows show the icon, label and package name of each AppEntry. Both holder factories inflate
     * the same row layout through inflateHolder.
     */
    final class ItemAdapter extends unnamed.ItemAdapter<AppPickerFragment.AppEntry> {
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
            return this.inflateHolder(parent);
        }

        @Override
        protected final unnamed.ItemAdapter<AppPickerFragment.AppEntry>.ItemHolder createHolder(ViewGroup parent) {
            return this.inflateHolder(parent);
        }

        private ViewHolder inflateHolder(ViewGroup parent) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View itemView = inflater.inflate(R.layout.app_filter_row, parent, false);
            return new ViewHolder(itemView);
        }

        public ItemAdapter() {
            super();
        }

        public final class ViewHolder extends unnamed.ItemAdapter<AppPickerFragment.AppEntry>.ItemHolder {
            private final ImageView icon;
            private final TextView title;
            private final TextView subtitle;

            /**
             * Reads the current item on each bind, so a recycled holder shows whatever entry it
             * was last given.
             */
            @Override
            public final void bind() {
                this.icon.setImageDrawable(this.getItem().icon);
                this.title.setText((CharSequence) this.getItem().label);
                this.subtitle.setText((CharSequence) this.getItem().packageName);
            }

            public ViewHolder(View itemView) {
                super(itemView);
                this.icon = (ImageView) itemView.findViewById(R.id.app_filter_icon);
                this.title = (TextView) itemView.findViewById(R.id.message);
                this.subtitle = (TextView) itemView.findViewById(R.id.app_filter_package);
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }

        /**
         * Falls back to an empty list when nothing is stored and returns a new ArrayList copy of
         * what is stored.
         */
        public static ArrayList<String> loadPackageList(PrefStore settings) {
            List packages = settings.getStringList("0402", new ArrayList());
            return new ArrayList<>(packages);
        }
    }
}
