/*
 * Shows the saved VPN profiles in a list and hands every profile action to the host activity
 * through the ProfileActions interface, which the activity must implement because most calls force
 * the cast with !!. The layout decides between two modes: in two-pane mode the list keeps a single
 * selection and opens the chosen profile beside it, while in single-pane mode long selection
 * starts an action mode (credentials, edit, share, select all) and a floating button opens a menu
 * for adding or importing profiles. Between onResume and onPause the fragment listens to
 * connection-state broadcasts and to profile-list changes. onChanged reloads the adapter and, in
 * two-pane mode, reopens a profile. onProfileStatus marks the connected profile's row and scrolls
 * once to pendingProfile.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import it.valrevan.main.ImportOvpnActivity
import unnamed.TunnelConnector.ConnectionState
import it.valrevan.vpnservice.VpnClientService
import java.util.ArrayList

/**
 * Receives onProfileStatus, onChanged and onProfileRemoved only while resumed, because onResume
 * registers it with both sources and onPause removes it.
 */
class MainFragment : BaseFragment2(), StateReceiver.Listener, ProfileManager.ChangeListener {

    /**
     * Host-activity contract; a host that does not implement it makes the forced casts below
     * throw, except in the item click handler, which catches the exception.
     */
    interface ProfileActions {
        fun onProfileChecked(profile: VpnProfile)
        fun onProfileUnchecked(profile: VpnProfile)
        fun onProfileDeleted()
        fun onImportRequested()
        fun editProfile(profile: VpnProfile?, selectAfterImport: Boolean)
        fun openProfile(profile: VpnProfile?)
        fun exportProfiles(profiles: ArrayList<VpnProfile>)
        fun selectByUuid(uuid: String)
    }

    private var fab: FloatingActionButton? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: VpnAppAdapter? = null
    private var isTwoPane: Boolean = false
    /**
     * Read and cleared by the next onProfileStatus, which scrolls to this profile if it is off
     * screen; it is one-shot even when the profile is not in the list.
     */
    var pendingProfile: VpnProfile? = null
    /**
     * UUID stored by selectProfile; in two-pane mode onChanged tries this profile first when
     * picking which one to open.
     */
    private var selectedId: String? = null

    /**
     * Lazy so that context is read on first use in onResume, when the fragment is attached, not at
     * construction.
     */
    private val mBroadcastReceiver by lazy { StateReceiver(context!!, this) }

    /**
     * Each compound button in the list must carry its VpnProfile as its tag; a missing or
     * different tag throws here.
     */
    private val checkedListener = CompoundButton.OnCheckedChangeListener { button, isChecked ->
        val profile = (button.tag as? VpnProfile)!!
        if (isChecked) {
            (activity as? ProfileActions)!!.onProfileChecked(profile)
        } else {
            (activity as? ProfileActions)!!.onProfileUnchecked(profile)
        }
    }

    init {
        retainInstance()
    }

