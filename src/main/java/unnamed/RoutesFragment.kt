package unnamed

import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Step 5 of the profile editor: the profile's IPv4 routes, each edited with RouteEditFragment; [gatewayEditable] also offers
 * the gateway. The IPv4 twin of Ipv6RoutesFragment.
 */
class RoutesFragment : BaseFragment2(), SelectionHost {
    @JvmField var gatewayEditable = false
    private lateinit var settings: VpnProfile
    private lateinit var adapter: RouteAdapter
    private var active = false

    init {
        retainInstance()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v: View = inflater.inflate(R.layout.routes_fragment, container, false)
        // The fragment is retained, so settings and the adapter are created once. A recreated view
        // reuses them along with any uncommitted changes.
        if (!::settings.isInitialized) {
            settings = (activity as AbstractTask).task
            adapter = RouteAdapter()
            loadItems()
        }
        val list = v.findViewById<RecyclerView>(R.id.list_entries)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        // Each view creation makes a new RecyclerView, so every list gets exactly one decoration.
        list.addItemDecoration(DividerDecoration(list.context))
        adapter.itemClickListener = ItemAdapter.ItemClickListener { item: Route, position: Int -> showEditDialog(item, position) }
        adapter.attachTo(list)
        adapter.setActionModeCallback(list, object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                mode.menuInflater.inflate(R.menu.entry_list_context, menu)
                return true
            }

            // Returning false tells the framework the menu was not changed.
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                // Only the delete action is handled here; any other item returns false.
                if (item.itemId != R.id.menu_delete) return false
                adapter.removeSelected()
                mode.finish()
                return true
            }

            override fun onDestroyActionMode(mode: ActionMode) {}
        })
        v.findViewById<View>(R.id.add_button).setOnClickListener { showEditDialog(null, -1) }
        return v
    }

    private fun showEditDialog(route: Route?, position: Int) {
        // gatewayEditable is passed as showAdvanced, so the gateway field is offered only when it
        // is true.
        RouteEditFragment.newInstance(route, gatewayEditable, ResultCallback { f ->
            if (f.isPositiveClicked && f.route != null) {
                // Position -1 marks a new route, which is appended; otherwise the row at that
                // position is replaced.
                if (position == -1) adapter.addItem(f.route) else adapter.setItem(position, f.route)
            }
        }).show(requireFragmentManager(), "ECDF")
    }

    override fun setActive(active: Boolean) {
        this.active = active
    }

    override fun isActive() = active

    override fun confirmDelete() = true

    override fun loadItems() {
        // The adapter works on a copy, so adding or removing rows leaves settings.routes alone
        // until commitSelection.
        adapter.setItems(ArrayList(settings.routes))
    }

    override fun commitSelection() {
        // The profile's list is cleared and refilled in place, so the same list object stays in
        // settings.
        settings.routes.clear()
        settings.routes.addAll(adapter.items)
    }

    inner class RouteAdapter : ItemAdapter<Route>() {
        override fun createHolder(parent: ViewGroup): ItemHolder =
                RouteHolder(LayoutInflater.from(parent.context).inflate(R.layout.exclusion_list_entry, parent, false))

        inner class RouteHolder(itemView: View) : ItemHolder(itemView) {
            private val label: TextView = itemView.findViewById(R.id.text1)

            override fun bind() {
                // Each row shows the route's toString.
                label.text = item.toString()
            }
        }
    }
}
