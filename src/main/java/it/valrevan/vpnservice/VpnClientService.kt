package it.valrevan.vpnservice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Base64
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import it.valrevan.main.GlobalOptionsActivity
import it.valrevan.openvpn.R
import java.io.File
import java.io.FileWriter
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import unnamed.AppUtils
import unnamed.ConnectionAction
import unnamed.ConnectionAction.ActionType
import unnamed.GlobalRoutesFragment
import unnamed.FingerprintHelper
import unnamed.OpenVpnConfig
import unnamed.ProfileManager
import unnamed.SlidingWindowCounter
import unnamed.TunnelConnector
import unnamed.TunnelConnector.ConnectionState
import unnamed.UsageDatabase
import unnamed.VpnProfile

/**
 * The VPN service: runs one profile's tunnel at a time. For a start (extra P01, the profile's uuid) it writes the
 * profile's config for the engine, starts the profile type's sandbox (ProfileManager.servicesByType) with the name of
 * a local socket, and serves the sandbox's requests there (ConnectionAction): tunnel settings into a Builder,
 * credentials from the profile or, where it holds none, from the user (ServiceDialogActivity), log lines into the
 * profile's log file, states into the profile's StateTracker and the VCS.B01 broadcast, traffic into the history, and a
 * usage row when the session ends.
 * The system's start (action android.net.VpnService, always-on VPN) connects the profile selected in the drawer, with none
 * the one picked at ServiceDialogActivity's prompt 5.
 * Actions for the running tunnel: A03 pause, A04 resume, A05 and A07 disconnect, A10 reconfigure (reason in P09);
 * answers to the prompt the engine waits for: A06 typed credentials (VpnProfile.startServiceWithCredentials),
 * A08 a server certificate accepted (P06) for good (P08) or not, A09 the option chosen (P10), kept (P11).
 */
class VpnClientService : VpnService(), ConnectionAction.Receiver {

    /**
     * The established interface; kept open while the session lasts, replaced on each RESPONSE_PID.
     */
    private var tunnel: ParcelFileDescriptor? = null
    /**
     * The profile waiting for the running session to end; started when the old link closes.
     */
    private var next: VpnProfile? = null
    /**
     * Rebuilt on each TUNNEL_CONFIG; routes and DNS entries that follow go into it until
     * RESPONSE_PID establishes it.
     */
    private var builder: Builder? = null
    /** The engine's request a prompt is open for. */
    @Volatile
    private var pending: ActionType? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val profile = activeProfile
        when (intent?.action) {
            "A03" -> notice(ActionType.ACTION_PAUSE)
            "A04" -> notice(ActionType.ACTION_RESUME)
            "A05", "A07" -> {
                // An open prompt is first answered with a refusal, so the engine is not left
                // waiting on it while it stops.
                answer(null)
                notice(ActionType.ACTION_STOP)
            }
            "A06", "A08", "A09" -> answer(intent)
            "A10" -> if (profile != null) notice(ActionType.ACTION_RESTART, engineArgs(profile))
            // The app's own start. An unknown or missing uuid starts nothing.
            null -> ProfileManager.findByUuid(intent?.getStringExtra("P01") ?: "")?.let { start(it) }
            SERVICE_INTERFACE -> ProfileManager.profiles.firstOrNull { it.isSelected == true }?.let { start(it) }
                    ?: startActivity(Intent(this, ServiceDialogActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("P03", 5))
        }
        // With another profile's tunnel still stopping, start only queues, so the reason goes into
        // that running profile's log.
        intent?.getStringExtra("P09")?.let { reason -> activeProfile?.let { log(this, it, reason) } }
        // The system does not restart the service on its own after the process is killed.
        return START_NOT_STICKY
    }

    /** Writes the profile's config where the engine reads it; the engine's arguments name it. */
    private fun engineArgs(profile: VpnProfile): Array<String> {
        val config = File(cacheDir, profile.uuid + ".ovpn")
        FileWriter(config).use {
            profile.writeConfig(it)
            // The global routes (the IPv4 ones while their page has them on, the IPv6 ones with the profile's IPv6),
            // unless the profile leaves them out (step 6).
            if (profile.defaultRoutesEnabled != true) {
                val settings = GlobalOptionsActivity.getSettings(this)
                OpenVpnConfig.writeRoutes(it, (if (settings.getBoolean("0201", true)) GlobalRoutesFragment.parseEntries(settings) else emptyList())
                        + if (profile.ipv6Enabled == true) GlobalOptionsActivity.defaultRoutes(this) else emptyList())
            }
        }
        return arrayOf("--config", config.path)
    }

