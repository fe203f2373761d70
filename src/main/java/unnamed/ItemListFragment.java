/*
 * Shows the connections of the profile held by the hosting task in a list and writes edits back to
 * that profile. On the first onCreateView the fragment takes the profile from the host context,
 * copies its connections into the adapter through loadItems, and wires either the floating button
 * or the delete button to an add/copy popup. Row clicks, the popup and the copy picker all end in
 * runItemAction, which passes the item to profile.confirmAndRun and stores the returned item in
 * the adapter by position. Edits reach the profile only when commitSelection runs; confirmDelete
 * checks that at least one connection lacks the persist flag.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Lists a profile's connections, with an add/copy popup, per-row flag toggling, drag handles
 * and a random-order box, all written back to the host's profile.
 */
public final class ItemListFragment extends BaseFragment2 implements SelectionHost {
    /**
     * Null until the first onCreateView, which uses that null as the guard for its one-time setup
     * of profile and adapter.
     */
    private VpnProfile profile;
    private ConnectionListAdapter adapter;
    private CheckBox randomOrderBox;
    private RecyclerView recyclerView;
    private FloatingActionButton fab;
    private Button deleteButton;
    /**
     * Set through setActive; confirmDelete shows its warning dialogs only while this is true.
     */
    private boolean selectionActive;
    private HashMap viewCache;

    /**
     * Keeps the instance (profile and adapter) across view re-creation, as onCreateView expects.
     */
    public ItemListFragment() {
        retainInstance();
    }

    public static final ConnectionListAdapter getAdapter(ItemListFragment fragment) {
        return fragment.adapter;
    }

