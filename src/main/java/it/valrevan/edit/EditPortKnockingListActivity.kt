/*
 * Lets the user edit an ordered list of knock steps that arrives as an encoded string in the
 * launching intent, then returns the re-encoded list as the result. Codec turns the list into a
 * colon-separated string and back, KnockAdapter shows and reorders the steps, and
 * PortKnockingFragment dialogs add or replace single steps. A separate check runs the typed ping
 * command through CommandRunTask and shows its output in a dialog. The adapter, set in onCreate,
 * is shared by every listener, so it must exist before any callback fires.
 */
package it.valrevan.edit

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.InputStream
import java.io.Serializable
import it.valrevan.openvpn.R
import unnamed.AppUtils
import unnamed.DividerDecoration
import unnamed.ItemAdapter
import unnamed.PortKnockingFragment
import unnamed.TaskBase

class EditPortKnockingListActivity() : TaskBase() {
    private lateinit var recyclerView: RecyclerView
    private var fab: FloatingActionButton? = null
    private var actionButton: Button? = null

    private lateinit var portInput: AutoCompleteTextView
    private lateinit var adapter: KnockAdapter

    /**
     * One knock step: a type letter plus a number whose meaning depends on the letter. It is
     * Serializable so the whole list can be stored in the saved-state bundle.
     */
    class KnockStep : Serializable {
        @JvmField var amount: Int = 0
        @JvmField var type: Char = 'U'

        companion object {}

        /**
         * Produces the row label shown by KnockViewHolder.bind, e.g. type 'T' with amount 1000
         * gives "1000/TCP".
         */
        override fun toString(): String = when (type) {
            'P' -> "Pause for $amount ms"
            'I' -> "Send ping of $amount bytes"
            'T' -> "$amount/TCP"
            'U' -> "$amount/UDP"
            else -> "Unknown type $type"
        }
    }

    companion object Codec {
        /**
         * Writes each step as its type char followed by its amount, joined by ':'; for [T1000,
         * P500] the result is "T1000:P500", and an empty list gives an empty string.
         */
        fun encode(s: List<KnockStep>): String {
            val sb = StringBuilder()
            if (s.isNotEmpty()) {
                var v = s[0]
                sb.append(v.type)
                sb.append(v.amount)
                for (i in 1 until s.size) {
                    v = s[i]
                    sb.append(':')
                    sb.append(v.type)
                    sb.append(v.amount)
                }
            }
            return sb.toString()
        }
        /**
         * Entries are separated by ':', each is a type char followed by an int value.
         */
        fun decode(x: String?): ArrayList<KnockStep> {
            val r = ArrayList<KnockStep>()
            if (null !== x) {
                // Trailing empty pieces are dropped, so "T1000:P500:" yields two entries.
                val e = x.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                var t : KnockStep

                for (str in e) {
                    // Pieces shorter than two chars, such as a bare "U" or an empty piece between
                    // two colons, are skipped silently.
                    if (str.length < 2)
                        continue
                    t = KnockStep()
                    t.type = str[0]
                    // Everything after the type char must parse as an Int, e.g. "U-5" gives amount
                    // -5; a non-numeric tail makes toInt throw, and nothing here catches it.
                    t.amount = str.substring(1).toInt()
                    r.add(t)
                }
            }
            return r
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private inner class KnockAdapter() : ItemAdapter<KnockStep>() {
        inner class KnockViewHolder(itemView: View) : ItemHolder(itemView) {

            private val titleView: TextView = itemView.findViewById(R.id.text_knock_item)
            private val dragHandle: ImageButton = itemView.findViewById(R.id.drag_handle_btn)

            init {
                // Any touch on the handle starts a drag at once through the activity's adapter,
                // and returning true consumes the touch so the row click does not fire.
                dragHandle.setOnTouchListener { _, _ ->
                    adapter.startDrag(this@KnockViewHolder)
                    true
                }
            }

            override fun bind() {
                titleView.text = item.toString()
            }
        }

        private fun inflateHolder(parent: ViewGroup) = KnockViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.knock_item, parent, false)
        )

        override fun createHolder(parent: ViewGroup): ItemHolder = inflateHolder(parent)
    }