    /**
     * Builds the list and wires either single-choice mode or action mode, chosen by the
     * use_two_pane resource.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        enableOptionsMenu()
        val view = inflater.inflate(R.layout.fragment_app_list, container, false)
        recyclerView = view.findViewById(R.id.list)
        isTwoPane = resources.getBoolean(R.bool.use_two_pane)
        val context = this.context!!
        val adapter = VpnAppAdapter(context, checkedListener)
        this.adapter = adapter
        // After rows are removed, the floating button is shown again if the list is scrolled back
        // to its first item.
        val linearLayoutManager = object : LinearLayoutManager(context) {
            override fun onItemsRemoved(view: RecyclerView, positionStart: Int, itemCount: Int) {
                super.onItemsRemoved(view, positionStart, itemCount)
                // Back at the top of the list: bring the button back
                if (this.findFirstVisibleItemPosition() == 0)
                    showFab(this@MainFragment)
            }
        }
        val recyclerView = recyclerView!!
        recyclerView.adapter = adapter
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.addItemDecoration(DividerDecoration(recyclerView.context))
        adapter.itemClickListener = object : ItemAdapter.ItemClickListener<VpnProfile> {
            override fun onItemClick(item: VpnProfile, position: Int) {
                try {
                    (activity as? ProfileActions)!!.openProfile(item)
                } catch (_: Exception) {
                }
            }
        }
        // Two-pane keeps one selected row as the detail target; single-pane uses multi-selection
        // tied to an action mode instead.
        if (isTwoPane) {
            adapter.enableSingleChoice()
        } else {
            adapter.setActionModeCallback(recyclerView, object : ActionMode.Callback {
                override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                    mode.menuInflater.inflate(R.menu.options_vpn_list_multiselect, menu)
                    hideFab(this@MainFragment)
                    // This selection listener lives only as long as the action mode;
                    // onDestroyActionMode sets it back to null.
                    getAdapter(this@MainFragment).setSelectionListener(object : ItemAdapter.SelectionListener<VpnProfile> {
                        override fun onSelectionChanged() {
                            // Editing works on a single profile only
                            mode.menu.findItem(R.id.action_edit).isVisible =
                                getAdapter(this@MainFragment).selectedItems.size() <= 1
                        }
                    })
                    // Each action mode starts with nothing selected.
                    getAdapter(this@MainFragment).clearSelection()
                    return true
                }
                override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                    val id = item.itemId
                    // Applies one username and password pair to every selected profile and saves
                    // each one. Example: username "u" with an empty password sets login "u" and
                    // clears the password; an empty username clears both, whatever password was
                    // typed.
                    if (id == R.id.action_auth) {
                        val dialog = UserPassFragment.newInstance(getString(R.string.menu_auth),
                            object : ResultCallback<UserPassFragment> {
                                override fun onResult(result: UserPassFragment) {
                                    if (result.isPositiveClicked()) {
                                        val profiles = getAdapter(this@MainFragment).selectedItems
                                        val size = profiles.size()
                                        // Walks the selection by index, 0 until size, reading each
                                        // value with valueAt; null entries are skipped.
                                        for (i in 0 until size) {
                                            val profile = profiles.valueAt(i)
                                            if (profile != null) {
                                                if (result.getUsername().length > 0) {
                                                    profile.login = result.getUsername()
                                                    if (result.getPassword().length > 0) {
                                                        profile.password = result.getPassword()
                                                    } else {
                                                        profile.password = null
                                                    }
                                                } else {
                                                    profile.login = null
                                                    profile.password = null
                                                }
                                                profile.save(this@MainFragment.context!!)
                                            }
                                        }
                                    }
                                    // Ends the action mode on both positive and negative results,
                                    // so the selection is dropped either way.
                                    mode.finish()
                                }
                            })
                        dialog.show(requireFragmentManager(), "UADF")
                        return true
                    }
                    if (id == R.id.action_select_all) {
                        getAdapter(this@MainFragment).selectAll()
                        return true
                    }
                    if (id == R.id.action_edit) {
                        // Edits only the first selected profile; the edit item is hidden once more
                        // than one row is selected.
                        val profiles = getAdapter(this@MainFragment).selectedItems
                        if (profiles.size() > 0) {
                            (activity as? ProfileActions)!!.editProfile(profiles.valueAt(0), false)
                        }
                        mode.finish()
                        return true
                    }
                    if (id == R.id.action_share) {
                        val profiles = getAdapter(this@MainFragment).selectedItems
                        val list = arrayListOf<VpnProfile>()
                        val size = profiles.size()
                        for (i in 0 until size)
                            list.add(profiles.valueAt(i))
                        (activity as? ProfileActions)!!.exportProfiles(list)
                        mode.finish()
                        return true
                    }
                    return false
                }
                // Returning false tells the framework the menu was not changed.
                override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                    return false
                }
                override fun onDestroyActionMode(mode: ActionMode) {
                    getAdapter(this@MainFragment).setSelectionListener(null)
                    showFab(this@MainFragment)
                }
            })
        }
        // The floating button exists only in single-pane mode and when AppUtils does not report
        // floating buttons as hidden. Otherwise fab stays null and the ?. calls to show and hide
        // do nothing.
        if (!isTwoPane) {
            val context2 = this.context!!
            if (!AppUtils.isFloatingButtonsHidden(context2)) {
                fab = view.findViewById<FloatingActionButton>(R.id.fab)
                fab?.show()
                fab?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(clicked: View) {
                        // The popup is anchored to the floating button and uses the same handler
                        // as the options menu, so both offer the same actions.
                        val popupMenu = PopupMenu(activity, getFab(this@MainFragment))
                        val menu = popupMenu.menu
                        popupMenu.menuInflater.inflate(R.menu.options_vpn_profile, menu)
                        configureMenu(menu)
                        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                            override fun onMenuItemClick(item: MenuItem): Boolean {
                                return handleMenuItem(this@MainFragment, item.getItemId())
                            }
                        })
                        popupMenu.show()
                    }
                })
            }
        }
        return view
    }

    /**
     * Helpers reach the fragment's private fields from anonymous listeners; getAdapter throws if
     * called before onCreateView has set the adapter.
     */
    companion object {
        private fun getFab(fragment: MainFragment): FloatingActionButton? {
            return fragment.fab
        }

        private fun handleMenuItem(fragment: MainFragment, itemId: Int): Boolean {
            return fragment.handleMenuAction(itemId)
        }

        private fun hideFab(fragment: MainFragment) {
            fragment.fab?.hide()
        }

        private fun getAdapter(fragment: MainFragment): VpnAppAdapter {
            return fragment.adapter!!
        }

        private fun showFab(fragment: MainFragment) {
            fragment.fab?.show()
        }
    }

