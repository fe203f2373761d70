package unnamed

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.nio.ByteBuffer
import unnamed.ConnectionAction.ActionType

/**
 * Base of a tunnel type's sandbox service (ProfileManager.servicesByType). The VPN service starts it with the name of
 * its local socket in extra "P01"; the sandbox connects to it, runs its engine on the start message and hands the
 * service's other notices to the hooks below. It stops itself when the link ends, and takes a new link once its
 * engine has ended.
 */
abstract class TunnelService : Service() {

    /**
     * onStartCommand replaces this when it is unset or stopping; otherwise a repeated start keeps
     * the running link.
     */
    lateinit var action: ConnectionAction

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!::action.isInitialized || action.stopping) {
            // With START_NOT_STICKY the system does not restart the service with a null intent. A
            // start without "P01" throws here.
            action = ConnectionAction(intent!!.getStringExtra("P01")!!, ConnectionAction.ConnectMode.CLIENT) { action, type, data ->
                receive(action, type, data, startId)
            }
            action.worker.start()
        }
        return START_NOT_STICKY
    }

    /**
     * A null type means the link ended. stopSelf(startId) stops the service only if no later start
     * came in, so a newer link keeps it running.
     */
    private fun receive(action: ConnectionAction, type: ActionType?, data: ByteBuffer?, startId: Int) {
        when (type) {
            null -> {
                if (!action.stopping) onClientStopped(action)
                stopSelf(startId)
            }
            // The payload is a count, that many strings, then the id string. readStrings must run
            // first, since both reads take from the same buffer position.
            ActionType.ACTION_START -> onStartVpn(readStrings(data!!), ConnectionAction.readString(data)!!)
            ActionType.ACTION_RESTART -> onRestart(action, readStrings(data!!))
            ActionType.ACTION_PAUSE -> onPause(action)
            ActionType.ACTION_RESUME -> onResume(action)
            ActionType.ACTION_RECONNECT -> onReconnect(action)
            ActionType.ACTION_STOP -> onDisconnect(action)
            else -> {}
        }
    }

    /**
     * Reads a 4-byte count, then that many strings; a null string throws.
     */
    private fun readStrings(data: ByteBuffer) = Array(data.int) { ConnectionAction.readString(data)!! }

    /** Starts the engine with these arguments; id, when not empty, must come back as the first password answer. */
    abstract fun onStartVpn(array: Array<String>, id: String)

    /** The VPN service went away without stopping the tunnel. */
    open fun onClientStopped(action: ConnectionAction) {}

    /** Restart with fresh credentials. */
    open fun onRestart(action: ConnectionAction, args: Array<String>) {}

    open fun onPause(action: ConnectionAction) {}

    open fun onResume(action: ConnectionAction) {}

    open fun onReconnect(action: ConnectionAction) {}

    open fun onDisconnect(action: ConnectionAction) {}
}
