/*
 * Edits a VpnProfile's on-demand route list and its enable flag on a RecyclerView page.
 * onCreateView binds the views and picks either a plain button or a floating button as the add
 * control. On first creation it fetches the profile and copies its routes into RouteAdapter
 * through loadItems. Adding a route or tapping a row opens OnDemandRouteEditFragment, whose
 * callback adds or replaces a row, and an action mode removes selected rows. Edits stay in the
 * adapter's copy until commitSelection writes the flag and the list back, and confirmDelete
 * returns false for an enabled flag with no routes.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class OnDemandRoutesFragment extends BaseFragment2
        implements SelectionHost
{
    
    private RecyclerView recyclerView;
    private CheckBox checkBox;
    private FloatingActionButton fab;
    private Button button;
    
    private RouteAdapter adapter;
    private VpnProfile settings;
    
    private boolean selected;
    
    private HashMap cache;
    
    public OnDemandRoutesFragment()
    {
        retainInstance();
    }
    
    @Override
    public void commitSelection()
    {
        // The flag is reset to null first and set to true only when checked, so an unchecked box
        // stores null rather than false; loadItems reads null back as unchecked.
        settings.setOnDemandEnabled(null);
        if (checkBox.isChecked())
            settings.setOnDemandEnabled(true);
        
        // Until this call, adapter edits have not touched the profile; after it the profile holds
        // exactly the adapter's rows.
        saveItems(settings, adapter.getItems());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.list_routing_ecdf, container, false);
        checkBox = v.findViewById(R.id.enable);
        recyclerView = v.findViewById(R.id.recycler_view);
        
        Context context = getContext();
        // getContext is null when the fragment is not attached, and throw null then raises a
        // NullPointerException before the preference lookup.
        if (context == null)
            throw null;
        
        // Only one add control is wired per view: the plain button when floating buttons are
        // hidden, otherwise the FAB. showFab and hideFab null-check both fields, so they work
        // whichever one was bound.
        if (AppUtils.isFloatingButtonsHidden(context))
        {
            button = v.findViewById(R.id.add_subnet_but);
            if (button != null)
                button.setVisibility(View.VISIBLE);
            
            if (button != null)
                button.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // -1 tells openEcdfDialog to append the result as a new row rather than
                        // replace one.
                        openEcdfDialog(null, -1);
                    }
                });
        }
        else
        {
            fab = v.findViewById(R.id.add_subnet);
            if (fab != null)
                fab.show();
            
            if (fab != null)
                fab.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        openEcdfDialog(null, -1);
                    }
                });
        }
        
        // The adapter is created only while the profile is not held yet; a retained instance keeps
        // both across re-creation.
        if (settings == null)
        {
            Context hostContext = getContext();
            AbstractTask task = (AbstractTask) (hostContext instanceof AbstractTask ? hostContext : null);
            if (task == null)
                throw null;
            
            settings = task.getTask();
            // The adapter must exist before loadItems fills it, and checkBox was bound above
            // because loadItems also sets its state.
            adapter = new RouteAdapter();
            loadItems();
        }
        
        // Removing rows need not cause any scroll, so when the first visible row is position 0
        // after a removal the add control is shown again; both int arguments pass through to the
        // superclass unchanged.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext())
        {
            @Override
            public void onItemsRemoved(RecyclerView recyclerView, int dx, int dy)
            {
                super.onItemsRemoved(recyclerView, dx, dy);
                if (findFirstVisibleItemPosition() == 0)
                    showFab();
            }
        };
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerDecoration(recyclerView.getContext()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // While rows are being selected the scroll handler leaves the add control alone,
                // hidden as the action mode left it.
                if (adapter.isSelectionMode())
                    return;
                
                // A small threshold ignores jitter: dy of 3 hides the control, -3 shows it, and
                // any value from -2 to 2 changes nothing.
                if (dy > 2)
                    hideFab();
                else
                    if (dy < -2)
                        showFab();
            }
        });
        // A tapped row opens the editor with its route and position, so a positive result replaces
        // that row in place.
        adapter.itemClickListener = (new ItemAdapter.ItemClickListener<Route>()
        {
            @Override
            public void onItemClick(Route subnet, int position)
            {
                openEcdfDialog(subnet, position);
            }
        });
        adapter.attachTo(recyclerView);
        // The action mode hides the add control while open and shows it again on close; its remove
        // item deletes the selected rows and ends the mode, and any other item is left unhandled.
        adapter.setActionModeCallback(recyclerView, new ActionMode.Callback()
        {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                mode.getMenuInflater().inflate(R.menu.save_remove, menu);
                hideFab();
                return true;
            }
            
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu item)
            {
                // Returning false tells the framework the menu was not changed after it was
                // created.
                return false;
            }
            
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
                if (item.getItemId() == R.id.remove)
                {
                    adapter.removeSelected();
                    mode.finish();
                    return true;
                }
                
                return false;
            }
            
            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
                showFab();
            }
        });
        
        return v;
    }
    
    /**
     * position -1 means a new entry and any other value is the index of the row being edited;
     * subnet is the route shown in the dialog, null for a new one.
     */
    private void openEcdfDialog(Route subnet, final int position)
    {
        final ResultCallback callback = new ResultCallback()
        {
            @Override
            public void onResult(Object result)
            {
                OnDemandRouteEditFragment dialog = (OnDemandRouteEditFragment) result;
                
                // Only a positive close with a non-null entry changes the adapter, so cancelling
                // leaves it as it was; for example, editing position 2 and confirming calls
                // setItem(2, entry).
                if (dialog.isPositiveClicked() && dialog.entry != null)
                {
                    if (position == -1)
                        adapter.addItem(dialog.entry);
                    else
                        adapter.setItem(position, dialog.entry);
                }
            }
        };
        
        OnDemandRouteEditFragment entryDialog = new OnDemandRouteEditFragment();
        entryDialog.entry = subnet;
        entryDialog.setCallback(callback);
        // The callback set just before receives the dialog itself as its result, which is why
        // onResult casts it back to OnDemandRouteEditFragment.
        entryDialog.show(getFragmentManager(), "ECDF");
    }
    
    private void showFab()
    {
        if (fab != null)
        fab.show();
        
        if (button != null)
        button.setVisibility(View.VISIBLE);
    }
    
    private void hideFab()
    {
        if (fab != null)
        fab.hide();
        
        if (button != null)
        button.setVisibility(View.GONE);
    }
    
    @Override
    public void setActive(boolean active)
    {
        selected = active;
    }
    
    @Override
    public boolean isActive()
    {
        return selected;
    }
    
    @Override
    public boolean confirmDelete()
    {
        // An enabled flag with an empty route list shows an alert and returns false; a disabled
        // flag, or an enabled one with at least one route, returns true.
        if (checkBox.isChecked() && adapter.isEmpty())
        {
            DialogUtils.showMessage(this, R.string.title_alert, R.string.message_save_settings);
            return false;
        }
        
        return true;
    }
    
    @Override
    public void loadItems()
    {
        checkBox.setChecked(Boolean.TRUE.equals(settings.getOnDemandEnabled()));
        // The routes are copied into a new list, so adapter edits change only that copy and not
        // profile.onDemandRoutes until saveItems runs.
        adapter.setItems(new ArrayList<>(settings.onDemandRoutes));
    }
    
    private void saveItems(VpnProfile profile, List<Route> items)
    {
        // Clearing before adding leaves the profile with exactly the given items, in their order,
        // with no earlier entries kept.
        profile.onDemandRoutes.clear();
        profile.onDemandRoutes.addAll(items);
    }
    
    final class RouteAdapter
            extends unnamed.ItemAdapter<Route>
    {
        
        /**
         * Both holder factories delegate to createHolder, so every row is inflated from
         * list_item_ecdf and wrapped in an ItemViewHolder.
         */
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent)
        {
            return createHolder(parent);
        }
        
        public ItemHolder onCreateItemHolder(ViewGroup parent)
        {
            return createHolder(parent);
        }
        
        @Override
        protected ItemViewHolder createHolder(ViewGroup parent)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_ecdf, parent, false);
            return new ItemViewHolder(view);
        }
        
        public final class ItemViewHolder
                extends ItemHolder
        {
            
            private final TextView titleView;
            
            public ItemViewHolder(View view)
            {
                super(view);
                titleView = view.findViewById(R.id.title);
            }
            
            @Override
            public void bind()
            {
                // The row text is the route's toString, so that method alone decides what each row
                // shows.
                titleView.setText(getItem().toString());
            }
        }
    }
    
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        
        // cache is cleared only when it has been created; a null cache is skipped.
        if (cache != null)
        cache.clear();
    }
}
