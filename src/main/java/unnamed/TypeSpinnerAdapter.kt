package unnamed

import android.content.Context
import android.widget.ArrayAdapter
import it.valrevan.openvpn.R

/** The authentication types of editor step 2, each standing for its type bits (OpenVpnConfig.type). */
class TypeSpinnerAdapter(context: Context) :
    ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, context.resources.getStringArray(R.array.auth_types)) {

    /**
     * Parallel to auth_types: the value at a position belongs to the label at the same position.
     */
    private val values = context.resources.getIntArray(R.array.auth_type_values)

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    /**
     * A negative position, such as no selection, reads the first value.
     */
    fun getItemValue(position: Int): Int = values[maxOf(position, 0)]

    /**
     * A value not in the list selects position 0.
     */
    fun getPosition(value: Int): Int = maxOf(values.indexOf(value), 0)
}