    /**
     * Registers the listener while holding the listeners lock, then calls onChanged to pick up
     * changes made while the fragment was paused.
     */
    override fun onResume() {
        super.onResume()
        if (!isTwoPane) {
            adapter!!.clearSelection()
        }
        mBroadcastReceiver.register(false)
        synchronized(ProfileManager.instance.listeners) {
            ProfileManager.instance.listeners.add(this)
        }
        onChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return handleMenuAction(item.itemId)
    }

    /**
     * Shared by the options menu and the popup; returns true for each id handled here and false
     * otherwise.
     */
    private fun handleMenuAction(itemId: Int): Boolean {
        if (itemId == R.id.action_vld) {
            // The picker callback edits the result of getCopy() rather than the picked profile
            // itself; it does nothing if nothing was picked.
            ProfilePickerFragment.Companion.newInstance(getString(R.string.menu_add_vld), object : ResultCallback<ProfilePickerFragment> {
                override fun onResult(result: ProfilePickerFragment) {
                    if (result.selectedItem != null) {
                        val actions = (activity as? ProfileActions)!!
                        val profile = result.selectedItem!!.getCopy()
                        actions.editProfile(profile, false)
                    }
                }
            }).show(requireFragmentManager(), "VLD")
            return true
        }
        if (itemId == R.id.action_add_openvpn) {
            (activity as? ProfileActions)!!.editProfile(ProfileManager.Profiles.createProfile("ovpn"), false)
            return true
        }
        if (itemId == R.id.action_add_sstp) {
            (activity as? ProfileActions)!!.editProfile(ProfileManager.Profiles.createProfile("sstp"), false)
            return true
        }
        if (itemId == R.id.action_add_opnc) {
            (activity as? ProfileActions)!!.editProfile(ProfileManager.Profiles.createProfile("opnc"), false)
            return true
        }
        if (itemId == R.id.action_import) {
            (activity as? ProfileActions)!!.onImportRequested()
            return true
        }
        if (itemId == R.id.action_import_ovpn) {
            val intent = Intent(activity, ImportOvpnActivity::class.java)
            // Request code 1 is not checked in onActivityResult; any OK result carrying a profile
            // under "P01" opens in the editor.
            startActivityForResult(intent, 1)
            return true
        }
        return false
    }

