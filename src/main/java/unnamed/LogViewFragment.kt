/*
 * Shows the selected VpnProfile's log file as a scrolling list without holding its text, by
 * keeping an index of each line's byte offset and byte length. appendNewLines reads forward from
 * the end of the last indexed line, prependOlderLines walks backward from the first, and readLine
 * fetches a line's bytes only when its row is bound. All three share one RandomAccessFile guarded
 * by lock. A FileObserver on the logs directory and scrolling near either end of the list trigger
 * further reads, while pause, resume and selection changes close the reader and rebuild the index.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.FileObserver
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.valrevan.common.saveto.SaveToDeviceStorageActivity
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile

class LogViewFragment : BaseFragment2(), MainTabsFragment.SelectionListener {

    private lateinit var showDateBox: CheckBox
    private lateinit var showTimeBox: CheckBox
    private lateinit var followCheckBox: CheckBox
    private lateinit var logList: RecyclerView
    private lateinit var adapter: LineAdapter
    /**
     * Same list object the adapter was given in setItems, kept in ascending file order, so adding
     * to it and then calling notifyDataSetChanged updates the view.
     */
    private lateinit var lineIndex: ArrayList<LineEntry>

    private var cache: HashMap<Any, Any>? = null
    private var source: VpnProfile? = null

    /**
     * Opened lazily by appendNewLines or prependOlderLines and closed and nulled by closeAndReset;
     * while null, readLine returns an empty string.
     */
    private var reader: RandomAccessFile? = null

    /**
     * Serializes every seek and read on reader, because readLine's seek moves the same file
     * pointer the indexing loops depend on.
     */
    private val lock = Any()

    /**
     * Lazy because the logs directory path needs a context. The observer watches the whole
     * directory, and the path passed to onEvent is relative to it, so it is compared with the bare
     * file name of the selected profile's log.
     */
    private val fileObserver: FileObserver by lazy {
        object : FileObserver(AppUtils.getLogsDir(context!!).absolutePath, FileObserver.CREATE or FileObserver.OPEN or FileObserver.MODIFY) {
            override fun onEvent(event: Int, path: String?) {
                source?.let {
                    if (it.getLogFile(context!!).name == path) {
                        // The index is the adapter's list, so it changes on the list's thread only.
                        logList.post {
                            when (event) {
                                FileObserver.MODIFY -> appendNewLines()
                                // An open or create of the log can mean the file was replaced,
                                // which makes the stored offsets stale, so the index is dropped
                                // and rebuilt from byte 0.
                                FileObserver.OPEN, FileObserver.CREATE -> {
                                    closeAndReset()
                                    appendNewLines()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        enableOptionsMenu()

        val view = inflater.inflate(R.layout.log_view_fragment, container, false)

        showDateBox = view.findViewById(R.id.hide_date)
        showTimeBox = view.findViewById(R.id.hide_time)
        followCheckBox = view.findViewById(R.id.follow)
        logList = view.findViewById(R.id.log_list)

        lineIndex = ArrayList()
        adapter = LineAdapter()
        adapter.setItems(lineIndex)
        val layoutManager = LinearLayoutManager(context)
        logList.layoutManager = layoutManager
        logList.adapter = adapter
        logList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // A negative dy means scrolling up: within five rows of the top older lines are
                // loaded, and any upward scroll turns following off. Scrolling down loads newer
                // lines once the last visible row is within five of the end; for example, with 300
                // lines indexed, row 295 triggers it.
                if (dy < 0) {
                    if (layoutManager.findFirstVisibleItemPosition() <= 5) {
                        prependOlderLines()
                    }
                    followCheckBox.isChecked = false
                } else {
                    if (layoutManager.findLastVisibleItemPosition() >= lineIndex.size - 5) {
                        appendNewLines()
                    }
                }
            }
        })

        // Both preferences are stored through AppUtils, and notifyDataSetChanged rebinds every row
        // so LineHolder.bind reapplies the trimming.
        showDateBox.isChecked = AppUtils.isShowLogDate(context!!)
        showDateBox.setOnCheckedChangeListener { _, isChecked ->
            AppUtils.setShowLogDate(context!!, isChecked)
            adapter.notifyDataSetChanged()
        }
        showTimeBox.isChecked = AppUtils.isShowLogTime(context!!)
        showTimeBox.setOnCheckedChangeListener { _, isChecked ->
            AppUtils.setShowLogTime(context!!, isChecked)
            adapter.notifyDataSetChanged()
        }

        followCheckBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked && adapter.itemCount > 0) {
                scrollToBottom()
            }
        }

        // Set after the listener is attached, but the adapter is still empty at this point, so no
        // scroll happens yet.
        followCheckBox.isChecked = true

        return view
    }

    // Indexes up to 300 further lines after the last indexed one
    private fun appendNewLines() {
        synchronized(lock) {
            // Stopping the observer while reading keeps this fragment's own open of the log from
            // being reported as OPEN and resetting the index mid-read.
            fileObserver.stopWatching()
            var count = 0
            try {
                // When both reader and source are null, the reader!! below throws, the outer catch
                // absorbs it, and count stays 0.
                if (reader == null && source != null) {
                    val file = source!!.getLogFile(context!!)
                    reader = RandomAccessFile(file, "r")
                }
                if (lineIndex.isEmpty()) {
                    reader!!.seek(0)
                } else {
                    val lastEntry = lineIndex[lineIndex.size - 1]

                    // offset + length is the position of the last line's '\n', so one past it is
                    // the next line's first byte; an entry at 100 with length 20 resumes at 121.
                    reader!!.seek((lastEntry.offset + lastEntry.length + 1).toLong())
                }
                var offset = reader!!.filePointer
                var length = 0
                // Only lines ending in '\n' are added, so a trailing partial line is left out and
                // is re-read from the same start once its newline arrives.
                try {
                    while (true) {
                        val ch = reader!!.read()
                        if (ch == -1) break
                        if (ch.toChar() == '\n') {
                            lineIndex.add(LineEntry(offset, length.toShort()))
                            offset = reader!!.filePointer
                            length = 0

                            count += 1

                            // Each call indexes at most 300 lines; further scrolling or MODIFY
                            // events fetch the rest.
                            if (count >= 300) break
                        } else {
                            length += 1
                        }
                    }
                } catch (_: Exception) {
                }
            } catch (_: Exception) {
            }
            // With nothing new there is no refresh and no scroll.
            if (count > 0) {
                // The adapter refresh and scroll are posted to the list's thread.
                logList.post(object : Runnable {
                    override fun run() {
                        adapter.notifyDataSetChanged()
                        if (followCheckBox.isChecked) {
                            scrollToBottom()
                        }
                    }
                })
            }
            fileObserver.startWatching()
        }
    }

    // Reads backwards and indexes up to 300 lines before the first indexed one
    private fun prependOlderLines() {
        synchronized(lock) {
            fileObserver.stopWatching()
            var length = 0
            var count = 0
            try {
                if (reader == null && source != null) {
                    val file = source!!.getLogFile(context!!)
                    reader = RandomAccessFile(file, "r")
                }
                if (lineIndex.isEmpty()) {
                    // The byte at the starting position is never read, because the loop steps back
                    // before each read. This treats that byte as the newline ending the line
                    // above, or as the file's final newline when the index is empty.
                    reader!!.seek(reader!!.length() - 1)
                } else {
                    reader!!.seek((lineIndex[0].offset - 1).toLong())
                }
                try {
                    var offset: Long
                    // Each pass reads the byte before the pointer and steps back onto it. For a
                    // line at 80..98 with its newline at 79, reading from 98 down gives length 19,
                    // then the '\n' at 79 yields an entry at offset 80 with length 19.
                    while (reader!!.filePointer > 0) {
                        reader!!.seek(reader!!.filePointer - 1)
                        val ch = reader!!.read()
                        reader!!.seek(reader!!.filePointer - 1)
                        if (ch.toChar() == '\n') {
                            offset = reader!!.filePointer + 1
                            // Inserting at 0 keeps the index in ascending file order while walking
                            // backward.
                            lineIndex.add(0, LineEntry(offset, length.toShort()))
                            length = 0
                            count += 1
                            if (count >= 300) break
                        } else {
                            length += 1
                        }
                    }

                    // The walk reached byte 0 with counted bytes left over, which form the file's
                    // first line, since it has no newline before it. After a break at 300 lines,
                    // length is 0 and no entry is added.
                    if (length > 0) {
                        lineIndex.add(0, LineEntry(0L, length.toShort()))
                        count += 1
                    }
                } catch (_: Exception) {
                }
            } catch (_: Exception) {
            }
            if (count > 0) {
                logList.post(object : Runnable {
                    override fun run() {
                        adapter.notifyDataSetChanged()
                        if (followCheckBox.isChecked) {
                            scrollToBottom()
                        }
                    }
                })
            }
            fileObserver.startWatching()
        }
    }

    /**
     * Reads the line's bytes, which exclude its newline, at the stored offset under lock and
     * decodes them as UTF-8. Any failure yields an empty string.
     */
    private fun readLine(entry: LineEntry): String {
        var str = ""
        synchronized(lock) {
            try {
                reader!!.seek(entry.offset.toLong())
                val buffer = ByteArray(entry.length)
                reader!!.read(buffer)
                str = String(buffer, Charsets.UTF_8)
            } catch (_: Exception) {
            }
        }
        return str
    }

    /**
     * Copies the whole log file, not just the indexed lines.
     */
    private fun copyLogTo(targetPath: String) {
        AppUtils.copyFile(source!!.getLogFile(context!!), File(targetPath))
    }

    private fun scrollToBottom() {
        if (!lineIndex.isEmpty()) {
            logList.scrollToPosition(lineIndex.size - 1)
        }
    }

    /**
     * The index is cleared and refreshed only when a reader was open; the next append or prepend
     * reopens the file lazily.
     */
    private fun closeAndReset() {
        synchronized(lock) {
            fileObserver.stopWatching()
            if (reader != null) {
                try {
                    reader!!.close()
                } catch (_: Exception) {
                }

                reader = null

                lineIndex.clear()
                logList.post(object : Runnable {
                    override fun run() {
                        adapter.notifyDataSetChanged()
                    }
                })
            }
            fileObserver.startWatching()
        }
    }

    /**
     * Request code 1 is the ACTION_CREATE_DOCUMENT request started from the export menu. The log
     * is copied to the chosen URI in 1024-byte chunks until read returns -1, and any error is
     * shown in a dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1 -> try {
                    val uri = intent?.data
                    FileInputStream(source!!.getLogFile(context!!)).use { fis ->
                        context!!.contentResolver.openOutputStream(uri!!)!!.use { os ->
                            val buffer = ByteArray(1024)
                            var len: Int = fis.read(buffer)
                            while (len > 0) {
                                os.write(buffer, 0, len)
                                len = fis.read(buffer)
                            }
                        }
                    }
                } catch (e: Exception) {
                    DialogUtils.showMessage(this, getString(R.string.error_creating_file), e.toString())
                }
            }
        }
    }

    /**
     * The export menu is inflated only while a profile is selected.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (source != null) {
            inflater.inflate(R.menu.log_view, menu)
        }
    }

    override fun onSelectionChanged(profile: VpnProfile?) {
        if (profile == null) {
            fileObserver.stopWatching()
        }
        // Profiles are compared by identity. A different one resets the index and loads up to 300
        // lines from the end of its log; the same one only picks up lines added since the last
        // read.
        if (source !== profile) {
            source = profile
            closeAndReset()
            prependOlderLines()
            scrollToBottom()
        } else {
            appendNewLines()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Export takes one of two paths. When saving to device storage with the system file
            // browser preference on, the system document creator handles it and the result arrives
            // in onActivityResult. Otherwise, or if starting that activity fails, a copy is shared
            // through a content URI.
            R.id.menu_export -> {
                FilePickerDialog.newShare(getString(R.string.save_log), "text/plain", object : ResultCallback<FilePickerDialog> {
                    override fun onResult(fpd: FilePickerDialog) {
                        if (!fpd.isCancelled()) {
                            val fileName = source!!.name + ".log"
                            if (fpd.isSavingToDeviceStorage() && AppUtils.isUseAndroidFileBrowser(context!!)) {
                                try {
                                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                                    intent.putExtra(Intent.EXTRA_TITLE, fileName)
                                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                                    intent.type = "application/octet-stream"
                                    startActivityForResult(intent, 1)
                                    return
                                } catch (_: Exception) {
                                }
                            }
                            try {
                                // The copy goes into cacheDir/logs. AppUtils.deleteFiles runs on
                                // that directory before the copy is written.
                                val logDir = File(context!!.cacheDir, "logs")
                                logDir.mkdirs()
                                AppUtils.deleteFiles(logDir)
                                val logCopy = File(logDir, fileName)
                                val uri = Uri.Builder()
                                    .scheme("content")
                                    .authority(context!!.packageName + ".fileprovider")
                                    .appendPath("logs")
                                    .appendPath(fileName).build()
                                copyLogTo(logCopy.absolutePath)
                                val intent = Intent(Intent.ACTION_SEND)
                                // Targets the exact package and activity picked in the dialog,
                                // with read permission granted on the URI.
                                intent.setClassName(fpd.selectedPackage, fpd.selectedActivity)
                                intent.type = "text/plain"
                                intent.putExtra(Intent.EXTRA_STREAM, uri)
                                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                // The theme extra is added only when the picked target is
                                // SaveToDeviceStorageActivity.
                                if (SaveToDeviceStorageActivity::class.java.name == fpd.selectedActivity) {
                                    intent.putExtra("P02", AppUtils.getThemeResource(context!!))
                                }
                                startActivity(intent)
                            } catch (_: Exception) {
                                Toast.makeText(activity, R.string.error_sharing_file, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }).show(fragmentManager!!, "SDF")
            }
            else -> return false
        }
        return true
    }

    override fun onStart() {
        super.onStart()
        fileObserver.startWatching()
    }

    override fun onPause() {
        super.onPause()
        fileObserver.stopWatching()
        // Closing here clears the index, so the file is re-indexed on the next read.
        closeAndReset()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        cache?.clear()
    }

    override fun onResume() {
        super.onResume()

        // Only when following is the tail re-indexed here. Otherwise the index stays empty until a
        // file event or selection triggers a read.
        if (followCheckBox.isChecked) {
            closeAndReset()
            if (source != null) {
                prependOlderLines()
                scrollToBottom()
            }
        }

        fileObserver.startWatching()
    }

    override fun onStop() {
        super.onStop()
        fileObserver.stopWatching()
    }

    inner class LineAdapter : ItemAdapter<LineEntry>() {
        inner class LineHolder(itemView: View) : ItemHolder(itemView) {

            private val lineText: TextView = itemView.findViewById(R.id.text)

            override fun bind() {
                // readLine is called for every bind, so each row shown costs a locked seek and
                // read on the log file.
                val text = readLine(item)
                // These substring offsets assume lines start with a 19-character "yyyy-MM-dd HH:mm:ss"
                // stamp followed by a space: the date is characters 0 to 9 and the text begins at 20.
                // Only lines beginning with four digits and '-', as long as the stamp, get this treatment.
                if (Regex("^\\d{4}-.*").matches(text) && text.length >= 19 && (!showDateBox.isChecked || !showTimeBox.isChecked)) {
                    if (showTimeBox.isChecked) {
                        // Time only: dropping the first 11 characters removes the date and its
                        // trailing space.
                        lineText.text = text.substring(11)
                    } else if (showDateBox.isChecked) {
                        // Date only: keeps the 10 date characters, then resumes at index 19, the
                        // space before the message.
                        lineText.text = text.substring(0, 10) + text.substring(19)
                    } else {
                        // Neither box checked: the message starts at index 20, and a line with
                        // only the stamp shows blank.
                        if (text.length > 20) lineText.text = text.substring(20) else lineText.text = ""
                    }
                } else {
                    lineText.text = text
                }
            }
        }


        /**
         * Shared by createHolder and the onCreateViewHolder overload, so both build the same row
         * layout.
         */
        private fun inflateHolder(parent: ViewGroup): LineHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.log_view_list_item, parent, false)
            return LineHolder(view)
        }

        fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            return inflateHolder(parent)
        }

        override fun createHolder(parent: ViewGroup): ItemHolder {
            return inflateHolder(parent)
        }
    }


    /**
     * Holds a line's first byte position in the file and its byte count without the '\n'; both are
     * stored as Int.
     */
    class LineEntry(offset: Long, len: Short) {
        var offset: Int = offset.toInt()
        var length: Int = len.toInt()
    }

    companion object
}
