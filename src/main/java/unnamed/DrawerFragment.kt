/*
 * Builds a settings drawer panel whose widgets read and write app preferences through AppUtils and
 * keep the profile selection flags in ProfileManager.Profiles in step with a spinner. onCreateView
 * inflates the layout, binds every lateinit widget field and attaches the listeners, then calls
 * refreshState, which pushes the stored values back into the widgets. refreshState depends on the
 * fields and the profile adapter set in onCreateView, so it must not run before the view exists.
 * Several listeners compare against the stored value first, so that refreshState re-selecting a
 * saved value does not write it again or schedule another activity recreate.
 */
package unnamed

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView

import it.valrevan.main.GlobalOptionsActivity
import it.valrevan.main.MainActivity
import it.valrevan.main.PromotionsActivity
import it.valrevan.vpnservice.VpnClientService

import java.util.ArrayList
import java.util.Locale

class DrawerFragment : BaseFragment() {
    
    private lateinit var versionText: TextView
    private lateinit var profileSpinner: Spinner
    private lateinit var restoreButton: Button
    private lateinit var rememberCheck: CheckBox
    private lateinit var tunnelSpinner: Spinner
    private lateinit var sortModeSpinner: Spinner
    private lateinit var languageSpinner: Spinner
    private lateinit var hideButtonsCheck: CheckBox
    private lateinit var secondaryCheck: CheckBox
    private lateinit var extraSpinner: Spinner
    private lateinit var promoButton: Button

