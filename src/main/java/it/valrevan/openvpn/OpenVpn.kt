/*
 * Runs a native engine on its own thread and relays its requests and reports to a Callbacks
 * object. The run method may first check id against a username answer, then calls i with fd and
 * args, and always finishes by calling f(pid) when a pid is set and then notifyExit. The
 * credential fetchers keep answers in fields, ask the callbacks again only when a value is missing
 * or a refresh is forced, and copy UTF-8 bytes into caller buffers. Pause state is shared through
 * lock and pauseCondition: handlePause blocks while paused, and setState reports pause codes
 * instead of the new state.
 */
package it.valrevan.openvpn

import android.content.Context
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import unnamed.ServerAddress

/**
 * fd and args are handed unchanged to i in run, and a non-empty id makes run check the first
 * username answer before starting.
 */
class OpenVpn(private val context: Context,
              private val fd: Int,
              val callbacks: Callbacks,
              private val args: Array<String>,
              private val id: String) : Runnable {

    /**
     * Every callback this class uses goes through this interface, and every Boolean an emit method
     * returns is ignored by the calls here.
     */
    interface Callbacks {

        fun hasPendingAction(): Boolean

        fun emitStateCode(code: Int): Boolean

        /**
         * fetchTunnelCredentials takes label as the user and host as the password, and a port of
         * -1 means the password is not kept.
         */
        fun readAuth(): ServerAddress?

        fun notifyExit()

        fun checkShutdown(): Boolean

        fun convertBytes(bytes: ByteArray?): ByteArray?

        fun readSetting(name: String): ServerAddress?

        fun emitCode(code: Int): Boolean

        /**
         * Besides fetchAuthCredentials, run also calls this, once with false, to compare its host
         * against id.
         */
        fun readUsername(refresh: Boolean): ServerAddress?

        fun readCredentials(refresh: Boolean): ServerAddress?

        fun emitAlert(message: String?): Boolean

        fun readPassword(refresh: Boolean): ServerAddress?

        fun emitMessage(message: String?, code: Int): Boolean

        fun emitEvent(code: Int): Boolean

        fun emitError(message: String?): Boolean

        fun getPid(): Int

        fun emitStatus(label: String?, code: Int, text: String?, value: Int): Boolean

        fun emitNamedValue(name: String?, value: Int): Boolean

        fun emitLog(message: String?): Boolean
    }

    /**
     * Created in init with this object as its target; nothing here starts it, so run executes on
     * it only after thread.start().
     */
    val thread: Thread
    val lock = ReentrantLock()
    /**
     * handlePause waits on this while paused is true, so a resume must clear paused and signal
     * this condition while holding lock.
     */
    val pauseCondition: Condition = lock.newCondition()
    /**
     * Holds the last port from a readUsername answer other than -1, and a forced refresh happens
     * once retryCount passes it.
     */
    private var lastRetryCount: Int = 0
    /**
     * Counts cached auth requests and drops back to 0 whenever setState stores state 4.
     */
    var retryCount: Int = 0
    var username: String? = null
    var password: String? = null
    var authUser: String? = null
    var authPassword: String? = null
    var tunnelUser: String? = null
    var tunnelPassword: String? = null
    /**
     * -1 means no pid is known; fetchPid fills it, and cleanup resets it so run's finally does not
     * call f on it a second time.
     */
    private var pid: Int
    var paused: Boolean
    /**
     * True only while handlePause is inside its wait loop; setState reads it to choose 1004 over
     * 1003.
     */
    private var pausedWaiting: Boolean
    private var state: Int
    private var rxBytes: Long
    private var txBytes: Long
    private var rxPackets: Long
    private var txPackets: Long
    private var lastUpdateTime: Long

    init {
        thread = Thread(this)
        retryCount = 0
        state = 0
        paused = false
        pausedWaiting = false
        pid = -1
        rxBytes = 0L
        txBytes = 0L
        rxPackets = 0L
        txPackets = 0L
        lastUpdateTime = 0L
    }

    private fun getAppContext(): Context {
        return context
    }

    private fun notifyEvent(event: Int) {
        callbacks.emitEvent(event)
    }

    private fun logMessage(message: String?) {
        // A null message is dropped, so the callback never receives null.
        message ?: return
        callbacks.emitLog(message)
    }

    private fun notifyStatus(message: String?, code: Int) {
        message ?: return
        callbacks.emitMessage(message, code)
    }

    /**
     * Nothing is sent unless both strings are non-null.
     */
    private fun notifyStatusDetail(message: String?, code1: Int, message2: String?, code2: Int) {
        message ?: return
        message2 ?: return
        callbacks.emitStatus(message, code1, message2, code2)
    }

    /**
     * The bytes go in from offset 0 with nothing appended after them, so buffer must be at least
     * as long as the encoded text or arraycopy throws IndexOutOfBoundsException.
     */
    private fun readProperty(name: String?, buffer: ByteArray?) {
        name ?: return
        buffer ?: return
        // Each callback read is bracketed by emitStateCode(1005) before it and emitStateCode(1)
        // after it.
        callbacks.emitStateCode(1005)
        val addr = callbacks.readSetting(name)
        callbacks.emitStateCode(1)
        val host = addr?.host
        if (host != null) {
            val bytes = host.toByteArray(Charsets.UTF_8)
            System.arraycopy(bytes, 0, buffer, 0, bytes.size)
        }
    }

    private fun fetchUsername(buffer: ByteArray?, refresh: Boolean) {
        buffer ?: return
        var clear = false
        // The cached username is reused unless it is null or refresh is set; for example, after an
        // answer with port -1 it is cleared, so the next call reads again.
        if (username == null || refresh) {
            callbacks.emitStateCode(1005)
            val addr = callbacks.readCredentials(refresh)
            if (addr != null) {
                username = addr.host
                // -1 means the value is not kept after this read
                clear = addr.port == -1
            }
            callbacks.emitStateCode(1)
        }
        val name = username
        if (name != null) {
            val bytes = name.toByteArray(Charsets.UTF_8)
            System.arraycopy(bytes, 0, buffer, 0, bytes.size)
        }
        if (clear) {
            username = null
        }
    }

    /**
     * Example: with lastRetryCount 0 and fromCache true, retryCount goes to 1 > 0, so
     * readUsername(true) is called; an answer with port 3 sets lastRetryCount to 3, the calls that
     * bring retryCount to 2 and 3 use the cache, and the one that brings it to 4 forces a refresh.
     */
    private fun fetchAuthCredentials(userBuffer: ByteArray?, passBuffer: ByteArray?, fromCache: Boolean) {
        userBuffer ?: return
        passBuffer ?: return
        if (fromCache) {
            retryCount++
        }
        val force = fromCache && retryCount > lastRetryCount
        var clear = false
        if (authUser == null || authPassword == null || force) {
            callbacks.emitStateCode(1005)
            val addr = callbacks.readUsername(force)
            if (addr != null) {
                authUser = addr.label
                authPassword = addr.host
                // Only the password is cleared on -1; the user is kept, but the null password
                // still makes the next call read again.
                if (addr.port == -1) {
                    clear = true
                } else {
                    lastRetryCount = addr.port
                }
            }
            callbacks.emitStateCode(1)
        }
        val user = authUser
        if (user != null) {
            val bytes = user.toByteArray(Charsets.UTF_8)
            System.arraycopy(bytes, 0, userBuffer, 0, bytes.size)
        }
        val pass = authPassword
        if (pass != null) {
            val bytes = pass.toByteArray(Charsets.UTF_8)
            System.arraycopy(bytes, 0, passBuffer, 0, bytes.size)
        }
        if (clear) {
            authPassword = null
        }
    }

    /**
     * The pid is stored as well as returned, so cleanup and run can later pass it to f.
     */
    private fun fetchPid(): Int {
        this.pid = callbacks.getPid()
        return this.pid
    }

    private fun logAlert(message: String?) {
        message ?: return
        callbacks.emitAlert(message)
    }

    private fun sendNamedInt(name: String?, value: Int) {
        name ?: return
        callbacks.emitNamedValue(name, value)
    }

    private fun fetchPassword(buffer: ByteArray?, refresh: Boolean) {
        buffer ?: return
        var clear = false
        // Same caching as fetchUsername: read when null or when refresh is set, and drop the value
        // after copying if the answer's port is -1.
        if (password == null || refresh) {
            callbacks.emitStateCode(1005)
            val addr = callbacks.readPassword(refresh)
            if (addr != null) {
                password = addr.host
                clear = addr.port == -1
            }
            callbacks.emitStateCode(1)
        }
        val pass = password
        if (pass != null) {
            val bytes = pass.toByteArray(Charsets.UTF_8)
            System.arraycopy(bytes, 0, buffer, 0, bytes.size)
        }
        if (clear) {
            password = null
        }
    }

    private fun fetchTunnelCredentials(userBuffer: ByteArray?, passBuffer: ByteArray?) {
        userBuffer ?: return
        passBuffer ?: return
        var clear = false
        // No refresh flag exists here, so a new read happens only when one of the two values is
        // missing.
        if (tunnelUser == null || tunnelPassword == null) {
            callbacks.emitStateCode(1005)
            val addr = callbacks.readAuth()
            if (addr != null) {
                tunnelUser = addr.label
                tunnelPassword = addr.host
                clear = addr.port == -1
            }
            callbacks.emitStateCode(1)
        }
        val user = tunnelUser
        if (user != null) {
            val bytes = user.toByteArray(Charsets.UTF_8)
            System.arraycopy(bytes, 0, userBuffer, 0, bytes.size)
        }
        val pass = tunnelPassword
        if (pass != null) {
            val bytes = pass.toByteArray(Charsets.UTF_8)
            System.arraycopy(bytes, 0, passBuffer, 0, bytes.size)
        }
        if (clear) {
            tunnelPassword = null
        }
    }

    /**
     * Calls f(pid) before checkShutdown, then resets pid to -1 so run's finally skips f.
     */
    private fun cleanup() {
        if (pid != -1) {
            f(pid)
        }
        callbacks.checkShutdown()
        pid = -1
    }

    private fun reportLine(line: String?) {
        line ?: return
        // Lines go through logInfo and so reach emitError, not emitLog.
        logInfo(line)
    }

    private fun processBytes(bytes: ByteArray?): ByteArray {
        // An empty array stands in for both a null input and a null conversion result, so callers
        // never get null.
        bytes ?: return ByteArray(0)
        return callbacks.convertBytes(bytes) ?: ByteArray(0)
    }

    private fun sendCommand(code: Int) {
        callbacks.emitCode(code)
    }

    /**
     * Every info message, including the exception text from run, is delivered through emitError.
     */
    internal fun logInfo(info: String) {
        callbacks.emitError(info)
    }

    /**
     * Example: in state 3, setState(4) stores 4, zeroes retryCount and emits 4 when not paused;
     * setState(7) while in state 4 is ignored, and 1001 is never stored.
     */
    private fun setState(newState: Int) {
        if (newState == 7 && this.state == 4) {
            return
        }
        if (newState == 1001) {
            callbacks.hasPendingAction()
            return
        }
        if (this.state != newState) {
            this.state = newState
            if (this.state == 4) {
                this.retryCount = 0
            }
            // While paused the new state is stored but not emitted; handlePause emits it once the
            // pause ends.
            if (isPaused()) {
                if (isWaitingForResume()) {
                    callbacks.emitStateCode(1004)
                } else {
                    callbacks.emitStateCode(1003)
                }
            } else {
                callbacks.emitStateCode(newState)
            }
        }
    }

    private fun isPaused(): Boolean {
        lock.lock()
        try {
            return this.paused
        } finally {
            lock.unlock()
        }
    }

    private fun checkPause(): Boolean {
        return handlePause()
    }

    private fun isWaitingForResume(): Boolean {
        lock.lock()
        try {
            return this.pausedWaiting
        } finally {
            lock.unlock()
        }
    }

    /**
     * The loop checks paused again after every wakeup, so an interrupt or spurious wakeup goes
     * back to waiting. It emits the current state on exit even when there was no pause, and it
     * returns whether paused was set on entry.
     */
    private fun handlePause(): Boolean {
        lock.lock()
        try {
            val wasPaused = this.paused
            while (this.paused) {
                try {
                    this.pausedWaiting = true
                    logInfo("Paused")
                    callbacks.emitStateCode(1004)
                    // await releases lock while waiting, so another thread can take it to clear
                    // paused and signal.
                    this.pauseCondition.await()
                } catch (e: InterruptedException) {
                }
            }
            callbacks.emitStateCode(state)
            this.pausedWaiting = false
            return wasPaused
        } finally {
            lock.unlock()
        }
    }

    private fun notifyExit() {
        callbacks.notifyExit()
    }

    external fun d(): Boolean

    external fun e(): Int

    external fun f(): String

    external fun g(): Int

    external fun g(value: Int)

    external fun h(): String

    external fun j(): ByteArray

    external fun k(): String

    external fun l(): Int

    external fun m(): Int

    external fun n(): String

    external fun q(): Int

    private external fun i(fd: Int, args: Array<String>): Int

    private external fun f(pid: Int)

    // The engine's values under the names the sandbox reads them by.
    val isRunning get() = d()
    val flags get() = e()
    val remoteHost get() = f()
    val remotePort get() = g()
    val tunAddress get() = h()
    /**
     * Each property calls its native method on every read; nothing is cached.
     */
    val secretBytes get() = j()
    val gateway get() = k()
    val mtu get() = l()
    val pidValue get() = m()
    val dnsServer get() = n()
    val generation get() = q()

    /**
     * Uses the g overload that takes an Int, while remotePort uses the one without parameters.
     */
    fun requestState(value: Int) = g(value)

    override fun run() {
        try {
            // With an id set, the run goes on only if the password of the first username answer matches it
            // exactly; otherwise it returns early, but finally still calls notifyExit.
            if (!id.isEmpty()) {
                callbacks.emitStateCode(1005)
                val addr = callbacks.readUsername(false)
                callbacks.emitStateCode(1)
                if (addr == null || id != addr.host) {
                    return
                }
            }
            // Runs on the calling thread until i returns, and the returned Int is ignored.
            i(this.fd, this.args)
        } catch (e: Exception) {
            // Only Exception is caught here, so an Error still propagates, though finally runs
            // first.
            logInfo(e.toString())
        } finally {
            // pid is still set here only if cleanup did not run, so f is called on it once.
            if (pid != -1) {
                f(pid)
            }
            // notifyExit is reached on every path, including the early return when id does not
            // match.
            notifyExit()
        }
    }

    companion object

    /**
     * FIRST and SECOND are compile-time constants, so their values are inlined wherever they are
     * used.
     */
    object ModeConstants {
        const val FIRST = 1
        const val SECOND = 2

        private val VALUES = intArrayOf(1, 2)
    }
}
