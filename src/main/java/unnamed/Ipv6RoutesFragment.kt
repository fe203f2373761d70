/*
 * Lets the user edit a profile's IPv6 routes in a RecyclerView, with checkboxes for the IPv6 and
 * default-route flags. onCreateView wires up the views. The first time it runs, it takes the
 * settings from the hosting context and fills the adapter through loadItems; later calls reuse the
 * settings and adapter already held. While the defaults checkbox is unchecked, the predefined
 * default routes from GlobalOptionsActivity sit at the top of the list; they cannot be edited or
 * dragged and are never saved. Routes are added or changed through RouteEditFragment dialogs or
 * imported from a picked text file, and commitSelection writes the flags and user routes back into
 * the settings.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import it.valrevan.main.GlobalOptionsActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Inet6Address
import java.net.InetAddress

class Ipv6RoutesFragment : BaseFragment2(), SelectionHost {
    private lateinit var settings: VpnProfile
    private lateinit var adapter: AddressAdapter
    private lateinit var ipv6Checkbox: CheckBox
    private lateinit var defaultsCheckbox: CheckBox
    private lateinit var recyclerView: RecyclerView
    /**
     * onCreateView sets only one of fab and addButton, chosen by isFloatingButtonsHidden. The
     * other stays null, so every use goes through a safe call.
     */
    private var fab: FloatingActionButton? = null
    private var addButton: Button? = null
    /**
     * setActive sets this flag, and it gates inflating entry_list_main, so the import menu appears
     * only while the fragment is active.
     */
    private var hasOptionsMenu = false
    private val selectable = true

    /**
     * Passed on to RouteEditFragment, and also decides whether a gateway column in an imported
     * file is kept.
     */
    @JvmField var gatewayEditable: Boolean = false

    init {
        retainInstance()
    }

    /**
     * Both flags are reset to null first, so an unchecked box stores null rather than false.
     */
    override fun commitSelection() {
        settings.ipv6Enabled = null
        settings.defaultRoutesEnabled = null
        if (ipv6Checkbox.isChecked) settings.ipv6Enabled = true
        if (defaultsCheckbox.isChecked) settings.defaultRoutesEnabled = true
        // Default-route rows are filtered out, so only user routes replace the contents of
        // ipv6Routes.
        val l: MutableList<Route> = ArrayList()
        for (r in adapter.items) {
            if (!r.isDefaultRoute) l.add(r)
        }
        val s = settings
        s.ipv6Routes.clear()
        s.ipv6Routes.addAll(l)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        enableOptionsMenu()
        val v = inflater.inflate(R.layout.exclusion_list_fragment, container, false)
        ipv6Checkbox = v.findViewById(R.id.ipv6_checkbox)
        defaultsCheckbox = v.findViewById(R.id.defaults_checkbox)
        recyclerView = v.findViewById(R.id.list_entries)
        if (AppUtils.isFloatingButtonsHidden(context!!)) {
            addButton = v.findViewById(R.id.add_button)
            addButton?.visibility = View.VISIBLE
            addButton?.setOnClickListener { showEditDialog(null, -1) }
        } else {
            fab = v.findViewById(R.id.floating_action_button)
            fab?.show()
            fab?.setOnClickListener { showEditDialog(null, -1) }
        }
        // With no default routes to offer, the checkbox is hidden and unchecked, and no listener
        // is attached.
        if (GlobalOptionsActivity.defaultRoutes(context!!).isEmpty()) {
            defaultsCheckbox.isChecked = false
            defaultsCheckbox.visibility = View.GONE
        } else {
            // Every default-route row is removed first, then the current defaults are reinserted
            // at index 0 only when the box is unchecked. For example, unchecking gives
            // [defaults..., user routes], and checking again leaves only the user routes.
            defaultsCheckbox.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                val iter = adapter.items.iterator()
                while (iter.hasNext()) {
                    val r = iter.next()
                    if (r.isDefaultRoute) iter.remove()
                }
                if (!isChecked) {
                    adapter.items.addAll(0, GlobalOptionsActivity.defaultRoutes(context!!))
                }
                adapter.notifyDataSetChanged()
            }
        }
        // Settings and adapter are only set up while they are not held yet. A retained instance
        // relies on the fields it already holds.
        if (!::settings.isInitialized) {
            // The host context must be an AbstractTask; otherwise the !! throws.
            val t = context as? AbstractTask
            settings = t!!.task
            adapter = AddressAdapter()
            loadItems()
        }
        // After rows are removed the list may be too short to scroll, so the buttons are shown
        // again once the first row is visible.
        val layoutManager: LinearLayoutManager = object : LinearLayoutManager(context) {
            override fun onItemsRemoved(view: RecyclerView, positionStart: Int, itemCount: Int) {
                super.onItemsRemoved(view, positionStart, itemCount)
                if (findFirstVisibleItemPosition() == 0) {
                    showFab()
                }
            }
        }
        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(DividerDecoration(recyclerView.context))
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // While rows are being selected, scrolling does not toggle the buttons. Scrolls of
                // 2 pixels or less either way are ignored.
                if (adapter.isSelectionMode()) return
                if (dy > 2) {
                    hideFab()
                } else if (dy < -2) {
                    showFab()
                }
            }
        })
        // Passing the clicked position makes the dialog result replace that row instead of adding
        // a new one.
        adapter.itemClickListener = ItemAdapter.ItemClickListener { item: Route, position: Int -> showEditDialog(item, position) }
        adapter.attachTo(recyclerView)
        adapter.setActionModeCallback(recyclerView, object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                mode.menuInflater.inflate(R.menu.entry_list_context, menu)
                hideFab()
                return true
            }

            // Returning false reports that the menu was not changed.
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                return false
            }

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                // Only menu_delete is handled. Finishing the mode runs onDestroyActionMode, which
                // shows the buttons again.
                if (item.itemId != R.id.menu_delete) return false
                adapter.removeSelected()
                mode.finish()
                return true
            }

            override fun onDestroyActionMode(mode: ActionMode) {
                showFab()
            }
        })
        return v
    }

    /**
     * Default-route rows never open the dialog. A position of -1 means a new route is appended;
     * any other position replaces that row. A cancelled dialog or a null route changes nothing.
     */
    private fun showEditDialog(addr: Route?, position: Int) {
        if (addr == null || !addr.isDefaultRoute) {
            RouteEditFragment.newIpv6Instance(addr, gatewayEditable, object : ResultCallback<RouteEditFragment> {
                override fun onResult(f: RouteEditFragment) {
                    if (f.isPositiveClicked && f.route != null) {
                        if (position == -1) adapter.addItem(f.route) else adapter.setItem(position, f.route)
                    }
                }
            }).show(requireFragmentManager(), "ECDF")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 matches the import started in onOptionsItemSelected. A missing "P03"
        // extra stores an empty path.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            AppUtils.setLastRoutePath(context!!, data?.getStringExtra("P03") ?: "")
            val uri = data?.data
            try {
                // Any failure opening or reading the file is swallowed, so the import stops
                // silently, keeping the routes added so far.
                val input = context!!.contentResolver.openInputStream(uri!!)!!
                val reader = BufferedReader(InputStreamReader(input))
                // Each line: address[/prefix] [gateway]; a leading '!' marks an excluded route
                reader.forEachLine { line ->
                    try {
                        // For example, "!2001:db8::/32 fe80::1" gives an excluded route
                        // 2001:db8::/32 with gateway fe80::1, but only when the gateway is editable.
                        var exclude = false
                        // Fields are split on runs of whitespace; dropLastWhile removes trailing
                        // empty pieces.
                        val fields = line.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val parts = fields[0].split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        if (parts[0].startsWith("!")) {
                            parts[0] = parts[0].substring(1)
                            exclude = true
                        }
                        // A line whose address fails isIpv6 is skipped. A per-line exception, such
                        // as a non-numeric prefix or an unresolvable gateway, skips only that
                        // line.
                        if (AddressValidator.isIpv6(parts[0])) {
                            val prefix: Int
                            if (parts.size > 1) {
                                prefix = parts[1].toInt()
                                // A prefix outside 0..128 skips the line. A line without a prefix
                                // becomes a /128 route, so "2001:db8::1" gives 2001:db8::1/128.
                                if (prefix < 0 || prefix > 128) return@forEachLine
                            } else {
                                prefix = 128
                            }
                            var gateway: InetAddress? = null
                            if (gatewayEditable && fields.size > 1) {
                                gateway = InetAddress.getByName(fields[1])
                                // A gateway that is not IPv6 is dropped, but the route is still
                                // added without it.
                                gateway = if (gateway is Inet6Address) gateway else null
                            }
                            val r = Route()
                            r.destination = parts[0]
                            r.prefixBits = prefix
                            if (gatewayEditable && gateway != null) {
                                r.gateway = gateway.hostAddress
                            }
                            r.exclude = exclude
                            r.normalizeDestination()
                            adapter.addItem(r)
                        }
                    } catch (ignored: Exception) {
                    }
                }
                reader.close()
            } catch (ignored: Exception) {
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The menu is inflated only while the fragment is active.
        if (hasOptionsMenu) inflater.inflate(R.menu.entry_list_main, menu)
    }

    override fun setActive(active: Boolean) {
        hasOptionsMenu = active
        // Invalidating makes onCreateOptionsMenu run again with the new flag.
        activity?.invalidateOptionsMenu()
    }

    override fun isActive(): Boolean {
        return hasOptionsMenu
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_import) {
            // The picker opens at the last stored route path; request code 1 ties the result to
            // onActivityResult.
            val intent = AppUtils.buildFilePickerIntent(context!!, getString(R.string.import_ip_routes), AppUtils.getLastRoutePath(context!!, ""), null, true, false)
            startActivityForResult(intent, 1)
            return true
        }
        return false
    }

    override fun confirmDelete(): Boolean {
        return selectable
    }

    override fun loadItems() {
        // A flag counts as checked only when it is stored as true, so null leaves its box
        // unchecked.
        ipv6Checkbox.isChecked = settings.ipv6Enabled == true
        defaultsCheckbox.isChecked = settings.defaultRoutesEnabled == true
        val list = ArrayList<Route>()
        // Same ordering as the checkbox listener: defaults first when unchecked, then the stored
        // user routes.
        if (!defaultsCheckbox.isChecked) {
            list.addAll(GlobalOptionsActivity.defaultRoutes(context!!))
        }
        list.addAll(settings.ipv6Routes)
        adapter.setItems(list)
    }

    /**
     * Rows for default routes get the predefined_route_info label and refuse both drag and swipe.
     */
    inner class AddressAdapter : ItemAdapter<Route>() {
        private fun inflateHolder(parent: ViewGroup): AddressViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.exclusion_list_entry, parent, false)
            return AddressViewHolder(v)
        }

        /**
         * Both factory methods build the same AddressViewHolder through inflateHolder.
         */
        fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            return inflateHolder(parent)
        }

        override fun createHolder(parent: ViewGroup): ItemHolder {
            return inflateHolder(parent)
        }

        inner class AddressViewHolder(itemView: View) : ItemHolder(itemView) {
            private val label: TextView = itemView.findViewById(R.id.text1)

            override fun bind() {
                label.text = if (item.isDefaultRoute) getString(R.string.predefined_route_info, item.toString()) else item.toString()
            }

            fun isSwipeEnabled(): Boolean {
                return !item.isDefaultRoute
            }

            override fun canDrag(): Boolean {
                return !item.isDefaultRoute
            }
        }
    }

    /**
     * showFab and hideFab act on whichever of the two add controls exists.
     */
    private fun showFab() {
        fab?.show()
        addButton?.visibility = View.VISIBLE
    }

    private fun hideFab() {
        fab?.hide()
        addButton?.visibility = View.GONE
    }

    companion object
}
