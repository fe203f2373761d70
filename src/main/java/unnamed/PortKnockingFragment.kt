package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import it.valrevan.edit.EditPortKnockingListActivity

class PortKnockingFragment: BaseDialogFragment<PortKnockingFragment>() {
    companion object {
    }

    var knockSequence: EditPortKnockingListActivity.KnockStep? = null

    private lateinit var protocolSpinner: Spinner
    private lateinit var portField: TextView

    private lateinit var hintView: TextView

    /**
     * Text that is not an integer reads as 0, so blank or non-numeric input always fails. Spinner
     * position 3 only needs a positive value, while the other positions need 1..65535. For
     * example, 70000 passes at position 3 but fails at position 0.
     */
    fun isPortValid(): Boolean {
        val port: Int = try {
            portField.text.toString().trim { it <= ' ' }.toInt()
        } catch (e: Exception) { 0 }

        var mustReturn = false
        val mustShowError: Boolean
        val errorText: String

        if (protocolSpinner.selectedItemPosition == 3) {
            mustShowError = port <= 0
            errorText = resources.getString(R.string.empty_port)
        } else {
            mustShowError = port <= 0 || port > 65535
            errorText = resources.getString(R.string.invalid_port, 1, 65535)
        }

        if(mustShowError) {
            mustReturn = false
            portField.error = errorText
            AppUtils.requestFocusOnParent(portField)
        }
        else
            mustReturn = true
        return mustReturn
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setTitle(getString(R.string.nodeview_title))

        val view = inflater.inflate(R.layout.port_knock_detail, container)

        // Without a caller-supplied step, a fresh KnockStep is edited and the OK handler relies on
        // it being non-null.
        if (knockSequence == null)
            knockSequence = EditPortKnockingListActivity.KnockStep()

        protocolSpinner = view.findViewById(R.id.ipversion)
        hintView = view.findViewById(R.id.hint)
        portField = view.findViewById(R.id.port)

        protocolSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, position: Int, id: Long) {
                // The preset for position 2 is written only into an empty field, so an amount that
                // was loaded or typed is kept.
                if (position == 3) {
                    hintView.setText(R.string.hint_reserved)
                } else if (position == 2) {
                    hintView.setText(R.string.hint_icmp)
                    if (portField.length() == 0)
                        portField.text = "56"
                } else
                    hintView.setText(R.string.hint_udp_tcp);
            }
        }

        setPositiveButton(R.string.ok, object: View.OnClickListener{
            override fun onClick(v: View) {
                if (isPortValid()) {
                    when(protocolSpinner.selectedItemPosition) {
                        // These positions and chars must stay aligned with the reverse mapping in
                        // the savedInstanceState block below.
                        0 -> knockSequence!!.type = 'U'
                        1 -> knockSequence!!.type = 'T'
                        2 -> knockSequence!!.type = 'I'
                        3 -> knockSequence!!.type = 'P'
                    }
                    // This cannot throw, because isPortValid has just parsed the same trimmed text
                    // successfully.
                    knockSequence!!.amount = portField.text.toString().trim({ it <= ' ' }).toInt()
                    notifyCallback()
                    dismiss()
                }
            }
        });

        setNegativeButton(R.string.cancel)

        // Fields are seeded only on first creation, so restored widget state is not overwritten
        // after recreation. An unknown type falls back to position 0, and an amount of 0 or less
        // leaves the field blank.
        if(savedInstanceState == null) {
            val protocol = when(knockSequence!!.type) {
                'U' -> 0
                'T' -> 1
                'I' -> 2
                'P' -> 3
                else -> 0
            }

            protocolSpinner.setSelection(protocol)
            portField.text = if(knockSequence!!.amount > 0) knockSequence!!.amount.toString() else ""
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
