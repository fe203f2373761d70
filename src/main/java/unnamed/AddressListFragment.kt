/*
 * Shows an editable list of IPv6 routes kept in a PrefStore under the key "0301", where each list
 * entry is one Base64-encoded XML document for one Route. The companion loadItems decodes and
 * parses those entries into the adapter, and commitSelection serializes the adapter's current
 * items back under the same key. Routes are added or edited through RouteEditFragment, deleted
 * through an action mode, or imported line by line from a text file returned by a file picker.
 * Either a floating button or a plain button acts as the add control, depending on an app setting.
 * It hides on downward scrolls and during the action mode, and reappears on upward scrolls, when
 * the action mode ends, or after a removal that leaves the list at its top.
 */
package unnamed

import android.app.Activity
import android.content.ContentResolver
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
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import it.valrevan.main.GlobalOptionsActivity

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.Inet6Address
import java.net.InetAddress

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import org.xmlpull.v1.XmlSerializer

class AddressListFragment : BaseFragment2(), SelectionHost {
    companion object {
        /**
         * Parses every stored entry with one reused parser, reading events until an END_TAG or end
         * of document. Each START_TAG hands the positioned parser to Route's constructor, and
         * every route built this way is flagged defaultRoute. Any exception, including a null
         * store hitting the !! inside the try, ends the whole load and returns only the routes
         * gathered so far.
         */
        @JvmStatic fun loadItems(store: PrefStore?): ArrayList<Route> {
            val routes = ArrayList<Route>()
            try {
                val parser: XmlPullParser = XmlPullParserFactory.newInstance().newPullParser()
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                for (str in store!!.getStringList("0301", ArrayList<String>())) {
                    parser.setInput(ByteArrayInputStream(Base64Codec.decode(str)), "utf-8")
                    while (parser.next() != XmlPullParser.END_TAG
                            && parser.eventType != XmlPullParser.END_DOCUMENT) {
                        when (parser.eventType) {
                            XmlPullParser.START_TAG -> {
                                val item = Route(parser)
                                item.defaultRoute = true
                                routes.add(item)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }

            return routes
        }

        /**
         * Only one of fab and emptyButton is assigned in onCreateView, so the null-safe calls here
         * and in hideAddButton act on whichever control exists.
         */
        private fun showAddButton(fragment: AddressListFragment) {
            fragment.fab?.show()
            fragment.emptyButton?.visibility = View.VISIBLE
        }

        private fun hideAddButton(fragment: AddressListFragment) {
            fragment.fab?.hide()
            fragment.emptyButton?.visibility = View.GONE
        }

        /**
         * A position of -1 means a new route, which is appended. Any other position replaces the
         * item at that index once the dialog is confirmed. The fragment must be attached, or the
         * !! on fragmentManager throws.
         */
        private fun showEditDialog(fragment: AddressListFragment, route: Route?, position: Int) {
            val dialog = RouteEditFragment.newIpv6Instance(route, true, ResultCallback {
                it as RouteEditFragment
                val edited = it.route
                // A cancelled dialog, or one that has no route, leaves the list
                // unchanged.
                if (!it.isPositiveClicked || edited == null) return@ResultCallback
                if (position == -1) {
                    fragment.adapter.addItem(edited)
                } else {
                    fragment.adapter.setItem(position, edited)
                }
            })
            dialog.show(fragment.fragmentManager!!, "ECDF")
        }
    }

    private lateinit var recyclerView: RecyclerView
    private var fab: FloatingActionButton? = null
    private var emptyButton: Button? = null
    private lateinit var adapter: AddressAdapter
    /**
     * Set through setActive and read by onCreateOptionsMenu to decide whether the import menu is
     * shown.
     */
    private var selectionMode: Boolean = false
    /**
     * Stays null until the first onCreateView, so it also marks whether the adapter has been
     * created and filled.
     */
    private var settingsStore: PrefStore? = null
    private val enabled = true

    init {
        retainInstance()
    }

    override fun isActive(): Boolean {
        return selectionMode
    }

    /**
     * Writes each route as its own XML document: the stream is reset and the serializer
     * re-targeted per item, so each Base64 string decodes to exactly one route, matching the
     * per-entry parse in loadItems.
     */
    override fun commitSelection() {
        val routes = adapter.getItems()
        val encoded = ArrayList<String>()
        try {
            val serializer: XmlSerializer = XmlPullParserFactory.newInstance().newSerializer()
            val byteArrayOutputStream = ByteArrayOutputStream()
            for (item in routes) {
                byteArrayOutputStream.reset()
                serializer.setOutput(byteArrayOutputStream, "utf-8")
                item.writeXml(serializer)
                serializer.endDocument()
                encoded.add(Base64Codec.encode(byteArrayOutputStream.toByteArray()))
            }
        } catch (e: Exception) {
        }

        // Replaces the whole stored list; an empty adapter stores an empty list.
        settingsStore!!.putStringList("0301", encoded)
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater)
        // setActive calls invalidateOptionsMenu, so this re-runs and adds or drops the import
        // entry whenever selectionMode changes.
        if (selectionMode) {
            menuInflater.inflate(R.menu.address_list_menu, menu)
        }
    }

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        enableOptionsMenu()
        val view = layoutInflater.inflate(R.layout.fragment_recycler_view, viewGroup, false)
        recyclerView = view.findViewById(R.id.recycler_view)

        if (AppUtils.isFloatingButtonsHidden(context!!)) {
            emptyButton = view.findViewById(R.id.empty_button)
            emptyButton?.visibility = View.VISIBLE
            emptyButton?.setOnClickListener { showEditDialog(this@AddressListFragment, null, -1) }
        } else {
            fab = view.findViewById(R.id.fab)
            fab?.show()
            fab?.setOnClickListener { showEditDialog(this@AddressListFragment, null, -1) }
        }

        // Loads the adapter and stored routes only once per fragment instance. Later view
        // recreations reattach the same adapter instead of reloading. The host context must be a
        // GlobalOptionsActivity, or the cast gives null and !! throws.
        if (settingsStore == null) {
            settingsStore = (context as? GlobalOptionsActivity)!!.options.prefStore
            adapter = AddressAdapter()
            loadItems()
        }

        recyclerView.adapter = adapter
        // After a removal, a first visible position of 0 means the list sits at its top. No upward
        // scroll may follow to bring the add button back, so it is shown here.
        recyclerView.layoutManager = object : LinearLayoutManager(context) {
            override fun onItemsRemoved(recyclerView: RecyclerView, start: Int, count: Int) {
                super.onItemsRemoved(recyclerView, start, count)
                if (findFirstVisibleItemPosition() == 0) {
                    showAddButton(this@AddressListFragment)
                }
            }
        }

        recyclerView.addItemDecoration(DividerDecoration(recyclerView.context))
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // During selection the action mode has already hidden the add button, so scrolling
                // must not bring it back.
                if (adapter.isSelectionMode) {
                    return
                }
                // The threshold of 2 pixels ignores tiny jitters. A positive dy means the content
                // scrolled toward the end of the list.
                if (dy > 2) {
                    hideAddButton(this@AddressListFragment)
                } else if (dy < -2) {
                    showAddButton(this@AddressListFragment)
                }
            }
        })