    /**
     * Casts the host on every access and throws if the fragment is detached or hosted by any other
     * activity type.
     */
    private val mainActivity: MainActivity
        get() = (activity as? MainActivity)!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.settings, container, false)
        this.versionText = view.findViewById(R.id.lblVersion)
        this.promoButton = view.findViewById(R.id.btnPromo)
        this.profileSpinner = view.findViewById(R.id.cmbProfileSelected)
        this.restoreButton = view.findViewById(R.id.btnConnect)
        this.rememberCheck = view.findViewById(R.id.chkRemember)
        this.tunnelSpinner = view.findViewById(R.id.cmbTunReopen)
        this.sortModeSpinner = view.findViewById(R.id.cmbLogLevel)
        this.languageSpinner = view.findViewById(R.id.cmbLanguage)
        this.extraSpinner = view.findViewById(R.id.cmbExtra)
        this.hideButtonsCheck = view.findViewById(R.id.chkAutoRotate)
        this.secondaryCheck = view.findViewById(R.id.chkSecondaryModules)
        view.findViewById<View>(R.id.btnDonate).setOnClickListener {
            DonationDialogFragment().show(mainActivity!!.supportFragmentManager, "DDF")
            mainActivity!!.drawerLayout.closeDrawers()
        }

        // refreshState casts this adapter back to AppSpinnerAdapter, so it has to be installed on
        // profileSpinner before refreshState runs.
        val adapter = AppSpinnerAdapter(context!!)
        view.findViewById<View>(R.id.lblSelected).visibility = View.VISIBLE
        this.profileSpinner.adapter = adapter
        // Keeps isSelected true on at most the chosen profile and saves only profiles whose flag
        // changes. For example, with A selected and B picked, A is set false and saved, then B is
        // set true and saved; a null selectedItem clears and saves every flagged profile.
        this.profileSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, j: Long) {
                for (profile in ProfileManager.Profiles.profiles) {
                    if (adapterView.selectedItem == null) {
                        if (profile.isSelected == true) {
                            profile.isSelected = false
                            profile.save(this@DrawerFragment.context!!)
                        }
                    } else if (profile == adapterView.selectedItem) {
                        if (profile.isSelected != true) {
                            profile.isSelected = true
                            profile.save(this@DrawerFragment.context!!)
                        }
                    } else if (profile.isSelected == true) {
                        profile.isSelected = false
                        profile.save(this@DrawerFragment.context!!)
                    }
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        }
        view.findViewById<View>(R.id.btnAdvanced).setOnClickListener {
            mainActivity!!.startActivity(
                Intent(mainActivity!!, GlobalOptionsActivity::class.java)
            )
            mainActivity!!.drawerLayout.closeDrawers()
        }
        view.findViewById<View>(R.id.btnImport).setOnClickListener {
            val profilesFragment = mainActivity!!.profilesFragment
            // The dialog is shown on profilesFragment's fragment manager and its choice goes to an
            // ImportChoiceListener bound to that fragment.
            ConfirmDialog.newMessageWithCallback(
                profilesFragment.getString(R.string.lbl_import),
                profilesFragment.getString(R.string.lbl_import_from),
                MainActivity.ImportChoiceListener(profilesFragment)
            ).show(profilesFragment.requireFragmentManager(), "IDF")
            mainActivity!!.drawerLayout.closeDrawers()
        }
        this.restoreButton.setOnClickListener {
            // Restricts the picker to the ".bak" extension and starts it from the last backup
            // path.
            val list = ArrayList<String>()
            list.add(".bak")
            // Request code 1 is what identifies this pick when the result comes back to
            // MainActivity.
            mainActivity!!.startActivityForResult(
                AppUtils.buildFilePickerIntent(
                    mainActivity!!,
                    mainActivity!!.getString(R.string.lbl_file_select_backup),
                    AppUtils.getLastBackupPath(mainActivity!!, ""),
                    list,
                    true,
                    false
                ), 1
            )
            mainActivity!!.drawerLayout.closeDrawers()
        }
        // The Android file browser option is offered only from KitKat on; on older releases the
        // checkbox is hidden and never gets a listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.rememberCheck.setOnCheckedChangeListener { compoundButton, isChecked ->
                AppUtils.setUseAndroidFileBrowser(mainActivity, isChecked)
            }
        } else {
            this.rememberCheck.visibility = View.GONE
        }
        this.tunnelSpinner.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, j: Long) {
                    // Position 0 stores true and any other position stores false; refreshState
                    // maps true back to 0 and false to 1.
                    AppUtils.setCloseTunBeforeOpen(mainActivity, i == 0)
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {}
            }
        this.sortModeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, j: Long) {
                // Positions without a matching sort mode fall back to the default
                val sortMode: ProfileManager.SortMode = try {
                    ProfileManager.SortMode.values()[i]
                } catch (e: Exception) {
                    ProfileManager.SortMode.DEFAULT
                }
                AppUtils.setVpnListSortMode(mainActivity, sortMode)
                ProfileManager.Profiles.setSortMode(sortMode)
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        }
        this.languageSpinner.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, j: Long) {
                    val savedLocale = AppUtils.getSavedLocale(mainActivity)
                    val locale = (adapterView.getItemAtPosition(i) as? LocaleItem)!!.locale
                    // A selection equal to the saved locale, such as the one refreshState
                    // restores, neither saves the language nor schedules a recreate.
                    if (savedLocale != locale) {
                        AppUtils.setLanguage(mainActivity, locale)
                        mainActivity!!.scheduleRecreate()
                    }
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {}
            }
        this.hideButtonsCheck.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (AppUtils.isFloatingButtonsHidden(mainActivity) != isChecked) {
                AppUtils.setHideFloatingButtons(mainActivity, isChecked)
                mainActivity!!.scheduleRecreate()
            }
        }
        this.secondaryCheck.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (AppUtils.shouldAvoidKeyStore(mainActivity) != isChecked) {
                AppUtils.setDoNotUseKeyStore(mainActivity, isChecked)
            }
        }
        refreshState()
        return view
    }

    /**
     * Copies stored preferences, profile flags and tunnel state into the widgets bound in
     * onCreateView.
     */
    fun refreshState() {
        this.versionText.text =
            "OpenVpnClientFree-google-api15-release-3.00.03 (" + VpnApplication.getVersionCode() + ")"
        val appSpinnerAdapter = (this.profileSpinner.getAdapter() as? AppSpinnerAdapter)!!
        // Falls back to entry 0 when no profile is flagged, since the loop starts at 1 and never
        // inspects entry 0. If several are flagged, the last one wins; with entries 2 and 3
        // flagged, the selection is 3.
        var i = 0
        for (i2 in 1 until appSpinnerAdapter.getCount()) {
            if (appSpinnerAdapter.getItem(i2)!!.isSelected == true) {
                i = i2
            }
        }
        this.profileSpinner.setSelection(i)
        // The promotions button is shown, and given its listener, only while the activity's
        // restoreFlag is set.
        if ((getActivity() as MainActivity).restoreFlag) {
            this.promoButton.visibility = View.VISIBLE
            this.promoButton.setOnClickListener {
                startActivity(
                    Intent(
                        getActivity(),
                        PromotionsActivity::class.java
                    )
                )
            }
        } else {
            this.promoButton.visibility = View.GONE
        }
        // Restoring a backup is disabled while the VPN tunnel is active.
        this.restoreButton.isEnabled = !VpnClientService.HELPER.isTunnelActive()
        this.rememberCheck.isChecked = AppUtils.isUseAndroidFileBrowser(mainActivity)
        if (AppUtils.isCloseTunBeforeOpen(mainActivity)) {
            this.tunnelSpinner.setSelection(0)
        } else {
            this.tunnelSpinner.setSelection(1)
        }
        val sortMode = AppUtils.getVpnListSortMode(mainActivity)
        // Applies the stored mode to the profile list as well as to the spinner, whose position is
        // the enum ordinal, the same index the sort listener reads back through values().
        ProfileManager.Profiles.setSortMode(sortMode)
        this.sortModeSpinner.setSelection(sortMode.ordinal)
        // A new adapter is built on every refresh, so the list and its labels come from the
        // current locale. Entry 0 holds a null locale.
        val arrayAdapter = ArrayAdapter<LocaleItem>(mainActivity!!, android.R.layout.simple_spinner_item)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        arrayAdapter.add(LocaleItem(null))
        arrayAdapter.add(
            LocaleItem(
                Locale.ENGLISH
            )
        )
        arrayAdapter.add(
            LocaleItem(
                Locale.ITALIAN
            )
        )
        arrayAdapter.add(LocaleItem(Locale("ru", "RU")))
        arrayAdapter.add(LocaleItem(Locale("uk", "UA")))
        arrayAdapter.add(
            LocaleItem(
                Locale.SIMPLIFIED_CHINESE
            )
        )
        arrayAdapter.add(
            LocaleItem(
                Locale.TRADITIONAL_CHINESE
            )
        )
        this.languageSpinner.adapter = arrayAdapter
        val savedLocale = AppUtils.getSavedLocale(mainActivity)
        // Entry 0 is the system default
        for (i3 in 1 until arrayAdapter.getCount()) {
            val item = arrayAdapter.getItem(i3)
            if (item != null && savedLocale == item.locale) {
                this.languageSpinner.setSelection(i3)
                break
            }
        }
        this.hideButtonsCheck.isChecked = AppUtils.isFloatingButtonsHidden(mainActivity)
        this.secondaryCheck.isChecked = AppUtils.shouldAvoidKeyStore(mainActivity)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        retainInstance()
    }

    /**
     * Inner so that toString can call getString. A null locale shows the string resource for the
     * system default, and any other locale shows its name in its own language, so Locale.ITALIAN
     * is listed by its Italian name.
     */
    private inner class LocaleItem(val locale: Locale?) {
        override fun toString(): String {
            return if (locale != null) locale.getDisplayName(locale) else getString(R.string.lbl_system_default)
        }
    }
}