    /**
     * Runs one external command off the main thread while an indeterminate, non-cancelable
     * progress dialog is shown, then replaces it with a dialog holding the command's output.
     */
    class CommandRunTask(private val activity: EditPortKnockingListActivity)
        : AsyncTask<String, Void, String>() {
        private var process: Process? = null
        private var progressDialog: ProgressDialog? = null

        private fun runProcess(vararg commands: String): String {
            // The result starts with the command line joined by spaces, then a blank line, then
            // the process output, e.g. "ping -c 1 x\n\n" followed by the output.
            var str: String = commands[0]

            for (i in 1 until commands.size)
                str += " ${commands[i]}"

            str += "\n\n"

            try {
                // Stderr is merged into stdout so both show up in the result dialog.
                process = ProcessBuilder(commands.asList()).redirectErrorStream(true).start()
                process!!.waitFor()
                val inputStream: InputStream = process!!.inputStream
                var c: Int

                while (true) {
                    c = inputStream.read()
                    if (c == -1) break

                    str += c.toChar()
                }
             } catch (e: Exception) {
                 // On any failure the whole result, including the echoed command line, is replaced
                 // by the exception text.
                 str = e.toString()
             }
            return str
        }

        override fun doInBackground(vararg params: String): String = runProcess(*params)

        override fun onCancelled() {
            super.onCancelled()
            // Cancelling with interrupt destroys the running process; onPostExecute is not called
            // after a cancel, so the orientation is released here.
            try { process?.destroy() } catch (e: Exception) {}
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            val pd = progressDialog
            // The dialog's cancel button clears progressDialog before cancelling, so the output
            // dialog is shown only while the progress dialog is still held.
            if (null !== pd) {
                pd.dismiss()
                AlertDialog.Builder(activity).setTitle(R.string.title_command_result_output)
                        .setMessage(result).setPositiveButton(android.R.string.ok)
                        { _, _ -> progressDialog = null }.show()
            }
        }

        @Suppress("DEPRECATION")
        override fun onPreExecute() {
            super.onPreExecute()
            // Locks the current orientation while the command runs, so a rotation does not
            // recreate the activity this task and its dialog hold. onPostExecute or onCancelled
            // sets it back to sensor.
            activity.requestedOrientation =
                if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            progressDialog = ProgressDialog(activity)
            progressDialog!!.apply {
                setTitle(R.string.title_command_result_output)
                isIndeterminate = true
                setCanceledOnTouchOutside(false)
                setCancelable(false)
                setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel))
                { _, _ -> progressDialog = null; this@CommandRunTask.cancel(true) }
                show()
            }
        }
    }

    /**
     * A position of -1 means a new step is appended; any other position replaces the step at that
     * index.
     */
    private fun showEditDialog(step: KnockStep?, position: Int) { PortKnockingFragment().apply {
            knockSequence = step
            setCallback {
                val fragment = it as PortKnockingFragment
                val seq = fragment.knockSequence
                // Changes are applied only when the dialog was confirmed and it produced a step;
                // otherwise the list stays as it was.
                if (fragment.isPositiveClicked() && null != seq) {
                    if (position == -1) { adapter.addItem(seq) } else { adapter.setItem(position, seq) }
                }
            }
        }.show(supportFragmentManager, "EPKCDF")
    }

    /**
     * Builds the argument list from the typed command, split on single spaces, then appends "-c",
     * "1" and the intent extra "P02"; for the input "ping" this gives ping, -c, 1 and that extra.
     * The extra must be present, since !! throws otherwise.
     */
    private fun runPingCheck() {
        val c = ArrayList<String>()
        val s = portInput.text.toString().split(" ".toRegex())
        c.addAll(s.dropLastWhile { it.isEmpty() })
        c.add("-c")
        c.add("1")
        c.add(intent.getStringExtra("P02")!!)
        CommandRunTask(this).execute(*c.toTypedArray())
    }

    /**
     * Only one of fab and actionButton is ever assigned in onCreate, so safe calls let these
     * helpers serve both layouts.
     */
    private fun showActionButtons() {
        fab?.show()
        actionButton?.visibility = View.VISIBLE
    }

    private fun hideActionButtons() {
        fab?.hide()
        actionButton?.visibility = View.GONE
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.applySavedLocale(this)
        AppUtils.applyTheme(this)
        setContentView(R.layout.activity_edit_port_knocking_list)
        portInput = findViewById(R.id.host_ip_edit)
        portInput.setAdapter(ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
                resources.getStringArray(R.array.knock_port_list)))
        portInput.threshold = 1
        findViewById<View>(R.id.test_ping_btn).setOnClickListener { runPingCheck() }
        recyclerView = findViewById(R.id.item_list)
        // The saved setting picks either a plain add button or the floating action button; both
        // open an empty edit dialog in add mode.
        if (AppUtils.isFloatingButtonsHidden(this)) {
            actionButton = findViewById(R.id.add_item_btn)
            actionButton?.visibility = View.VISIBLE
            actionButton?.setOnClickListener { showEditDialog(null, -1) }
        } else {
            fab = findViewById(R.id.add_item_fab)
            fab?.show()
            fab?.setOnClickListener { showEditDialog(null, -1) }
        }
        adapter = KnockAdapter()
        val layoutManager = object : LinearLayoutManager(this) {
            // When removal leaves the list scrolled to the top, no scroll event may follow, so the
            // buttons hidden by an earlier scroll are shown here again.
            override fun onItemsRemoved(view: RecyclerView, i: Int, i2: Int) {
                super.onItemsRemoved(view, i, i2)
                if (findFirstVisibleItemPosition() == 0) showActionButtons()
            }
        }
        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(DividerDecoration(recyclerView.context))
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Drag reordering scrolls the list, so scroll-driven hiding is skipped while a
                // drag is in progress.
                if (adapter.isDragging()) return
                // Scrolls of two pixels or less either way change nothing; larger downward scrolls
                // hide the add buttons and upward ones show them.
                if (dy > 2) {
                    hideActionButtons()
                } else if (dy < -2) {
                    showActionButtons()
                }
            }
        })
        adapter.itemClickListener = ItemAdapter.ItemClickListener { item, position -> showEditDialog(item, position) }
        adapter.attachTo(recyclerView)
        adapter.setActionModeCallback(recyclerView, object : ActionMode.Callback {
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                // Only the delete item is handled; it removes the selected steps and ends
                // selection mode, which brings the add buttons back through onDestroyActionMode.
                if (item.itemId != R.id.delete_selected_item) return false
                adapter.removeSelected()
                mode.finish()
                return true
            }

            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                mode.menuInflater.inflate(R.menu.edit_list_action_menu, menu)
                hideActionButtons()
                return true
            }

            override fun onDestroyActionMode(mode: ActionMode) { showActionButtons() }

            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean { return false }
        })
        // On a fresh start the list comes from the intent extra and the command field from the
        // saved ping executable; after recreation the list comes from the bundle written in
        // onSaveInstanceState, and the cast gives null when that entry is missing.
        if (null == savedInstanceState) {
            adapter.setItems(Codec.decode(intent.getStringExtra("P01")))
            portInput.setText(AppUtils.getPingExecutable(this))
            portInput.dismissDropDown()
        } else {
            @Suppress("UNCHECKED_CAST")
            adapter.setItems(savedInstanceState.getSerializable("S01") as? ArrayList<KnockStep>)
        }
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.edit_complete_menu, menu)
        return true
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Both cancel and done fall through to finish() below; any other item is passed to the
            // superclass without finishing.
            R.id.cancel -> setResult(Activity.RESULT_CANCELED)
            R.id.done -> {
                val intent = Intent()
                intent.putExtra("P01", Codec.encode(adapter.getItems()))
                // Trim characters <= ' ' from both ends of the entered command
                val text = portInput.text.toString()
                var startIndex = 0
                var endIndex = text.length - 1
                var startFound = false
                // The loop moves startIndex past leading characters up to ' ', then moves endIndex
                // back past trailing ones; for "  ping  " it stops at 2 and 5, giving "ping". For
                // empty or all-blank text the indices cross and an empty string is saved.
                while (startIndex <= endIndex) {
                    val char = text[if (!startFound) startIndex else endIndex]
                    if (!startFound) {
                        if (char <= ' ') {
                            startIndex++
                        } else {
                            startFound = true
                        }
                    } else {
                        if (char <= ' ') {
                            endIndex--
                        } else {
                            break
                        }
                    }
                }
                AppUtils.setPingExecutable(this, text.subSequence(startIndex, endIndex + 1).toString())
                setResult(Activity.RESULT_OK, intent)
            }
            else -> return super.onOptionsItemSelected(item)
        }

        finish()
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The current list, reordering included, is stored so onCreate can restore it instead of
        // re-reading the intent extra.
        outState.putSerializable("S01", adapter.getItems())
        super.onSaveInstanceState(outState)
    }
}