        // Passing the tapped position lets the dialog result replace that same row in place.
        adapter.itemClickListener = (ItemAdapter.ItemClickListener { route, position ->
            showEditDialog(this@AddressListFragment, route, position)
        })
        adapter.attachTo(recyclerView)
        adapter.setActionModeCallback(recyclerView, object : ActionMode.Callback {
            override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    R.id.delete -> {
                        // Finishing the mode triggers onDestroyActionMode, which shows the add
                        // button again.
                        adapter.removeSelected()
                        actionMode.finish()
                        return true
                    }
                }
                return false
            }

            override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
                actionMode.menuInflater.inflate(R.menu.address_actions_menu, menu)
                hideAddButton(this@AddressListFragment)
                return true
            }

            override fun onDestroyActionMode(actionMode: ActionMode) {
                showAddButton(this@AddressListFragment)
            }

            // Returning false tells the framework the action menu needs no update.
            override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
                return false
            }
        })
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Request code 1 matches the picker launched in onOptionsItemSelected. The "P03" extra is
        // saved as the last path, or an empty string if it is missing.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            AppUtils.setLastRoutePath(context!!, intent?.getStringExtra("P03") ?: "")

            var data = intent?.data
            try {
                val contentResolver: ContentResolver = context!!.contentResolver
                // A missing data URI or stream throws here and is caught below, so nothing is
                // imported.
                val stream: InputStream = contentResolver.openInputStream(data!!)!!
                val bufferedReader = BufferedReader(InputStreamReader(stream))
                // Each line: [!]address[/prefix] [gateway]
                bufferedReader.forEachLine {
                    try {
                        // For the line "!2001:db8::/32 fe80::1", fields become ["!2001:db8::/32",
                        // "fe80::1"] and addressParts become ["2001:db8::", "32"] after the "!" is
                        // stripped. The result is an excluded /32 route with gateway fe80::1. A
                        // line with leading whitespace yields an empty first field, which fails
                        // the IPv6 check.
                        val fields = it.split(Regex("\\s+")).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val addressParts = fields[0].split(Regex("/")).dropLastWhile { it.isEmpty() }.toTypedArray()
                        var exclude = false
                        var prefix: Int
                        var gateway: Inet6Address? = null
                        var item: Route

                        if (addressParts[0].startsWith("!")) {
                            addressParts[0] = addressParts[0].substring(1)
                            exclude = true
                        }

                        if (!AddressValidator.isIpv6(addressParts[0])) {
                            return@forEachLine
                        }

                        // Without a prefix the route defaults to a single host (/128). A prefix
                        // outside 0..128 skips the line, and a non-numeric prefix throws and is
                        // skipped by the per-line catch.
                        if (addressParts.size > 1) {
                            prefix = Integer.parseInt(addressParts[1])
                            if (prefix < 0 || prefix > 128) {
                                return@forEachLine
                            }
                        } else {
                            prefix = 128
                        }

                        if (fields.size > 1) {
                            // A non-literal gateway makes getByName perform a name lookup. An IPv4
                            // result becomes null through the safe cast, so the route is added
                            // without a gateway.
                            gateway = InetAddress.getByName(fields[1]) as? Inet6Address
                        }

                        item = Route()
                        item.destination = addressParts[0]
                        item.prefixBits = prefix

                        if (gateway != null) {
                            item.gateway = gateway.hostAddress
                        }

                        item.exclude = exclude
                        item.normalizeDestination()

                        // Each valid line is appended on its own, so one bad line does not stop
                        // the remaining lines from importing.
                        adapter.addItem(item)
                    } catch (e: Exception) {
                    }
                }

                bufferedReader.close()
            } catch (e: Exception) {
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == R.id.import_list) {
            // The picker starts at the path saved by the last successful import, and its result
            // returns to onActivityResult with request code 1.
            startActivityForResult(AppUtils.buildFilePickerIntent(context!!,
                getString(R.string.nav_address_list), AppUtils.getLastRoutePath(context!!, ""),
                null, true, false), 1)
            return true
        }

        return false
    }

    /**
     * Invalidating the options menu makes onCreateOptionsMenu re-run with the new selectionMode.
     */
    override fun setActive(active: Boolean) {
        selectionMode = active
        activity?.invalidateOptionsMenu()
    }

    override fun confirmDelete(): Boolean {
        // Always returns the constant true held in enabled.
        return enabled
    }

    override fun loadItems() {
        // Replaces the adapter contents with a fresh parse of the stored list, discarding any
        // unsaved edits.
        adapter.setItems(AddressListFragment.loadItems(settingsStore))
    }

    inner class AddressAdapter : ItemAdapter<Route>() {
        private fun inflateItem(viewGroup: ViewGroup): AddressViewHolder {
            return AddressViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.address_item, viewGroup, false))
        }

        fun onCreateViewHolder(viewGroup: ViewGroup): RecyclerView.ViewHolder {
            return inflateItem(viewGroup)
        }

        /**
         * Both this override and onCreateViewHolder inflate the same address_item row through
         * inflateItem.
         */
        override fun createHolder(viewGroup: ViewGroup): ItemHolder {
            return inflateItem(viewGroup)
        }

        inner class AddressViewHolder(view: View) : ItemHolder(view) {
            private val label: TextView = view.findViewById(R.id.label)

            override fun bind() {
                // The row shows the route's toString text, so the label's format follows Route.
                label.text = item.toString()
            }
        }
    }
}