    /**
     * An empty adapter leaves nothing to copy, so the popup is skipped and a new item is started
     * at once; position -1 means append.
     */
    public static final void showPopupMenu(ItemListFragment fragment, View anchorView) {
        if (getAdapter(fragment).isEmpty()) {
            runItemAction(fragment, (ConnectionProfile) null, -1);
        } else {
            PopupMenu popupMenu = new PopupMenu(fragment.getContext(), anchorView);
            MenuInflater menuInflater = popupMenu.getMenuInflater();
            menuInflater.inflate(R.menu.connection_add_popup, popupMenu.getMenu());

            // Both menu entries end in runItemAction with position -1, so the result is appended;
            // any other item id is still reported as handled by returning true.
            popupMenu.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener) (new PopupMenu.OnMenuItemClickListener() {
                public final boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.add_new: {
                            runItemAction(fragment, (ConnectionProfile) null, -1);
                            return true;
                        }

                        case R.id.add_copy: {
                            final ResultCallback resultCallback = (ResultCallback) (new ResultCallback() {
                                public final void onResult(Object result) {
                                    ItemPickerFragment picker = (ItemPickerFragment) result;
                                    // A cancelled picker or one with nothing chosen adds nothing;
                                    // otherwise the result of the chosen item's copy() is passed
                                    // on, not the chosen entry itself.
                                    if (!picker.isCancelled() && picker.selected != null) {
                                        ConnectionProfile selected = picker.selected;
                                        if (selected == null) {
                                            Intrinsics.throwNpe();
                                        }

                                        runItemAction(fragment, selected.copy(), -1);
                                    }

                                }
                            });
                            String title = fragment.getString(R.string.connection_copy_title);
                            // The picker gets its own ArrayList built from the adapter's items, so
                            // later adds or removals in the adapter do not change the list the
                            // picker shows.
                            List items = (List) (new ArrayList((Collection) getAdapter(fragment).getItems()));
                            ItemPickerFragment picker = new ItemPickerFragment();
                            picker.setTitle(title);
                            picker.items = items;
                            picker.setCallback(resultCallback);
                            picker.show(fragment.getFragmentManager(), "CDF");
                            return true;
                        }
                        default:
                            return true;
                    }
                }
            }));
            popupMenu.show();
        }
    }

    public static final void runItemAction(ItemListFragment fragment, ConnectionProfile item, int position) {
        fragment.runItemAction(item, position);
    }

    /**
     * A null item starts a new connection. The callback runs only if confirmAndRun invokes it, and
     * then puts the returned item into the adapter: position -1 appends it, and any other position
     * replaces that row. For example, a click on row 3 passes 3 and overwrites entry 3, while the
     * popup passes -1 and adds a row at the end.
     */
    private final void runItemAction(ConnectionProfile item, final int position) {
        androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            Intrinsics.throwNpe();
        }
        profile.confirmAndRun(fragmentManager, item, (Function1) (new Function1() {
            public final Object invoke(Object o) {
                ConnectionProfile it = (ConnectionProfile) o;
                if (position == -1) {
                    getAdapter(ItemListFragment.this).addItem(it);
                } else {
                    getAdapter(ItemListFragment.this).setItem(position, it);
                }

                return Unit.INSTANCE;
            }
        }));
    }

    public static final Button getDeleteButton(ItemListFragment fragment) {
        return fragment.deleteButton;
    }

    public static final FloatingActionButton getFab(ItemListFragment fragment) {
        return fragment.fab;
    }

    public static final void showActions(ItemListFragment fragment) {
        // onCreateView assigns only one of fab and deleteButton, depending on the button setting,
        // so each is null-checked here.
        FloatingActionButton fab = fragment.fab;
        if (fab != null) {
            fab.show();
        }

        Button deleteButton = fragment.deleteButton;
        if (deleteButton != null) {
            deleteButton.setVisibility(View.VISIBLE);
        }

    }

    public static final void hideActions(ItemListFragment fragment) {
        // As in showActions, the button that onCreateView did not assign stays null and is
        // skipped.
        FloatingActionButton fab = fragment.fab;
        if (fab != null) {
            fab.hide();
        }

        Button deleteButton = fragment.deleteButton;
        if (deleteButton != null) {
            deleteButton.setVisibility(View.GONE);
        }

    }

    /**
     * A checked box stores Boolean.TRUE, but an unchecked one stores null rather than false, which
     * clears the flag. The adapter's current item list then replaces the profile's connections.
     */
    public void commitSelection() {
        Boolean randomOrder;
        if (this.randomOrderBox.isChecked()) {
            randomOrder = Boolean.TRUE;
        } else {
            randomOrder = null;
        }
        this.profile.setRemoteFlag(randomOrder);
        this.profile.connections = adapter.getItems();
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.connection_list_fragment, container, false);

        this.randomOrderBox = view.findViewById(R.id.select_all);
        this.recyclerView = view.findViewById(R.id.list_view);
        Context context = this.getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }

        // When this setting is true, the delete_button becomes the trigger for the add popup and
        // fab stays null; otherwise the fab is used and deleteButton stays null.
        boolean displaySelButtons = AppUtils.isFloatingButtonsHidden(context);
        if (displaySelButtons) {
            this.deleteButton = (Button) view.findViewById(R.id.delete_button);
            if (this.deleteButton != null) {
                this.deleteButton.setVisibility(View.VISIBLE);
            }

            if (this.deleteButton != null) {
                this.deleteButton.setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
                    public final void onClick(View it) {
                        Button button = getDeleteButton(ItemListFragment.this);
                        if (button == null) {
                            Intrinsics.throwNpe();
                        }

                        // The delete button opens the same add/copy popup as the fab, anchored to
                        // itself.
                        showPopupMenu(ItemListFragment.this, (View) button);
                    }
                }));
            }

        } else {
            this.fab = (FloatingActionButton) view.findViewById(R.id.fab);
            if (this.fab != null) {
                this.fab.show();
            }

            if (this.fab != null) {
                this.fab.setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
                    public final void onClick(View it) {
                        FloatingActionButton button = getFab(ItemListFragment.this);
                        if (button == null) {
                            Intrinsics.throwNpe();
                        }

                        showPopupMenu(ItemListFragment.this, (View) button);
                    }
                }));
            }

        }

        // The profile and adapter are created only while the profile is not held yet; a retained
        // instance keeps both across view recreation.
        if (this.profile == null) {
            Context hostContext = this.getContext();
            // The host context must be an AbstractTask; any other context makes host null and
            // throws before the profile is read.
            AbstractTask host = (AbstractTask) (!(hostContext instanceof AbstractTask) ? null : hostContext);

            if (host == null) {
                Intrinsics.throwNpe();
            }

            this.profile = host.getTask();
            this.adapter = new ConnectionListAdapter();
            this.loadItems();
        }

        // After rows are removed, the actions are shown again if the first row is visible, because
        // the list may then be too short to scroll and reveal them.
        LinearLayoutManager layoutManager = (new LinearLayoutManager(getContext()) {
            public void onItemsRemoved(RecyclerView view, int state, int position) {
                super.onItemsRemoved(view, state, position);
                if (this.findFirstVisibleItemPosition() == 0) {
                    ItemListFragment.showActions(ItemListFragment.this);
                }

            }
        });
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.addItemDecoration((new DividerDecoration((Context) this.recyclerView.getContext())));
        this.recyclerView.addOnScrollListener((new RecyclerView.OnScrollListener() {
                                                  // The third argument is the vertical scroll delta. A
                                                  // delta above 2 (scrolling down) hides the actions
                                                  // and one below -2 shows them, so deltas from -2 to
                                                  // 2 are ignored. Nothing happens in selection mode,
                                                  // so scrolling cannot bring back actions that the
                                                  // action mode hid.
                                                  public void onScrolled(RecyclerView recyclerView, int startId, int event) {
                                                      if (!getAdapter(ItemListFragment.this).isSelectionMode()) {
                                                          if (event > 2) {
                                                              hideActions(ItemListFragment.this);
                                                          } else if (event < -2) {
                                                              showActions(ItemListFragment.this);
                                                          }

                                                      }
                                                  }
                                              }
        ));
        // A row click edits that connection and writes the result back to the same position.
        adapter.itemClickListener = ((unnamed.ItemAdapter.ItemClickListener) (new unnamed.ItemAdapter.ItemClickListener() {
            public void onItemClick(Object item, int position) {
                ItemListFragment.runItemAction(ItemListFragment.this, (ConnectionProfile) item, position);
            }
        }));

        adapter.attachTo(this.recyclerView);

        // The action mode hides the actions when it starts and shows them again when it ends.
        // Delete removes the selected rows and then finishes the mode, which in turn restores the
        // actions.
        adapter.setActionModeCallback(recyclerView, (android.view.ActionMode.Callback) (new android.view.ActionMode.Callback() {
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                MenuInflater menuInflater = mode.getMenuInflater();
                menuInflater.inflate(R.menu.connection_list_action, menu);
                hideActions(ItemListFragment.this);
                return true;
            }

            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                // Returning false reports that the menu was not changed.
                return false;
            }

            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_delete: {
                        getAdapter(ItemListFragment.this).removeSelected();
                        mode.finish();
                        return true;
                    }
                    default:
                        // Other items are reported as not handled.
                        return false;
                }
            }

            public void onDestroyActionMode(android.view.ActionMode mode) {
                showActions(ItemListFragment.this);
            }
        }));
        return view;
    }

    /**
     * Turning the page inactive also switches off selection in the adapter; turning it active
     * leaves the adapter as it is.
     */
    public void setActive(boolean active) {
        this.selectionActive = active;
        if (!this.selectionActive) {
            this.adapter.setSelectionEnabled(false);
        }

    }

    public boolean isActive() {
        return this.selectionActive;
    }

    /**
     * Returns true only when the list is non-empty and at least one connection's getPersistTun is
     * not exactly true. Otherwise it returns false, and it shows a warning only while active. For
     * example, three connections all flagged true return false, while one with a null flag among
     * them returns true.
     */
    public boolean confirmDelete() {
        if (!this.adapter.isEmpty()) {
            boolean allFlagged = true;
            for (Object element : this.adapter.getItems()) {
                if (!Intrinsics.areEqual(((ConnectionProfile) element).getPersistTun(), true)) {
                    allFlagged = false;
                    break;
                }
            }

            if (!allFlagged) {
                return true;
            } else if (!this.selectionActive) {
                return false;
            } else {
                DialogUtils.showMessage(this, R.string.editor_warning_title, R.string.connections_all_disabled);
                return false;
            }
        } else if (!this.selectionActive) {
            return false;
        } else {
            DialogUtils.showMessage(this, R.string.editor_warning_title, R.string.connections_empty);
            return false;
        }
    }

    public void loadItems() {
        // The box is checked only when the remote flag is exactly true; a null or false flag
        // leaves it unchecked.
        this.randomOrderBox.setChecked(Intrinsics.areEqual(this.profile.getRemoteFlag(), true));
        // The adapter works on a copy, so its edits reach the profile only through
        // commitSelection.
        this.adapter.setItems(new ArrayList<>(this.profile.connections));
    }

    public void onDestroyView() {
        super.onDestroyView();
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }

    }

    /**
     * Adapter for the connection rows; item storage, selection, dragging and action mode come from
     * ItemAdapter.
     */
    final class ConnectionListAdapter extends unnamed.ItemAdapter<ConnectionProfile> {
        public ConnectionListAdapter() {
        }

        public final unnamed.ItemAdapter.ItemHolder createHolder(ViewGroup parent) {
            return inflateHolder(parent);
        }

        private final ItemViewHolder inflateHolder(ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.connection_list_row, parent, false);
            return new ItemViewHolder(v);
        }

        @SuppressLint({"ClickableViewAccessibility"})
        public final class ItemViewHolder extends unnamed.ItemAdapter<ConnectionProfile>.ItemHolder {
            private final ImageView thumbnail;
            private final TextView titleView;
            private final TextView subtitleView;
            private final ImageButton menuButton;

            // With a CA certificate set, the title shows the certificate and the subtitle shows
            // the display name; without one, the title shows the display name and the subtitle is
            // hidden. A persistTun of true selects the disabled icon, and any other value selects
            // the enabled icon.
            public final void bind() {
                if (((ConnectionProfile) this.getItem()).getCaCertificate() == null) {
                    this.titleView.setText((CharSequence) ((ConnectionProfile) this.getItem()).getDisplayName());
                    this.subtitleView.setVisibility(View.GONE);
                } else {
                    this.titleView.setText((CharSequence) ((ConnectionProfile) this.getItem()).getCaCertificate());
                    this.subtitleView.setText((CharSequence) ((ConnectionProfile) this.getItem()).getDisplayName());
                    this.subtitleView.setVisibility(View.VISIBLE);
                }

                this.thumbnail.setImageDrawable(ThemeAttributes.getThemeDrawable(ItemListFragment.this.getContext(), Intrinsics.areEqual(((ConnectionProfile) this.getItem()).getPersistTun(), true) ? R.attr.connectionDisabledIcon : R.attr.connectionEnabledIcon));
            }

            public ItemViewHolder(View v) {
                super(v);
                this.thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
                this.titleView = (TextView) v.findViewById(R.id.title);
                this.subtitleView = (TextView) v.findViewById(R.id.subtitle);
                this.menuButton = (ImageButton) v.findViewById(R.id.menu_button);
                // Tapping the icon flips persistTun between true and null, so it is never set to
                // false, and then calls toggleSelection for this row's adapter position.
                this.thumbnail.setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
                    public final void onClick(View it) {
                        ConnectionProfile item = (ConnectionProfile) ItemViewHolder.this.getItem();
                        Boolean newValue;
                        if (Intrinsics.areEqual(((ConnectionProfile) ItemViewHolder.this.getItem()).getPersistTun(), true)) {
                            newValue = null;
                        } else {
                            newValue = true;
                        }

                        item.setPersistTun(newValue);
                        getAdapter(ItemListFragment.this).toggleSelection(ItemViewHolder.this.getAdapterPosition());
                    }
                }));
                // Every touch on the menu button, including the first press, starts a drag of this
                // row and is consumed, so the button never receives a click.
                this.menuButton.setOnTouchListener((View.OnTouchListener) (new View.OnTouchListener() {
                    public final boolean onTouch(View view, MotionEvent event) {
                        getAdapter(ItemListFragment.this).startDrag((unnamed.ItemAdapter.ItemHolder) ItemViewHolder.this);
                        return true;
                    }
                }));
            }
        }
    }
}
