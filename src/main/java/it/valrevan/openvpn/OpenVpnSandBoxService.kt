/*
 * Runs the OpenVPN client inside a service and relays each of its callbacks over the connection
 * held in action. Each emit or read method allocates a buffer tagged with an ActionType and a
 * payload size, writes its fields in order, and then either waits for a typed reply through
 * readResponse or readValues, or only sends. Sizes count 4 bytes per Int, 1 per Boolean, and the
 * UTF-8 byte length plus 2 per string or byte array. A missing reply becomes false, null or -1.
 * onStartVpn must run first, since it loads the library and creates openVpn, whose paused flag the
 * pause, resume and disconnect handlers change under openVpn.lock, waking a waiting thread through
 * pauseCondition.
 */
package it.valrevan.openvpn

import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.FileDescriptor
import unnamed.ConnectionAction
import unnamed.ConnectionAction.ActionType
import unnamed.ConnectionAction.ConnectMode
import unnamed.ServerAddress
import unnamed.TunnelConnector.ConnectionState
import unnamed.TunnelService

class OpenVpnSandBoxService : TunnelService(), OpenVpn.Callbacks {

    /**
     * Assigned only in onStartVpn, so any handler that reaches it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var openVpn: OpenVpn

    override fun readAuth(): ServerAddress? {
        // Sends an empty request and expects three values in the order string, string, int; a
        // reply whose elements have other types fails at the !! casts with NullPointerException
        // rather than returning null.
        val auth = action.readValues(action.allocate(ActionType.RESPONSE_AUTH_MESSAGE, 0), ActionType.RESULT_STRING_STRING_INT, 3)
        if (auth != null) {
            return ServerAddress((auth[0] as? String)!!, (auth[1] as? String)!!, (auth[2] as? Int)!!)
        }

        return null
    }

    override fun readSetting(name: String): ServerAddress? {
        return ConnectionAction.readSetting(action, name)
    }

    override fun readCredentials(refresh: Boolean): ServerAddress? {
        // The single payload byte carries the refresh flag, and the reply holds a string and an
        // int.
        val buffer = action.allocate(ActionType.RESPONSE_CREDENTIALS, 1)
        ConnectionAction.writeBoolean(buffer, refresh)
        val credentials = action.readValues(buffer, ActionType.RESULT_STRING_INT, 2)
        if (credentials != null) {
            return ServerAddress((credentials[0] as? String)!!, (credentials[1] as? Int)!!)
        }

        return null
    }

    override fun onClientStopped(action: ConnectionAction) {
        super.onClientStopped(action)
    }

    override fun onRestart(action: ConnectionAction, args: Array<String>) {
        super.onRestart(action, args)

        // The restarted run begins with no retries counted and no stored username, password, auth
        // or tunnel credentials, and only then is state 1 requested.
        openVpn.retryCount = 0
        openVpn.username = null
        openVpn.password = null
        openVpn.authUser = null
        openVpn.authPassword = null
        openVpn.tunnelUser = null
        openVpn.tunnelPassword = null

        openVpn.requestState(1)
    }

    override fun onStartVpn(array: Array<String>, id: String) {

        // A "2.3.2" argument selects the legacy native library and is removed from the arguments
        val legacyIndex =
                array.indexOf("2.3.2")
        // For example, ["--config", "a.ovpn", "2.3.2"] gives legacyIndex 2 and args ["--config",
        // "a.ovpn"]; only the first "2.3.2" is removed, and later copies stay in args.
        val legacy = legacyIndex != -1
        val args =
                if (legacy)
                    array.sliceArray(0 until legacyIndex) + array.sliceArray(legacyIndex + 1 until array.size)
                else
                    array
        val mode = if (legacy) OpenVpn.ModeConstants.SECOND else OpenVpn.ModeConstants.FIRST
        // The descriptor's integer is read through the non-public "getInt$" method by reflection;
        // a host without that method (a plain JVM) gives -1, no descriptor.
        val fd = runCatching { (FileDescriptor::class.java.getDeclaredMethod("getInt$").invoke(action.socket.fileDescriptor) as? Int)!! }.getOrDefault(-1)
        System.loadLibrary(if (mode == OpenVpn.ModeConstants.SECOND) "openvpn_2.3.2" else "openvpn")
        openVpn = OpenVpn(this, fd, this, args, id)

        // The client runs on its own thread, so onStartVpn returns without waiting for it.
        openVpn.thread.start()
    }

    override fun emitEvent(i: Int): Boolean {
        // The payload is only the 4-byte event code, so putInt is chained straight onto allocate.
        val result = action.readResponse(action.allocate(ActionType.RESPONSE_EVENT_MESSAGE, 4).putInt(i), ActionType.RESULT_BOOLEAN)
        if (result != null) {
            return (result[0] as? Boolean)!!
        }

        return false
    }

    override fun emitMessage(s: String?, i: Int): Boolean {
        // For example, s = "abc" with i = 7 reserves 3 + 2 + 4 = 9 bytes, while a null s reserves
        // 6.
        val buffer = action.allocate(ActionType.RESPONSE_MESSAGE_MESSAGE, (s?.toByteArray()?.size ?: 0) + 2 + 4)
        ConnectionAction.writeString(buffer, s)
        buffer.putInt(i)
        val result = action.readResponse(buffer, ActionType.RESULT_BOOLEAN)
        if (result != null) {
            return (result[0] as? Boolean)!!
        }

        return false
    }

    override fun emitStatus(s: String?, i: Int, s2: String?, i2: Int): Boolean {
        // Two string and int pairs are counted in write order; s = "ab" with s2 = null gives (2 +
        // 2 + 4) + (0 + 2 + 4) = 14.
        val size = (s?.toByteArray()?.size ?: 0) + 2 + 4 + ((s2?.toByteArray()?.size ?: 0) + 2 + 4)
        val buffer = action.allocate(ActionType.RESPONSE_STATUS_MESSAGE, size)
        ConnectionAction.writeString(buffer, s)
        buffer.putInt(i)
        ConnectionAction.writeString(buffer, s2)
        buffer.putInt(i2)
        val result = action.readResponse(buffer, ActionType.RESULT_BOOLEAN)
        if (result != null) {
            return (result[0] as? Boolean)!!
        }

        return false
    }

    override fun convertBytes(b: ByteArray?): ByteArray? {
        val buffer = action.allocate(ActionType.RESPONSE_TUN_BUILDER_BYTES, (b?.size ?: 0) + 2)
        ConnectionAction.writeBytes(buffer, b)
        val result = action.readResponse(buffer, ActionType.RESULT_BYTES)
        if (result != null) {
            // Unlike the other replies, an element that is not a ByteArray gives null here instead
            // of throwing.
            return result[0] as? ByteArray
        }

        return null
    }

    override fun readPassword(refresh: Boolean): ServerAddress? {
        val buffer = action.allocate(ActionType.RESPONSE_PASSWORD, 1)
        ConnectionAction.writeBoolean(buffer, refresh)
        // Same request layout as readCredentials, but tagged RESPONSE_PASSWORD.
        val password = action.readValues(buffer, ActionType.RESULT_STRING_INT, 2)
        if (password != null) {
            return ServerAddress((password[0] as? String)!!, (password[1] as? Int)!!)
        }

        return null
    }

    override fun onPause(action: ConnectionAction) {
        super.onPause(action)

        try {
            openVpn.lock.lock()
            // The paused check makes a second pause without a resume do nothing and report
            // nothing.
            if (!openVpn.paused) {
                openVpn.paused = true
                openVpn.logInfo("Pausing...")
                // Code 1003 maps to PAUSING in emitStateCode, and is reported before state 10 is
                // requested.
                openVpn.callbacks.emitStateCode(1003)
                openVpn.requestState(10)
            }
        } finally {
            openVpn.lock.unlock()
        }
    }

    override fun hasPendingAction(): Boolean {
        val pid = openVpn.pidValue
        // The request carries only the client's pidValue; with no reply the method returns false.
        val buffer = action.allocate(ActionType.RESPONSE_COMMAND, 4)
        buffer.putInt(pid)
        val command = action.readResponse(buffer, ActionType.RESULT_BOOLEAN)
        if (command != null) {
            return (command[0] as? Boolean)!!
        }

        return false
    }

    override fun emitCode(i: Int): Boolean {
        val buffer = action.allocate(ActionType.RESPONSE_CODE, 4)
        buffer.putInt(i)
        val result = action.readResponse(buffer, ActionType.RESULT_BOOLEAN)
        if (result != null) {
            return (result[0] as? Boolean)!!
        }

        return false
    }

    override fun emitLog(s: String?): Boolean {
        val buffer = action.allocate(ActionType.RESPONSE_LOG, (s?.toByteArray()?.size ?: 0) + 2)
        ConnectionAction.writeString(buffer, s)
        val result = action.readResponse(buffer, ActionType.RESULT_BOOLEAN)
        if (result != null) {
            return (result[0] as? Boolean)!!
        }

        return false
    }

    override fun emitNamedValue(s: String?, i: Int): Boolean {
        val buffer = action.allocate(ActionType.RESPONSE_NAMED_VALUES, (s?.toByteArray()?.size ?: 0) + 2 + 4)
        ConnectionAction.writeString(buffer, s)
        buffer.putInt(i)
        val result = action.readResponse(buffer, ActionType.RESULT_BOOLEAN)
        if (result != null) {
            return (result[0] as? Boolean)!!
        }

        return false
    }

    override fun getPid(): Int {

        val flags = openVpn.flags
        val pid = openVpn.pidValue
        val running = openVpn.isRunning
        val data = openVpn.secretBytes

        // The 9 bytes cover flags and pid as two Ints plus the running Boolean, and the 2 go with
        // the secret bytes; a 16-byte secret gives 16 + 2 + 9 = 27.
        val buffer = action.allocate(ActionType.RESPONSE_PID, (data?.size ?: 0) + 2 + 9)
        buffer.putInt(flags)
        buffer.putInt(pid)
        ConnectionAction.writeBoolean(buffer, running)
        ConnectionAction.writeBytes(buffer, data)
        val result = action.readResponse(buffer, ActionType.RESULT_INT)
        if (result != null) {
            return (result[0] as? Int)!!
        }

        // -1 is returned when no reply arrives.
        return -1
    }

    override fun readUsername(refresh: Boolean): ServerAddress? {
        val buffer = action.allocate(ActionType.RESPONSE_USERNAME, 1)
        ConnectionAction.writeBoolean(buffer, refresh)
        // Unlike readCredentials and readPassword, the reply here holds two strings and an int.
        val username = action.readValues(buffer, ActionType.RESULT_STRING_STRING_INT, 3)
        if (username != null) {
            return ServerAddress((username[0] as? String)!!, (username[1] as? String)!!, (username[2] as? Int)!!)
        }

        return null
    }

    override fun onResume(action: ConnectionAction) {
        super.onResume(action)

        try {
            openVpn.lock.lock()
            // Only a paused client is changed, and signalAll wakes every thread waiting on
            // pauseCondition while the lock is held, as Condition requires.
            if (openVpn.paused) {
                openVpn.logInfo("Resuming...")
                openVpn.paused = false
                openVpn.pauseCondition.signalAll()
            }
        } finally {
            openVpn.lock.unlock()
        }
    }

    override fun emitStateCode(i: Int): Boolean {

        // Codes with no branch, such as 12, keep this DISCONNECTED value; the state goes out as
        // its ordinal, so the receiver must share the enum's order.
        var state = ConnectionState.DISCONNECTED
        when (i) {
            1000 -> {
                // Report the tunnel settings before the resolve step is marked as done
                val remoteHost = openVpn.remoteHost
                val remotePort = openVpn.remotePort
                val tunAddress = openVpn.tunAddress
                val gateway = openVpn.gateway
                val mtu = openVpn.mtu
                val dnsServer = openVpn.dnsServer

                // Each string's length plus 2 is grouped with the Int written after it: port with
                // host, mtu with gateway. A 5-byte host, 8-byte tunAddress, 8-byte gateway and
                // null dnsServer give 11 + 10 + 14 + 2 = 37.
                val size = (remoteHost?.toByteArray()?.size ?: 0) + 2 + 4 +
                        ((tunAddress?.toByteArray()?.size ?: 0) + 2) +
                        ((gateway?.toByteArray()?.size ?: 0) + 2 + 4) +
                        ((dnsServer?.toByteArray()?.size ?: 0) + 2)
                val buffer = action.allocate(ActionType.TUNNEL_CONFIG, size)
                ConnectionAction.writeString(buffer, remoteHost)
                buffer.putInt(remotePort)
                ConnectionAction.writeString(buffer, tunAddress)
                ConnectionAction.writeString(buffer, gateway)
                buffer.putInt(mtu)
                ConnectionAction.writeString(buffer, dnsServer)
                val result = action.readResponse(buffer, ActionType.RESULT_BOOLEAN)
                if (result != null) {
                    (result[0] as? Boolean)!!
                }
                // The reply only has to arrive; whatever boolean it carries, the state becomes
                // CONNECTING_RESOLVE_DONE.
                state = ConnectionState.CONNECTING_RESOLVE_DONE
            }

            0, 6 -> {
                state = ConnectionState.DISCONNECTED
            }

            1, 5 -> {
                state = ConnectionState.CONNECTING
            }

            2 -> {
                state = ConnectionState.CONNECTING_ASSIGN_IP
            }

            3 -> {
                state = ConnectionState.CONNECTING_ADD_ROUTES
            }

            4 -> {
                state = ConnectionState.CONNECTED
            }

            7 -> {
                state = ConnectionState.CONNECTING_WAIT
            }

            8 -> {
                state = ConnectionState.CONNECTING_AUTH
            }

            9 -> {
                state = ConnectionState.CONNECTING_GET_CONFIG
            }

            10 -> {
                state = ConnectionState.CONNECTING_RESOLVE
            }

            11 -> {
                state = ConnectionState.CONNECTING_TCP_CONNECT
            }

            1002 -> {
                state = ConnectionState.CONNECTING

                // Besides reporting CONNECTING, this sends the client's generation value in a
                // 4-byte request; the reply's value does not change the state.
                val generation = openVpn.generation
                val buffer = action.allocate(ActionType.RESPONSE_GENERATION, 4)
                buffer.putInt(generation)
                val result = action.readResponse(buffer, ActionType.RESULT_BOOLEAN)
                if (result != null) {
                    (result[0] as? Boolean)!!
                }
            }

            1003 -> {
                state = ConnectionState.PAUSING
            }

            1004 -> {
                state = ConnectionState.PAUSED
            }

            1005 -> {
                state = ConnectionState.PWD_REQUEST
            }

            1006 -> {
                state = ConnectionState.CONNECTING_WAIT_TAP_EMULATOR
            }
        }

        val buffer = action.allocate(ActionType.RESPONSE_STATE_1, 4)
        buffer.putInt(state.ordinal)
        // The state is sent without waiting for a typed reply, and the result is whatever send
        // returns.
        return action.send(buffer)
    }

    override fun emitAlert(string: String?): Boolean {
        val buffer = action.allocate(ActionType.RESPONSE_ALERT, (string?.toByteArray()?.size ?: 0) + 2)
        ConnectionAction.writeString(buffer, string)
        val result = action.readResponse(buffer, ActionType.RESULT_BOOLEAN)
        if (result != null) {
            return (result[0] as? Boolean)!!
        }

        return false
    }

    override fun onReconnect(action: ConnectionAction) {
        super.onReconnect(action)

        // Requests state 10, the same state onPause requests, without touching the paused flag.
        openVpn.requestState(10)
    }

    override fun checkShutdown(): Boolean {
        // The request has no payload, and a missing reply counts as false.
        val command = action.readResponse(action.allocate(ActionType.RESPONSE_SHUTDOWN, 0), ActionType.RESULT_BOOLEAN)
        if (command != null) {
            return (command[0] as? Boolean)!!
        }

        return false
    }

    override fun emitError(s: String?): Boolean {
        // Like emitStateCode, errors are sent without waiting for a reply.
        val buffer = action.allocate(ActionType.ACTION_ERROR_REPORT, (s?.toByteArray()?.size ?: 0) + 2)
        ConnectionAction.writeString(buffer, s)
        return action.send(buffer)
    }

    override fun notifyExit() {

        // The stopping flag is set and the exit action sent while the connection is still open,
        // before the worker is interrupted and the connection closed.
        action.stopping = true
        action.send(action.allocate(ActionType.ACTION_EXIT_2, 0))
        action.worker.interrupt()
        action.disconnect()
        // A throwaway connection releases a side still waiting on the local socket
        if (action.mode == ConnectMode.SERVER) {
            try {
                val socket = LocalSocket()
                // `use` closes the socket right after connect, and any exception from connecting
                // is swallowed.
                socket.use { it.connect(LocalSocketAddress(action.socketPath)) }
            } catch (e: Exception) {
            }
        }
    }

    override fun onDisconnect(action: ConnectionAction) {
        super.onDisconnect(action)

        openVpn.logInfo("Disconnecting...")
        // State 2 is requested before the pause is lifted, so a thread woken from pauseCondition
        // can already see the disconnect request.
        openVpn.requestState(2)

        try {
            openVpn.lock.lock()
            if (openVpn.paused) {
                openVpn.paused = false
                openVpn.pauseCondition.signalAll()
            }
        } finally {
            openVpn.lock.unlock()
        }
    }
}