    /**
     * Any OK result that carries a VpnProfile under "P01" opens in the editor with
     * selectAfterImport set to true. A missing extra or an extra of another type turns into null
     * through as? and is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            val vpnProfile = data.getSerializableExtra("P01") as? VpnProfile
            if (vpnProfile != null) {
                (activity as? ProfileActions)!!.editProfile(vpnProfile, true)
            }
        }
    }

    /**
     * Returns early when detached. Any exception from reloading or opening the profile is
     * swallowed, so a failed refresh leaves the list as it was.
     */
    override fun onChanged() {
        val fragmentActivity = activity ?: return
        fragmentActivity.invalidateOptionsMenu()
        try {
            adapter!!.reload()
            if (isTwoPane) {
                // Keep the last selection, else the active profile, else the first one
                var position = adapter!!.indexOfPackage(selectedId)
                if (position == -1) {
                    val profile = VpnClientService.HELPER.activeProfile
                    if (profile != null) {
                        position = adapter!!.indexOfPackage(profile.uuid)
                    } else if (adapter!!.getItemCount() > 0) {
                        position = 0
                    }
                }
                if (position != -1) {
                    (activity as? ProfileActions)!!.openProfile(adapter!!.getItem(position))
                } else {
                    (activity as? ProfileActions)!!.openProfile(null)
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * A null profile is passed on as an empty UUID string.
     */
    override fun onProfileRemoved(profile: VpnProfile?) {
        (activity as? ProfileActions)!!.selectByUuid(profile?.uuid ?: "")
    }

    /**
     * Checks the row of the reported profile and redraws it; a null profile, or one not in the
     * list, clears the whole selection instead.
     */
    override fun onProfileStatus(profile: VpnProfile?, state: ConnectionState) {
        var position = -1
        if (profile != null) {
            position = adapter!!.indexOfPackage(profile.uuid)
        }
        if (position != -1) {
            adapter!!.setItemChecked(position, true)
            adapter!!.notifyItemChanged(position)
        } else {
            adapter!!.clearSelection()
        }
        if (pendingProfile != null) {
            position = adapter!!.indexOfPackage(pendingProfile?.uuid)
            if (position != -1) {
                val layoutManager = recyclerView!!.layoutManager as LinearLayoutManager
                // Scrolls only when the pending profile is outside the range of rows now visible,
                // so a visible row does not move.
                if (position < layoutManager.findFirstVisibleItemPosition() || position > layoutManager.findLastVisibleItemPosition()) {
                    recyclerView!!.smoothScrollToPosition(position)
                }
            }
            pendingProfile = null
        }
    }

    /**
     * Mirrors onResume so that no broadcasts or profile changes reach the fragment while it is
     * paused.
     */
    override fun onPause() {
        super.onPause()
        mBroadcastReceiver.unregister()
        synchronized(ProfileManager.instance.listeners) {
            ProfileManager.instance.listeners.remove(this)
        }
    }

    /**
     * The "vld" entry is enabled only when the adapter reports a non-empty selection; the add and
     * import entries are always shown.
     */
    fun configureMenu(menu: Menu) {
        menu.findItem(R.id.action_add_openvpn).setVisible(true)
        menu.findItem(R.id.action_import_ovpn).setVisible(true)
        menu.findItem(R.id.action_vld).setEnabled(!adapter!!.isEmptySelection())
    }

    /**
     * Does nothing for a null profile or one not in the list. The row is checked only in two-pane
     * mode, but in both modes the list scrolls to it and selectedId is updated, so the next
     * onChanged keeps it.
     */
    fun selectProfile(profile: VpnProfile?) {
        if (profile != null) {
            val position = adapter!!.indexOfPackage(profile.uuid)
            if (position != -1) {
                if (isTwoPane) {
                    adapter!!.setItemChecked(position, true)
                }
                recyclerView!!.scrollToPosition(position)
                selectedId = profile.uuid
            }
        }
    }
}
