/*
 * Edits the cipher, digest and ping options of the OpenVpnConfig held by the host activity's task.
 * onCreateView wires the spinners and the checkbox-toggled text fields, then on first creation
 * fetches the settings and calls loadItems to fill the views. confirmDelete checks the checked
 * numeric fields, showing errors only after setActive(true), and commitSelection writes the views
 * back into the settings. The ping fields are read, checked and written only when bit 1 of
 * pingFlags is set.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView

class SecurityStepPage: BaseFragment2(), SelectionHost
{
	// Assigned once in onCreateView and kept across view rebuilds because the instance is
	// retained.
	private lateinit var settings: OpenVpnConfig
	// When false, confirmDelete still fails on bad input but sets no error text and moves no
	// focus.
	private var showErrors = false
	
	private lateinit var cipherSpinner: Spinner
	private lateinit var digestSpinner: Spinner
	private lateinit var timeoutCheckBox: CheckBox
	private lateinit var timeoutText: TextView
	private lateinit var countCheckBox: CheckBox
	private lateinit var countText: TextView
	private lateinit var limitCheckBox: CheckBox
	private lateinit var limitText: TextView
	
	init
	{
		retainInstance()
	}
	
	override fun commitSelection()
	{
		// Every managed field is cleared first, so only options selected now remain; anything not
		// chosen below stays null.
		settings.cipher = null
		settings.auth = null
		settings.pingRestartDisabled = null
		settings.pingInterval = null
		settings.pingCount = null
		settings.pingLimit = null
		
		// Position 0 counts as no choice and leaves the option null.
		if (cipherSpinner.selectedItemPosition > 0)
			settings.cipher = cipherSpinner.selectedItem.toString()
		if (digestSpinner.selectedItemPosition > 0)
			settings.auth = digestSpinner.selectedItem.toString()
		// A null pingFlags counts as 0, so no ping field is written at all.
		val pingFlags = settings.pingFlags ?: 0
		if (pingFlags and 1 == 1)
		{
			// An interval of 0 disables the restart; 3600 is the default and is not stored
			if (timeoutCheckBox.isChecked)
			{
				// Example: text "0" sets pingRestartDisabled, "3600" leaves pingInterval null, and
				// "60" stores 60.
				if (timeoutText.text.toString().trim() != "0")
				{
					if (timeoutText.text.toString().trim() != "3600")
					settings.pingInterval = timeoutText.text.toString().toInt()
				}
				else
					settings.pingRestartDisabled = true
			}
			else
				settings.pingRestartDisabled = true
			
			if (countCheckBox.isChecked)
			{
				// toInt throws NumberFormatException on non-numeric text, which confirmDelete
				// rejects.
				settings.pingCount = countText.text.toString().toInt()
			}
			if (limitCheckBox.isChecked)
			{
				settings.pingLimit = limitText.text.toString().toInt()
			}
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
	{
		val fragmentView = inflater.inflate(R.layout.setting_fragment_3, container, false)
		cipherSpinner = fragmentView.findViewById(R.id.first_cipher_spinner)
		digestSpinner = fragmentView.findViewById(R.id.second_digest_spinner)
		timeoutCheckBox = fragmentView.findViewById(R.id.timeout_checkbox)
		timeoutText = fragmentView.findViewById(R.id.timeout_text)
		countCheckBox = fragmentView.findViewById(R.id.count_checkbox)
		countText = fragmentView.findViewById(R.id.count_text)
		limitCheckBox = fragmentView.findViewById(R.id.limit_checkbox)
		limitText = fragmentView.findViewById(R.id.limit_text)
		
		// Both spinners list OpenVpnConfig's shared arrays, so the indexOfName positions used in
		// loadItems match these adapters.
		val cipherAdapter = ArrayAdapter(context!!,
				android.R.layout.simple_spinner_item, OpenVpnConfig.ciphers)
		cipherAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		cipherSpinner.adapter = cipherAdapter
		
		val digestAdapter = ArrayAdapter(context!!,
				android.R.layout.simple_spinner_item, OpenVpnConfig.digests)
		digestAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		digestSpinner.adapter = digestAdapter
		
		// Each checkbox shows and focuses its text field when checked and hides it when unchecked;
		// the three listeners differ only in their views.
		timeoutCheckBox.setOnCheckedChangeListener { _, checked ->
			if (checked)
			{
				timeoutText.visibility = View.VISIBLE
				AppUtils.requestFocusOnParent(timeoutText)
			}
			else timeoutText.visibility = View.GONE
		}
		countCheckBox.setOnCheckedChangeListener { _, checked ->
			if (checked)
			{
				countText.visibility = View.VISIBLE
				AppUtils.requestFocusOnParent(countText)
			}
			else countText.visibility = View.GONE
		}
		limitCheckBox.setOnCheckedChangeListener { _, checked ->
			if (checked)
			{
				limitText.visibility = View.VISIBLE
				AppUtils.requestFocusOnParent(limitText)
			}
			else limitText.visibility = View.GONE
		}
		// Settings are read from the host activity and loaded into the views only while they are
		// not held yet, not when a retained instance rebuilds its view.
		if (!::settings.isInitialized)
		{
			// Throws a NullPointerException unless the activity is an AbstractTask whose task is
			// an OpenVpnConfig.
			settings = ((activity as? AbstractTask)!!.task as? OpenVpnConfig)!!
			loadItems()
		}

		return fragmentView
	}
	
	override fun setActive(value: Boolean)
	{
		showErrors = value
	}

	override fun isActive() = showErrors
	
	// Empty or non-numeric text counts as 0, so it fails like any value at or below 0; all failing
	// fields get errors, but only the first gets focus.
	override fun confirmDelete(): Boolean
	{
		var success = true
		val pingFlags = settings.pingFlags ?: 0
		if (pingFlags and 1 == 1)
		{
			if (timeoutCheckBox.isChecked)
			{
				if ((timeoutText.text.toString().toIntOrNull() ?: 0) <= 0)
				{
					if (showErrors)
					{
						timeoutText.error = resources.getString(R.string.not_a_valid_number)
						AppUtils.requestFocusOnParent(timeoutText)
					}
					success = false
				}
			}
			if (countCheckBox.isChecked)
			{
				if ((countText.text.toString().toIntOrNull() ?: 0) <= 0)
				{
					if (showErrors)
					{
						countText.error = resources.getString(R.string.not_a_valid_number)
						// success is still true only when no earlier field failed, so focus stays
						// on the first bad field.
						if (success)
							AppUtils.requestFocusOnParent(countText)
					}
					success = false
				}
			}
			if (limitCheckBox.isChecked)
			{
				if ((limitText.text.toString().toIntOrNull() ?: 0) <= 0)
				{
					if (showErrors)
					{
						limitText.error = resources.getString(R.string.not_a_valid_number)
						if (success)
							AppUtils.requestFocusOnParent(limitText)
					}
					success = false
				}
			}
		}
		return success
	}
	
	override fun loadItems()
	{
		// An unset cipher or digest leaves its spinner where it is.
		settings.cipher?.let {
			cipherSpinner.setSelection(OpenVpnConfig.CryptoOption.indexOfName(OpenVpnConfig.ciphers, it))}
		settings.auth?.let {
			digestSpinner.setSelection(OpenVpnConfig.CryptoOption.indexOfName(OpenVpnConfig.digests, it))}
		val pingFlags = settings.pingFlags ?: 0
		if (pingFlags and 1 == 1)
		{
			// The box is checked unless restart is disabled; with no stored interval the text
			// shows 3600, the default that commitSelection leaves unstored.
			timeoutCheckBox.isChecked = settings.pingRestartDisabled != true
			timeoutText.text =
					if (settings.pingInterval != null)
						settings.pingInterval.toString()
					else ("3600")
			// Count and limit text is filled only when a value is stored; otherwise the field
			// keeps its current text.
			countCheckBox.isChecked = settings.pingCount != null
			if (countCheckBox.isChecked)
				countText.text = settings.pingCount.toString()
			limitCheckBox.isChecked = settings.pingLimit != null
			if (limitCheckBox.isChecked)
				limitText.text = settings.pingLimit.toString()
		}
	}
	
	override fun onDestroyView() { super.onDestroyView() }
}