    /** Starts the profile's tunnel; another profile's tunnel is stopped first, and this one starts when its link is gone. */
    private fun start(profile: VpnProfile) {
        // A session is running. The same profile changes nothing; another one is queued, and only
        // the last one queued is kept.
        if (action != null) {
            if (activeProfile != profile) {
                next = profile
                notice(ActionType.ACTION_STOP)
            }
            return
        }
        // The counter gives each session its own socket name, for example "<package>.tunnel3" for
        // the third.
        val link = ConnectionAction("$packageName.tunnel${++sessions}", ConnectionAction.ConnectMode.SERVER, this)
        val args = engineArgs(profile)
        // The same lock as in end, which checks and clears action under it.
        synchronized(VpnStateHelper) {
            action = link
            activeProfile = profile
            pending = null
            listOf(routes, excludedRoutes, addresses, ipv6Addresses, dnsServers, searchDomains).forEach { it.clear() }
            serverInfo = ""; statusLine = ""
            connectedSince = 0L; bytesIn = 0L; bytesOut = 0L
        }
        // The socket is served before the sandbox is told its path.
        link.worker.start()
        startService(Intent(this, ProfileManager.instance.servicesByType[profile.javaClass]).putExtra("P01", link.socketPath))
        // Sent off the main thread. The trailing empty string fills the last 2 bytes that message
        // sets aside.
        Thread { link.send(message(link, ActionType.ACTION_START, args).also { ConnectionAction.writeString(it, "") }) }.start()
        // Runs at every start; a channel with the id "vpn" that already exists is kept.
        getSystemService(NotificationManager::class.java)!!
                .createNotificationChannel(NotificationChannel("vpn", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        startForeground(1, notification(profile))
        setState(profile, ConnectionState.CONNECTING)
    }

    private fun message(link: ConnectionAction, type: ActionType, args: Array<String>): ByteBuffer {
        // Each string takes its UTF-8 byte length plus 2, after a 4-byte count, plus 2 spare. For
        // "--config" and a 9-byte path: 4 + 10 + 11 + 2 = 27.
        val buffer = link.allocate(type, 4 + args.sumOf { it.toByteArray().size + 2 } + 2).putInt(args.size)
        args.forEach { ConnectionAction.writeString(buffer, it) }
        return buffer
    }

    private fun notice(type: ActionType, args: Array<String>? = null) {
        // Without a session the notice is dropped.
        val link = action ?: return
        Thread { link.send(if (args != null) message(link, type, args) else link.allocate(type, 0)) }.start()
    }

    override fun receive(action: ConnectionAction, type: ActionType?, data: ByteBuffer?) {
        val profile = activeProfile
        // A null type means the link closed; ACTION_EXIT_2 means the engine ended. Only the closed
        // link starts the queued profile.
        if (type == null || type == ActionType.ACTION_EXIT_2) {
            end(action)
            if (type == null) {
                action.disconnect()
                next?.let { next = null; startVpn(this, it, null, false) }
            }
            return
        }
        // A message from an earlier session's link, or with no profile or data: requests get a
        // false reply, while state and error reports expect none.
        if (action !== VpnStateHelper.action || profile == null || data == null) {
            if (type != ActionType.RESPONSE_STATE_1 && type != ActionType.ACTION_ERROR_REPORT) reply(action, false)
            return
        }
        when (type) {
            // The engine's number is an index into ConnectionState's order; one out of range
            // throws.
            ActionType.RESPONSE_STATE_1 -> setState(profile, ConnectionState.values()[data.int])
            ActionType.ACTION_ERROR_REPORT -> log(this, profile, ConnectionAction.readString(data))
            ActionType.RESPONSE_LOG -> reply(action, log(this, profile, ConnectionAction.readString(data)))
            ActionType.RESPONSE_ALERT -> {
                statusLine = ConnectionAction.readString(data) ?: ""
                reply(action, log(this, profile, statusLine))
            }
            // protect keeps the engine's own socket outside the tunnel, so its traffic does not
            // loop back in. A negative descriptor gets false.
            ActionType.RESPONSE_COMMAND -> reply(action, data.int.let { it >= 0 && protect(it) })
            ActionType.TUNNEL_CONFIG -> {
                // Each (re)connect hands over the whole tunnel config again.
                listOf(routes, excludedRoutes, addresses, ipv6Addresses, dnsServers, searchDomains).forEach { it.clear() }
                // Read order: host, port, address, one skipped string, MTU, DNS. It has to match
                // what the sandbox writes.
                val host = ConnectionAction.readString(data)
                serverInfo = host + ":" + data.int
                val address = ConnectionAction.readString(data) ?: ""
                ConnectionAction.readString(data)
                val mtu = data.int
                val dns = ConnectionAction.readString(data) ?: ""
                // The session name is the label the system shows for this VPN.
                builder = Builder().setSession(profile.name).setMtu(mtu)
                // The per-app filter (step 11; unset: the global one): 1 only the listed apps, 2 all but them.
                val mode = profile.appFilterMode ?: GlobalOptionsActivity.getDefaultFilterMode(this)
                // With a mode other than 1 or 2 the list is not applied.
                for (app in if (profile.appFilterMode != null) profile.appFilters else GlobalOptionsActivity.getDefaultFilterPackages(this)) {
                    try {
                        if (mode == 1) builder!!.addAllowedApplication(app) else if (mode == 2) builder!!.addDisallowedApplication(app)
                    } catch (e: PackageManager.NameNotFoundException) {
                        // an app no longer installed is left out
                    }
                }
                // An address without a prefix is not added; for "address/24" the prefix is 24. A
                // ':' marks it as IPv6.
                if (address.contains('/')) {
                    builder!!.addAddress(address.substringBefore('/'), address.substringAfter('/').toInt())
                    (if (address.contains(':')) ipv6Addresses else addresses).add(address)
                }
                if (dns.isNotEmpty()) {
                    builder!!.addDnsServer(dns)
                    dnsServers.add(dns)
                }
                reply(action, true)
            }
            ActionType.RESPONSE_STATUS_MESSAGE -> {
                val route = ConnectionAction.readString(data) + "/" + data.int
                // A net_gateway route is only listed, not added to the Builder. One that arrives
                // before any TUNNEL_CONFIG is only listed.
                if (ConnectionAction.readString(data) == "net_gateway") {
                    excludedRoutes.add(route)
                } else {
                    builder?.addRoute(route.substringBefore('/'), route.substringAfter('/').toInt())
                    routes.add(route)
                }
                reply(action, true)
            }
            ActionType.RESPONSE_MESSAGE_MESSAGE -> {
                val value = ConnectionAction.readString(data) ?: ""
                // Kind 0 is a DNS server; any other value is a search domain.
                if (data.int == 0) {
                    builder?.addDnsServer(value)
                    dnsServers.add(value)
                } else {
                    builder?.addSearchDomain(value)
                    searchDomains.add(value)
                }
                reply(action, true)
            }
            ActionType.RESPONSE_PID -> {
                // The old tunnel is closed before the new one is established, or after it ("Tunnel on reconnect").
                val old = tunnel
                val closeFirst = AppUtils.isCloseTunBeforeOpen(this)
                if (closeFirst) old?.close()
                tunnel = builder?.establish()
                if (!closeFirst) old?.close()
                // The engine gets -1 when there is no Builder or establish returns null, as it
                // does when the app is not prepared for VPN.
                action.send(action.allocate(ActionType.RESULT_INT, 4).putInt(tunnel?.fd ?: -1))
            }
            ActionType.RESPONSE_USERNAME -> {
                val user = profile.username
                val password = profile.password
                if (user == null || password == null) {
                    ask(profile, type)
                } else {
                    // Two strings (bytes + 2 each) and an int: "ab" and "xyz" take 2 + 3 + 8 = 13
                    // bytes. The trailing 0 is the flag answer sends for saved credentials.
                    val buffer = action.allocate(ActionType.RESULT_STRING_STRING_INT, user.toByteArray().size + password.toByteArray().size + 8)
                    ConnectionAction.writeString(buffer, user)
                    ConnectionAction.writeString(buffer, password)
                    action.send(buffer.putInt(0))
                }
            }
            ActionType.RESPONSE_CREDENTIALS, ActionType.RESPONSE_PASSWORD -> {
                // Both requests are answered from the key passphrase: its bytes + 2 for the string
                // + 4 for the int.
                val secret = profile.keyPassphrase
                if (secret == null) {
                    ask(profile, type)
                } else {
                    val buffer = action.allocate(ActionType.RESULT_STRING_INT, secret.toByteArray().size + 6)
                    ConnectionAction.writeString(buffer, secret)
                    action.send(buffer.putInt(0))
                }
            }
            ActionType.RESPONSE_NAMED_VALUES -> {
                val name = ConnectionAction.readString(data)
                val value = data.int.toLong()
                if (name == "bytes_in") {
                    // The history gets the growth since the last report; the totals start from 0
                    // at each session's start.
                    inHistory.recordEvent(value - bytesIn)
                    bytesIn = value
                } else if (name == "bytes_out") {
                    outHistory.recordEvent(value - bytesOut)
                    bytesOut = value
                }
                reply(action, true)
            }
            ActionType.RESPONSE_SHUTDOWN -> {
                tunnel?.close()
                tunnel = null
                reply(action, true)
            }
            // No reply here; answer sends it once the user has answered.
            ActionType.RESPONSE_SETTING -> ask(profile, type, ConnectionAction.readString(data))
            // Proxy credentials and byte conversions are refused (a boolean reply): the sandbox hands the engine null.
            ActionType.RESPONSE_AUTH_MESSAGE, ActionType.RESPONSE_TUN_BUILDER_BYTES -> reply(action, false)
            else -> reply(action, true)
        }
    }

    /**
     * Asks the user for what the engine wants and the profile does not hold; the answer comes back as A06/A08/A09.
     * Credentials the fingerprint key protects are unlocked first (7, then the typed prompt if that fails).
     */
    private fun ask(profile: VpnProfile, type: ActionType, setting: String? = null) {
        // Set before the prompt opens so answer finds it. A newer request replaces an older one.
        pending = type
        val prompt = when (type) {
            ActionType.RESPONSE_USERNAME -> 3
            ActionType.RESPONSE_PASSWORD -> 2
            ActionType.RESPONSE_CREDENTIALS -> 1
            else -> 4
        }
        val message = getString(when (prompt) {
            3 -> R.string.prompt_username_password
            4 -> R.string.prompt_answer
            else -> R.string.prompt_private_key_password
        }, setting ?: profile.name)
        if (prompt != 4 && profile.getPasswordRequestKey() != null) {
            ServiceDialogActivity.Launcher.startErrorDialog(this, profile, getString(R.string.prompt_unlock_credentials, profile.name), prompt)
        } else if (prompt == 3) {
            ServiceDialogActivity.Launcher.startCredentialsDialog(this, profile, message, profile.username, true, FingerprintHelper.isHardwareUsable(this))
        } else {
            startActivity(Intent(this, ServiceDialogActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("P01", profile.uuid)
                    .putExtra("P02", message).putExtra("P03", prompt).putExtra("P08", prompt != 4)
                    .putExtra("P09", prompt != 4 && FingerprintHelper.isHardwareUsable(this)).putExtra("P10", setting))
        }
    }

    /** Answers the request a prompt is open for; with no intent or a refusal, the engine gets no answer. */
    private fun answer(intent: Intent?) {
        val link = action ?: return
        val profile = activeProfile ?: return
        // With no prompt open nothing is sent, so a repeated or stray answer is dropped.
        val type = pending ?: return
        // Cleared before replying, so each prompt is answered at most once.
        pending = null
        val save = intent?.getBooleanExtra(if (intent.action == "A09") "P11" else "P08", false) == true
        val values = when (intent?.action) {
            "A06" -> listOf("P05", "P06", "P07").map { decryptField(intent.getStringExtra(it)) }
            "A08" -> if (intent.getBooleanExtra("P06", false)) listOf("1") else null
            "A09" -> listOf(intent.getStringExtra("P10") ?: "")
            else -> null
        }
        // The user and password prompt needs three fields: the user in [1] and the password in
        // [2].
        val buffer = if (values == null || (type == ActionType.RESPONSE_USERNAME && values.size < 3)) {
            link.allocate(ActionType.RESULT_BOOLEAN, 1).put(0)
        } else if (type == ActionType.RESPONSE_USERNAME) {
            passphrase = values[2]
            if (save) {
                profile.username = values[1]
                profile.password = values[2]
                profile.save(this)
            }
            link.allocate(ActionType.RESULT_STRING_STRING_INT, values[1].toByteArray().size + values[2].toByteArray().size + 8).also {
                ConnectionAction.writeString(it, values[1])
                ConnectionAction.writeString(it, values[2])
            }.putInt(if (save) 0 else -1)
        } else {
            passphrase = values[0]
            // Only typed answers are stored, never the answer to a setting.
            if (save && intent?.action == "A06" && type != ActionType.RESPONSE_SETTING) {
                profile.keyPassphrase = values[0]
                profile.save(this)
            }
            link.allocate(ActionType.RESULT_STRING_INT, values[0].toByteArray().size + 6).also {
                ConnectionAction.writeString(it, values[0])
            }.putInt(if (save) 0 else -1)
        }
        // onStartCommand runs on the main thread, so the send happens elsewhere.
        Thread { link.send(buffer) }.start()
        if (intent?.getBooleanExtra("P12", false) == true) {
            ServiceDialogActivity.Launcher.startSaveDialog(this, profile, getString(R.string.prompt_protect_credentials, profile.name),
                    intent.getStringExtra("P05"), intent.getStringExtra("P06"), intent.getStringExtra("P07"))
        }
    }

    private fun reply(action: ConnectionAction, value: Boolean) {
        val buffer = action.allocate(ActionType.RESULT_BOOLEAN, 1)
        ConnectionAction.writeBoolean(buffer, value)
        action.send(buffer)
    }

    /** The session is over: the engine has ended or its sandbox is gone. */
    private fun end(link: ConnectionAction) {
        val profile: VpnProfile
        synchronized(VpnStateHelper) {
            // Only the current link ends the session, so ACTION_EXIT_2 followed by the link
            // closing ends it once.
            if (action !== link) return
            action = null
            profile = activeProfile ?: return
        }
        link.stopping = true
        tunnel?.close()
        tunnel = null
        // A usage row only for sessions that reached CONNECTED; the duration is in milliseconds.
        if (connectedSince > 0L) {
            val usage = UsageDatabase(this)
            usage.open()
            usage.insertUsage(profile.uuid, connectedSince, System.currentTimeMillis() - connectedSince, bytesOut, bytesIn)
            usage.close()
        }
        setState(profile, ConnectionState.DISCONNECTED)
        // Cleared on the main thread once the screens have handled that state's broadcast, so the profile is still the active one
        android.os.Handler(mainLooper).post { if (action == null) activeProfile = null }
        // With a profile queued, the service stays in the foreground for its start.
        if (next == null) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /** The ongoing notification: the profile and its state. */
    private fun notification(profile: VpnProfile) = Notification.Builder(this, "vpn").setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(profile.name).setContentText(TunnelConnector.ConnectionStateText.getText(this, state)).setOngoing(true).build()

    private fun setState(profile: VpnProfile, state: ConnectionState) {
        VpnStateHelper.state = state
        // Only the first CONNECTED of a session sets the time; reconnects keep it. start resets it
        // to 0.
        if (state == ConnectionState.CONNECTED && connectedSince == 0L) connectedSince = System.currentTimeMillis()
        profile.connectionState.setPaused(state == ConnectionState.PAUSING || state == ConnectionState.PAUSED)
        profile.connectionState.setConnected(state == ConnectionState.CONNECTED)
        profile.connectionState.setState(state)
        broadcastProfileState(this, profile)
        // The notification is only updated while a session runs.
        if (action != null) getSystemService(NotificationManager::class.java)!!.notify(1, notification(profile))
    }

    companion object VpnStateHelper {
        @JvmField
        val HELPER = this

        private var sessions = 0
        @Volatile
        private var action: ConnectionAction? = null
        @JvmStatic
        @Volatile
        var activeProfile: VpnProfile? = null
            private set
        @JvmStatic
        @Volatile
        var state = ConnectionState.DISCONNECTED
            private set
        /**
         * Kept in the companion so the screens can read them with no binding. Copy-on-write lists
         * let them be read while the link's thread rewrites them.
         */
        private val routes = CopyOnWriteArrayList<String>()
        private val excludedRoutes = CopyOnWriteArrayList<String>()
        private val addresses = CopyOnWriteArrayList<String>()
        private val ipv6Addresses = CopyOnWriteArrayList<String>()
        private val dnsServers = CopyOnWriteArrayList<String>()
        private val searchDomains = CopyOnWriteArrayList<String>()
        private val inHistory = SlidingWindowCounter()
        private val outHistory = SlidingWindowCounter()
        @JvmStatic
        @Volatile
        var serverInfo = ""
            private set
        @JvmStatic
        @Volatile
        var statusLine = ""
            private set
        @JvmStatic
        @Volatile
        var connectedSince = 0L
            private set
        @Volatile
        private var bytesIn = 0L
        @Volatile
        private var bytesOut = 0L
        @Volatile
        private var passphrase = ""
        // This process's key for the credentials that travel in intents between the prompts and the service.
        private val fieldKey = KeyGenerator.getInstance("AES").apply { init(128) }.generateKey()

        @JvmStatic
        fun isRunning() = activeProfile != null

        @JvmStatic
        fun getConnectionState() = state

        @JvmStatic
        fun isActiveProfile(profile: VpnProfile?) = profile != null && profile == activeProfile

        @JvmStatic
        fun isTunnelActive() = state == ConnectionState.CONNECTED

        @JvmStatic
        fun getRoutes() = routes.joinToString("\n")

        @JvmStatic
        fun getExcludedRoutes() = excludedRoutes.joinToString("\n")

        @JvmStatic
        fun getAddresses() = addresses.joinToString("\n")

        @JvmStatic
        fun getIpv6Addresses() = ipv6Addresses.joinToString("\n")

        @JvmStatic
        fun getDnsServers() = dnsServers.joinToString("\n")

        @JvmStatic
        fun getSearchDomains() = searchDomains.joinToString("\n")

        @JvmStatic
        fun getInHistory(): List<SlidingWindowCounter.Sample> = inHistory.events

        @JvmStatic
        fun getOutHistory(): List<SlidingWindowCounter.Sample> = outHistory.events

        @JvmStatic
        fun getBytesInSession() = bytesIn

        @JvmStatic
        fun getBytesOutSession() = bytesOut

        /** The password last typed at a prompt in this process, or "". */
        @JvmStatic
        fun getPassphrase() = passphrase

        /** Encrypts a value for an intent extra with this process's key; null stays null. */
        @JvmStatic
        fun encryptField(value: String?): String? {
            value ?: return null
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, fieldKey)
            // IV (12 bytes) + ciphertext + 16-byte tag. "abc" gives 12 + 3 + 16 = 31 bytes, which
            // is 44 Base64 characters.
            return Base64.encodeToString(cipher.iv + cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
        }

        /** The value [encryptField] encrypted; "" for none. */
        @JvmStatic
        fun decryptField(value: String?): String {
            value ?: return ""
            val data = Base64.decode(value, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are the IV; the tag is 128 bits.
            cipher.init(Cipher.DECRYPT_MODE, fieldKey, GCMParameterSpec(128, data, 0, 12))
            return String(cipher.doFinal(data, 12, data.size - 12))
        }

        /** Starts the tunnel of a profile the user has consented to (see PrepareVpnServiceActivity). */
        @JvmStatic
        fun startVpn(context: Context, profile: VpnProfile, reason: String?, silent: Boolean) {
            // The reason travels as P09 and goes into the profile's log.
            context.startService(Intent(context, VpnClientService::class.java).putExtra("P01", profile.uuid).putExtra("P09", reason))
        }

        /** Tells the screens the state of the profile, or of the active one (none: DISCONNECTED). */
        @JvmStatic
        fun broadcastProfileState(context: Context, profile: VpnProfile?) {
            val shown = profile ?: activeProfile
            // P01 is the state's ordinal, P02 the profile's name ("" for none).
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("VCS.B01")
                    .putExtra("P01", (shown?.connectionState?.state ?: ConnectionState.DISCONNECTED).ordinal)
                    .putExtra("P02", shown?.name ?: ""))
        }

        /** Appends a time-stamped line to the profile's log file. */
        @Synchronized
        private fun log(context: Context, profile: VpnProfile, line: String?): Boolean {
            // Appends to the file. @Synchronized keeps lines from different threads from mixing;
            // the time is local.
            FileWriter(profile.getLogFile(context), true).use {
                it.write(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()) + " " + line + "\n")
            }
            return true
        }
    }
}
