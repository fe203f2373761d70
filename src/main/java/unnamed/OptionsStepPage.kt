package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView

/**
 * Step 7 of the profile editor: the profile's custom "option value" lines (OpenVpnConfig.customOptions). A row or the
 * add button opens ValueDialogFragment; a long press removes the row.
 */
class OptionsStepPage : BaseFragment2(), SelectionHost
{
	private lateinit var settings: OpenVpnConfig
	private lateinit var adapter: ArrayAdapter<String>
	private val entries = ArrayList<String>()
	private var active = false

	init
	{
		retainInstance()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
	{
		val view: View = inflater.inflate(R.layout.options_step_page, container, false)
		// The fragment is retained, so settings and the adapter are built only for the first view.
		// Later views reuse entries, which keeps edits not yet committed.
		if (!::settings.isInitialized)
		{
			settings = (activity as AbstractTask).task as OpenVpnConfig
			adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, entries)
			loadItems()
		}
		val list = view.findViewById<ListView>(R.id.option_list)
		list.adapter = adapter
		list.setOnItemClickListener { _, _, position, _ -> edit(position) }
		list.setOnItemLongClickListener { _, _, position, _ ->
			entries.removeAt(position)
			adapter.notifyDataSetChanged()
			true
		}
		view.findViewById<View>(R.id.add_option).setOnClickListener { edit(-1) }
		return view
	}

	private fun edit(position: Int)
	{
		ValueDialogFragment.create(false, if (position < 0) "" else entries[position], ResultCallback { dialog ->
			if (dialog.isPositiveClicked)
			{
				// A position of -1 comes from the add button and appends; any other position
				// replaces that row.
				if (position < 0) entries.add(dialog.entry) else entries[position] = dialog.entry
				adapter.notifyDataSetChanged()
			}
		}).show(requireFragmentManager(), "VDF")
	}

	override fun setActive(active: Boolean)
	{
		this.active = active
	}

	override fun isActive() = active

	override fun confirmDelete() = true

	override fun loadItems()
	{
		// Reloading discards any edits not yet committed.
		entries.clear()
		entries.addAll(settings.customOptions)
		adapter.notifyDataSetChanged()
	}

	override fun commitSelection()
	{
		// A copy, so later edits on this page do not reach the profile until the next commit.
		settings.customOptions = ArrayList(entries)
	}
}
