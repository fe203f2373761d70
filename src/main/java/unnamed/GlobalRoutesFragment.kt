/*
 * Shows, edits, deletes and imports IPv4 routes, and saves them with an enabled flag in a
 * PrefStore. On the first view creation the routes are decoded from a string list of base64 XML
 * fragments into EntryAdapter. Edit dialogs and file imports change only the adapter, and
 * commitSelection writes the adapter's routes back, one fragment per route. The add control is a
 * plain button or a FAB, picked by an app setting. It hides on downward scrolls and during
 * selection action mode, and comes back on upward scrolls, when action mode ends, or after
 * removals while the list is at its top.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import it.valrevan.main.GlobalOptionsActivity
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.net.Inet4Address
import java.net.InetAddress
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class GlobalRoutesFragment : BaseFragment2(), SelectionHost {
  override fun isActive() = actionMenuVisible
  /**
   * Invalidating the options menu makes onCreateOptionsMenu run again, so the import item appears
   * or disappears with this flag.
   */
  override fun setActive(active: Boolean) {
      actionMenuVisible = active
      activity?.invalidateOptionsMenu()
    }

  override fun confirmDelete(): Boolean = true

  private var enabledCheckBox: CheckBox? = null
  private var recyclerView: RecyclerView? = null
  private var addFab: FloatingActionButton? = null
  private var addButton: Button? = null
  /**
   * Also serves as a first-creation marker in onCreateView: settings and adapter are set up and
   * loaded only once, so a recreated view keeps the adapter's unsaved in-memory edits.
   */
  private lateinit var settings: PrefStore
  private var cache: HashMap<Any, Any>? =
    null
  private lateinit var adapter: EntryAdapter
  private var actionMenuVisible = false

  init {
    enableOptionsMenu()
  }

  // ---- UI UTILITIES ----
  private fun showAddControls() {
    // Only one of addFab and addButton is assigned in onCreateView, so the null checks let these
    // helpers serve either layout variant.
    if (addFab != null) addFab!!.show()
    if (addButton != null) {
      addButton!!.visibility = View.VISIBLE
    }
  }

  private fun hideAddControls() {
    if (addFab != null) addFab!!.hide()
    if (addButton != null) {
      addButton!!.visibility = View.GONE
    }
  }

  // ---- ENTRY EDITING ----
  private fun showEditDialog(route: Route?, index: Int) {
    // An index of -1 appends the result as a new route; any other index replaces that position.
    // Nothing changes unless the positive button was clicked and the dialog produced a route.
    val dialog = RouteEditFragment.newInstance(
      route,
      true
    ) { dialog ->
      val result = dialog.route
      if (dialog.isPositiveClicked && result != null) {
        if (index == -1) adapter.addItem(result)
        else adapter.setItem(index, result)
      }
    }
    dialog.show(fragmentManager!!, "ECDF")
  }

  // ---- SELECTION ----
  override fun commitSelection() {
    settings.putBoolean("0201", enabledCheckBox!!.isChecked)
    val entries = adapter.items
    val xmlEntries = ArrayList<String>()
    try {
      val serializer =
        XmlPullParserFactory.newInstance().newSerializer()
      for (entry in entries) {
        // The serializer is reused, and each setOutput call with a fresh stream starts a separate
        // XML document, so every route becomes its own base64 string. If an exception is thrown,
        // the loop stops and the list saved below holds only the entries encoded so far.
        val outputStream = ByteArrayOutputStream()
        serializer.setOutput(outputStream, "utf-8")
        entry.writeXml(serializer)
        serializer.endDocument()
        xmlEntries.add(Base64Codec.encode(outputStream.toByteArray()))
      }
    } catch (ignored: Exception) {
    }
    // This writes to the same key that parseEntries reads, so the next load restores this list.
    settings.putStringList("0202", xmlEntries)
  }

  // ---- LIFECYCLE ----
  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    enableOptionsMenu()
    val root = inflater.inflate(R.layout.include_exclusion_list, container, false)
    enabledCheckBox = root.findViewById<CheckBox>(R.id.cb_exclude_enable)
    recyclerView = root.findViewById<RecyclerView>(R.id.list)
    val ctx = context!!
    // The setting chooses between the plain add button and the floating one; both open the dialog
    // with no route and index -1.
    if (AppUtils.isFloatingButtonsHidden(ctx)) {
      addButton = root.findViewById<Button>(R.id.btn_add)
      addButton?.visibility = View.VISIBLE
      addButton?.setOnClickListener { showEditDialog(null, -1) }
    } else {
      addFab = root.findViewById<FloatingActionButton?>(R.id.fab_add)
      addFab?.show()
      addFab?.setOnClickListener { showEditDialog(null, -1) }
    }
    if (!this::settings.isInitialized) {
      // The hosting context must be GlobalOptionsActivity; any other host makes the non-null
      // assertion throw.
      val activity = context as? GlobalOptionsActivity
      settings = activity!!.options.prefStore
      adapter = EntryAdapter()
      loadItems()
    }
    val layoutManager: LinearLayoutManager =
      object : LinearLayoutManager(ctx) {
        override fun onItemsRemoved(
          recyclerView: RecyclerView,
          positionStart: Int,
          itemCount: Int
        ) {
          super.onItemsRemoved(recyclerView, positionStart, itemCount)
          // Once removals leave the first item visible, the add controls are shown again, so
          // controls hidden by an earlier scroll return when the top of the list is reached.
          if (findFirstVisibleItemPosition() == 0) showAddControls()
        }
      }
    recyclerView!!.setAdapter(adapter)
    recyclerView!!.setLayoutManager(layoutManager)
    recyclerView!!.addItemDecoration(DividerDecoration(recyclerView!!.getContext()))
    recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // During selection, action mode owns the control visibility. Otherwise scroll deltas of 2
        // pixels or less are ignored, so small jitter does not toggle the controls.
        if (adapter.isSelectionMode) return
        if (dy > 2) hideAddControls() // scrolling down
        else if (dy < -2) showAddControls() // scrolling up
      }
    })
    adapter.itemClickListener = (object : ItemAdapter.ItemClickListener<Route> {
      override fun onItemClick(item: Route?, position: Int) {
        showEditDialog(item, position)
      }
    })
    adapter.attachTo(recyclerView!!)
    adapter.setActionModeCallback(
      recyclerView!!,
      object : ActionMode.Callback {
        override fun onCreateActionMode(
          mode: ActionMode,
          menu: Menu
        ): Boolean {
          mode.menuInflater.inflate(R.menu.toolbar_actions_list_select, menu)
          hideAddControls()
          return true
        }

        override fun onPrepareActionMode(
          mode: ActionMode?,
          menu: Menu?
        ): Boolean {
          // Returning false tells the framework the menu was not changed.
          return false
        }

        override fun onActionItemClicked(
          mode: ActionMode,
          item: MenuItem
        ): Boolean {
          if (item.getItemId() == R.id.topmenu_delete) {
            // Finishing the mode calls onDestroyActionMode, which shows the add controls again.
            adapter.removeSelected()
            mode.finish()
            return true
          }
          return false
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
          showAddControls()
        }
      })
    return root
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only results from the import picker started in onOptionsItemSelected with request code 1 are
    // handled.
    if (resultCode != Activity.RESULT_OK || requestCode != 1) return
    val ctx = context!!
    // The stored path is read back through getLastRoutePath when the picker is next opened.
    AppUtils.setLastRoutePath(ctx, data?.getStringExtra("P03") ?: "")
    val filePath = data?.getData()
    try {
      val inputStream = context!!.getContentResolver().openInputStream(
        filePath!!
      )!!
      val reader = BufferedReader(
        InputStreamReader(inputStream)
      )
      // line format: [!]address[/prefix or netmask] [gateway]
      reader.forEachLine { line ->
        try {
          val parts = line.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
          val ipData = parts[0].split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
          var isExclude = false
          if (ipData[0].startsWith("!")) {
            ipData[0] = ipData[0].substring(1)
            isExclude = true
          }
          // Lines whose address is not IPv4 are skipped silently. A non-numeric prefix or other
          // exception drops only that line, and a prefix such as 40 is also dropped.
          if (AddressValidator.isIpv4(ipData[0])) {
            var maskBits = 32
            if (ipData.size > 1) {
              if (AddressValidator.isIpv4(ipData[1])) maskBits =
                Route.RouteUtils.countSetBits(
                  ipData[1]
                )
              else {
                maskBits = ipData[1].toInt()
                if (maskBits < 0 || maskBits > 32) return@forEachLine
              }
            }
            var gateway: Inet4Address? = null
            if (parts.size > 1) {
              gateway =
                InetAddress.getByName(parts[1]) as? Inet4Address
            }
            val route = Route()
            route.setDestination(ipData[0])
            route.setPrefixBits(maskBits)
            if (gateway != null) route.setGateway(gateway.hostAddress)
            route.exclude = isExclude
            route.normalizeDestination()
            adapter.addItem(route)
          }
        } catch (ignored: Exception) {
        }
      }
      reader.close()
    } catch (ignored: Exception) {
    }
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    super.onCreateOptionsMenu(menu, inflater)
    // The import menu is inflated only while the active flag is set.
    if (actionMenuVisible) inflater.inflate(R.menu.toolbar_actions_excludelist, menu)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.getItemId() == R.id.topmenu_import_list) {
      val ctx = context!!
      // The chosen file comes back through onActivityResult with request code 1.
      startActivityForResult(
        AppUtils.buildFilePickerIntent(
          ctx, getString(R.string.common_import),
          AppUtils.getLastRoutePath(context!!, ""), null, true, false
        ), 1
      )
      return true
    }
    return false
  }

  override fun loadItems() {
    // When the key is absent, routes default to enabled.
    enabledCheckBox!!.setChecked(settings.getBoolean("0201", true))
    adapter.setItems(EntryParser.parseEntries(settings)) // populate
  }

  override fun onDestroyView() {
    super.onDestroyView()
    if (cache != null) cache!!.clear()
  }

  inner class EntryAdapter : ItemAdapter<Route>() {
   fun onCreateViewHolder(parent: ViewGroup): ItemHolder {
      val itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_ip, parent, false)
      return EntryViewHolder(itemView)
    }

    override fun createHolder(parent: ViewGroup?): ItemHolder {
      val itemView = LayoutInflater.from(parent!!.getContext())
        .inflate(R.layout.item_ip, parent, false)
      return EntryViewHolder(itemView)
    }

    inner class EntryViewHolder(v: View) : ItemHolder(v) {
      private val routeLabel: TextView = itemView.findViewById<TextView>(R.id.tv_ip)

      /**
       * Each row shows the route's toString text.
       */
      public override fun bind() {
        routeLabel.setText(getItem().toString())
      }
    }
  }

  companion object EntryParser {
    /**
     * Decodes every stored base64 string and parses it as XML without namespace processing. For
     * each string, events are read until the first END_TAG or the end of the document. Every
     * START_TAG seen before then builds a Route from the parser at that position, and the route is
     * marked as a default route. A missing or empty list gives an empty result. An exception stops
     * parsing and returns the routes collected so far.
     */
    fun parseEntries(store: PrefStore): ArrayList<Route> {
      val entries = ArrayList<Route>()
      try {
        val parser =
          XmlPullParserFactory.newInstance().newPullParser()
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false)
        val stringEntries =
          store.getStringList("0202", ArrayList())
        for (stringEntry in stringEntries!!) {
          val inputStream = ByteArrayInputStream(Base64Codec.decode(stringEntry))
          // setInput resets the shared parser, so each stored string is parsed as its own
          // document.
          parser.setInput(inputStream, "utf-8")
          while (parser.next() != XmlPullParser.END_TAG && parser.eventType != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG) {
              val route =
                Route(parser)
              route.defaultRoute = true
              entries.add(route)
            }
          }
        }
      } catch (ignored: Exception) {
      }
      return entries
    }
  }
}
