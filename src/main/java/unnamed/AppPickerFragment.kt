/*
 * Shows a dialog that lists installed apps so the user can pick one or, with multi-choice on,
 * several, and hands the result back through the dialog callback. A background task builds one
 * entry per app and publishes each as soon as it is built. On the main thread, each entry goes
 * into the adapter's full list and, if it matches the current query, into its visible list. The
 * search view rebuilds the visible list from the full one on every keystroke. A tap, or the "use"
 * action in multi-select, stores the package names in the public fields and then calls
 * notifyCallback before dismiss, so the callback can read them.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView

class AppPickerFragment : BaseDialogFragment<AppPickerFragment>() {

    private val intent: Intent? = null
    private lateinit var progressBar: ProgressBar
    private lateinit var searchView: SearchView
    private lateinit var listView: ListView
    private var cache: HashMap<Any, Any>? = null
    private var multiChoice = false
    /**
     * Packages left out of the list, matched by exact package name. setExcludedPackages replaces
     * the whole list, and the load task gets it once in onCreateView, so a later replacement
     * doesn't reach a load already running.
     */
    private var excludedPackages: MutableList<String> = mutableListOf()
    private lateinit var loadTask: AppLoadTask
    private lateinit var adapter: AppAdapter
    /**
     * Set only by a single tap; the multi-select path fills only selectedPackages.
     */
    var selectedPackage = ""
    /**
     * Filled by both paths: a one-element list after a tap, or the checked packages after the
     * "use" action.
     */
    @JvmField var selectedPackages: List<String> = mutableListOf()

    init {
        // Kept over a rotation with its callback, as the pages that open it
        retainInstance()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setTitle(getString(R.string.app_picker_title))
        // A picker the system recreated (e.g. after a rotation) gets these from its arguments.
        arguments?.let { multiChoice = it.getBoolean("multiChoice"); setExcludedPackages(it.getStringArrayList("excluded")) }
        val v = inflater.inflate(R.layout.fragment_app_picker, container)
        progressBar = v.findViewById(R.id.progressBar)
        searchView = v.findViewById(R.id.searchView)
        listView = v.findViewById(R.id.listView)
        // Modal multi-select: a long press starts an action mode whose title shows the checked
        // count. Outside that mode a plain tap still reaches the item click listener below and
        // picks a single app.
        if (multiChoice) {
            listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE_MODAL
            listView.setMultiChoiceModeListener(object : AbsListView.MultiChoiceModeListener {
                override fun onItemCheckedStateChanged(mode: ActionMode?, position: Int, id: Long, checked: Boolean) {
                    mode?.title = listView.checkedItemCount.toString()
                }

                override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                    mode?.menuInflater?.inflate(R.menu.menu_admin_mode, menu)
                    mode?.title = listView.checkedItemCount.toString()
                    // With the search view hidden, the query can't change while items are checked,
                    // so checked positions keep pointing at the same visible entries.
                    searchView.visibility = View.INVISIBLE
                    return true
                }

                override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false

                override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                    if (item?.itemId == R.id.action_use) {
                        val packs = mutableListOf<String>()
                        // A sparse map from list position to checked state; an unchecked item can
                        // stay in it with a false value, hence the valueAt test. Keys index
                        // visibleEntries, so checked positions 0 and 3 give the first and fourth
                        // rows shown.
                        val positions = listView.checkedItemPositions
                        for (i in 0 until positions.size()) {
                            if (positions.valueAt(i)) {
                                packs.add(adapter.getEntry(positions.keyAt(i)).packageName)
                            }
                        }
                        selectedPackages = packs
                        notifyCallback()
                        dismiss()
                    }
                    return false
                }

                override fun onDestroyActionMode(mode: ActionMode?) {
                    searchView.visibility = View.VISIBLE
                }
            })
        }
        listView.setOnItemClickListener { _, _, position, _ ->
            selectedPackage = adapter.getEntry(position).packageName
            selectedPackages = mutableListOf(selectedPackage)
            notifyCallback()
            dismiss()
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Lowercased to match searchKey. Typing "Sample" gives "sample", which matches an
                // entry labelled Notes with package org.sample.notes because its key is
                // "notesorg.sample.notes".
                adapter.query = newText.lowercase()
                if (adapter.query.isEmpty()) {
                    // A fresh copy, so later adds to visibleEntries don't land in allEntries.
                    adapter.visibleEntries = ArrayList(adapter.allEntries)
                } else {
                    adapter.visibleEntries.clear()
                    for (entry in adapter.allEntries) {
                        if (entry.matchesQuery(adapter.query)) {
                            adapter.visibleEntries.add(entry)
                        }
                    }
                }
                adapter.notifyDataSetChanged()
                return false
            }

            override fun onQueryTextSubmit(query: String) = false
        })
        // The adapter has to exist before the task starts, since each progress update writes to
        // it.
        adapter = AppAdapter()
        listView.adapter = adapter
        loadTask = AppLoadTask()
        // The exclusion list arrives in the task as its first vararg element.
        loadTask.execute(excludedPackages)
        setNegativeButton(R.string.cancel)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The dialog resizes for the keyboard instead of being covered by it, and the keyboard
        // starts hidden even though the search view is on screen.
        dialog?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
    }

    /**
     * Copies the names into a new list; null leaves nothing excluded.
     */
    fun setExcludedPackages(pkgs: List<String>?) {
        excludedPackages = mutableListOf()
        pkgs?.let { excludedPackages.addAll(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        cache?.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        // cancel(false) doesn't interrupt the worker. The loop sees isCancelled before its next
        // app and stops, and onPostExecute is then not called.
        loadTask.cancel(false)
    }

    private inner class AppLoadTask : AsyncTask<List<String>, AppEntry, Void>() {

        private fun loadApps(vararg excluded: List<String>): Void? {
            // Throws if the fragment is detached while loading.
            val context = context!!
            val pm = context.packageManager
            val intent = intent
            if (intent != null) {
                val resolveInfos = pm.queryIntentActivities(intent, 0)
                val exPkg = excluded[0]
                for (resolveInfo in resolveInfos) {
                    if (isCancelled) {
                        return null
                    }
                    // An app whose ApplicationInfo can't be read is skipped without a row.
                    if (!exPkg.contains(resolveInfo.activityInfo.packageName)) {
                        try {
                            val applicationInfo = pm.getApplicationInfo(resolveInfo.activityInfo.packageName, 0)
                            publishProgress(AppEntry(pm, applicationInfo))
                        } catch (ex: Exception) {
                        }
                    }
                }
            } else {
                val appInfo = pm.getInstalledApplications(0)
                val exPkg = excluded[0]
                // All installed applications are offered, not only launchable ones.
                for (info in appInfo) {
                    if (isCancelled) {
                        break
                    }
                    if (!exPkg.contains(info.packageName)) {
                        publishProgress(AppEntry(pm, info))
                    }
                }
            }
            return null
        }

        override fun doInBackground(vararg excluded: List<String>) = loadApps(*excluded)

        /**
         * Runs on the main thread, so the adapter lists change only there. A new entry is shown at
         * once only if it passes the query typed so far.
         */
        override fun onProgressUpdate(vararg values: AppEntry) {
            val entry = values[0]
            adapter.allEntries.add(entry)
            if (adapter.query.isEmpty() || entry.matchesQuery(adapter.query)) {
                adapter.visibleEntries.add(entry)
            }
            adapter.notifyDataSetChanged()
        }

        override fun onPostExecute(result: Void?) {
            // Reached only when the task finishes without being cancelled.
            progressBar.visibility = View.INVISIBLE
        }
    }

    inner class AppAdapter : BaseAdapter() {

        val allEntries: MutableList<AppEntry> = mutableListOf()
        var visibleEntries: MutableList<AppEntry> = mutableListOf()
        var query = ""

        /**
         * Positions refer to the filtered list, not allEntries.
         */
        fun getEntry(position: Int) = visibleEntries[position]

        override fun getCount() = visibleEntries.size

        override fun getItem(position: Int) = getEntry(position)

        /**
         * The id is the row's position in the filtered list, so it changes when the query changes.
         */
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
            var holder: ViewHolder
            // A recycled row carries the ViewHolder set below in its tag, so its views aren't
            // looked up again. Every row this adapter inflates gets one.
            val v = if (view == null) {
                val inflater = LayoutInflater.from(context)
                val view2 = inflater.inflate(R.layout.fragment_app_picker_entry, parent, false)
                holder = ViewHolder()
                holder.icon = view2.findViewById(R.id.icon)
                holder.title = view2.findViewById(R.id.title)
                holder.subtitle = view2.findViewById(R.id.subtitle)
                view2.tag = holder
                view2
            } else {
                holder = (view.tag as? ViewHolder)!!
                view
            }
            val entry = visibleEntries[position]
            holder.icon.setImageDrawable(entry.icon)
            holder.title.text = entry.label
            holder.subtitle.text = entry.packageName
            return v
        }

        private inner class ViewHolder {
            lateinit var icon: ImageView
            lateinit var title: TextView
            lateinit var subtitle: TextView
        }
    }

    class AppEntry : Comparable<AppEntry> {
        @JvmField var icon: Drawable? = null
        lateinit var label: String
        /**
         * In compareTo a selected entry orders after an unselected one, whatever the labels.
         */
        @JvmField var selected: Boolean
        lateinit var packageName: String
        /**
         * Lowercased label followed by lowercased package name, searched by substring in
         * matchesQuery.
         */
        private lateinit var searchKey: String

        constructor(context: Context, pkgName: String) {
            packageName = pkgName
            try {
                val pm = context.packageManager
                val ai = pm.getApplicationInfo(pkgName, 0)
                label = pm.getApplicationLabel(ai).toString()
                icon = pm.getApplicationIcon(ai)
            } catch (e: Exception) {
                label = packageName
            }
            searchKey = label.lowercase() + packageName.lowercase()
            selected = false
        }

        /**
         * Used by the load task, which already holds the ApplicationInfo, so no lookup by name is
         * needed. Failures fall back as in the other constructor.
         */
        constructor(pm: PackageManager, info: ApplicationInfo) {
            packageName = info.packageName
            try {
                label = pm.getApplicationLabel(info).toString()
                icon = pm.getApplicationIcon(info)
            } catch (e: Exception) {
                label = packageName
            }
            searchKey = label.lowercase() + packageName.lowercase()
            selected = false
        }

        fun matchesQuery(query: String) = searchKey.contains(query)

        /**
         * A selected "alpha" against an unselected "Zed" returns 1, so alpha sorts after Zed. Two
         * unselected entries "beta" and "Alpha" compare "beta" with "alpha" and give a positive
         * result.
         */
        override fun compareTo(other: AppEntry) = if (selected && !other.selected) {
            1
        } else if (!selected && other.selected) {
            -1
        } else {
            val firstLabel = label.lowercase()
            val secondLabel = other.label.lowercase()
            firstLabel.compareTo(secondLabel)
        }
    }

    companion object {
        /**
         * Factory for the multi-choice picker; multiChoice must be set before onCreateView, which
         * reads it once. The arguments keep both for a picker the system recreates.
         */
        fun newInstance(excludePkgs: List<String>, callback: ResultCallback<AppPickerFragment>) = AppPickerFragment().apply {
            multiChoice = true
            setExcludedPackages(excludePkgs)
            // Copied into an ArrayList because the Bundle stores string lists only as ArrayList.
            arguments = Bundle().apply { putBoolean("multiChoice", true); putStringArrayList("excluded", ArrayList(excludePkgs)) }
            setCallback(callback)
        }
    }
}
