/*
 * Dialog that picks an option from a spinner and takes a typed value, joining them into entry as
 * "<option> <value>" and handing it to the callback on OK. create sets enabled, entry and the
 * callback. onCreateView builds the option list once from OpenVpnConfig.create(null, enabled) and,
 * on a fresh start, splits the current entry back into spinner and field.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner

class ValueDialogFragment: BaseDialogFragment<ValueDialogFragment>()
{
	companion object
	{
		fun create(enabled: Boolean, entry: String, callback: ResultCallback<ValueDialogFragment>): ValueDialogFragment
		{
			return ValueDialogFragment().apply {
				this.enabled = enabled
				this.entry = entry
				setCallback(callback)
			}
		}
	}
	
	private lateinit var spinner: Spinner
	private lateinit var valueField: EditText
	
	var enabled = false
	lateinit var entry: String
	private lateinit var adapter: ArrayAdapter<String>
	
	init
	{
		retainInstance()
	}
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
	{
		title = getString(R.string.add_value)
		val view = inflater.inflate(R.layout.value_dialog_fragment, container)
		spinner = view.findViewById(R.id.picker)
		valueField = view.findViewById(R.id.value_field)
		// Built only on first creation, since the retained instance keeps it, so later changes to
		// enabled do not alter the list.
		if (!::adapter.isInitialized)
		{
			adapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_item,
					OpenVpnConfig.create(null, enabled))
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		}
		spinner.adapter = adapter
		setPositiveButton(android.R.string.ok) {
			// Example: option "ping" with typed " 10 " gives entry "ping 10".
			entry = String.format("%s %s",
					spinner.selectedItem, valueField.text.toString().trim())
			notifyCallback()
			dismiss()
		}
		setNegativeButton(android.R.string.cancel)
		if (savedInstanceState == null)
		{
			// The entry is stored as "<option> <value>"
			var value = ""
			// Splits at the first space only: "a b c" gives option "a" and value "b c"; with no
			// space the whole entry is the option and the value stays empty.
			val parts: Array<String> = entry.trim().split(Regex(" "), 2).toTypedArray()
			var option = entry.trim()
			if (parts.size == 2)
			{
				option = parts[0]
				value = parts[1]
			}
			val position = adapter.getPosition(option)
			// An option missing from the adapter leaves the spinner at its default selection.
			if (position >= 0)
				spinner.setSelection(position)
			valueField.setText(value)
		}
		
		
		return view
	}
	
	override fun onDestroyView() { super.onDestroyView() }
}
