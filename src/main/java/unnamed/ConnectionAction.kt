package unnamed

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.DataInputStream
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue

/**
 * One end of the local socket between the VPN service and a tunnel's sandbox service. A SERVER end listens on
 * socketPath for one peer, a CLIENT end connects to it; start the worker once the object is stored.
 * A message is the type's ordinal and the payload's length (big-endian ints), then the payload: ints big-endian,
 * booleans one byte, strings (UTF-8) and byte arrays a 2-byte length (0xFFFF for null), then the bytes.
 * A request (readValues/readResponse) takes the next RESULT_ message; other types and a closed link give null.
 * Every other message goes to the receiver on the worker thread, and a null type when the link is gone.
 */
class ConnectionAction(val socketPath: String, val mode: ConnectMode, private val receiver: Receiver) {

    enum class ConnectMode { CLIENT, SERVER }

    /** Payloads, then the reply type. [values] are the letters of a reply's values: B boolean, I int, Y bytes, S string. */
    enum class ActionType(val values: String = "") {
        // Sent by the sandbox for its engine.
        RESPONSE_STATE_1,           // I state ordinal; no reply
        RESPONSE_COMMAND,           // I engine socket to protect -> RESULT_BOOLEAN
        TUNNEL_CONFIG,              // S remote host, I port, S address/prefix, S gateway, I mtu, S DNS server -> RESULT_BOOLEAN
        RESPONSE_GENERATION,        // I reconnect count -> RESULT_BOOLEAN
        RESPONSE_PID,               // I flags, I pid, B running, Y secret -> RESULT_INT tunnel handle
        RESPONSE_CREDENTIALS,       // B refresh -> RESULT_STRING_INT secret, -1 = do not keep
        RESPONSE_PASSWORD,          // B refresh -> RESULT_STRING_INT
        RESPONSE_USERNAME,          // B refresh -> RESULT_STRING_STRING_INT user, password, retries answered or -1
        RESPONSE_AUTH_MESSAGE,      // (none) -> RESULT_STRING_STRING_INT proxy user, password, -1
        RESPONSE_SETTING,           // S name -> RESULT_STRING_INT value
        RESPONSE_TUN_BUILDER_BYTES, // Y -> RESULT_BYTES
        RESPONSE_LOG,               // S log line -> RESULT_BOOLEAN
        RESPONSE_MESSAGE_MESSAGE,   // S value, I kind (0 DNS server, 1 search domain) -> RESULT_BOOLEAN
        RESPONSE_STATUS_MESSAGE,    // S network, I prefix, S gateway, I metric: a route -> RESULT_BOOLEAN
        RESPONSE_EVENT_MESSAGE,     // I event -> RESULT_BOOLEAN
        RESPONSE_CODE,              // I code -> RESULT_BOOLEAN
        RESPONSE_NAMED_VALUES,      // S name, I value ("bytes_in", "bytes_out": session totals) -> RESULT_BOOLEAN
        RESPONSE_ALERT,             // S message for the user -> RESULT_BOOLEAN
        RESPONSE_SHUTDOWN,          // (none) after the tunnel handle is released -> RESULT_BOOLEAN
        ACTION_ERROR_REPORT,        // S status text; no reply
        ACTION_EXIT_2,              // (none) the engine has ended; no reply
        // Sent by the VPN service; no reply.
        ACTION_START,               // I count, count x S engine arguments, S id
        ACTION_RESTART,             // I count, count x S engine arguments: restart with fresh credentials
        ACTION_PAUSE,
        ACTION_RESUME,
        ACTION_RECONNECT,
        ACTION_STOP,
        // Replies.
        RESULT_BOOLEAN("B"),
        RESULT_INT("I"),
        RESULT_BYTES("Y"),
        RESULT_STRING_INT("SI"),
        RESULT_STRING_STRING_INT("SSI")
    }

    fun interface Receiver {
        fun receive(action: ConnectionAction, type: ActionType?, data: ByteBuffer?)
    }

    /**
     * Set by the worker once the link is made; reading it earlier throws, which makes send return
     * false.
     */
    lateinit var socket: LocalSocket
    @Volatile
    var stopping = false
    /**
     * The server socket is bound when the object is built, so the path is taken before the worker
     * starts.
     */
    private val server = if (mode == ConnectMode.SERVER) LocalServerSocket(socketPath) else null
    private val linked = CountDownLatch(1)
    private val replies = LinkedBlockingQueue<Pair<ActionType?, ByteBuffer?>>()
    val worker = Thread { run() }

    private fun run() {
        try {
            // accept blocks until one peer connects; a CLIENT connects at once and fails if
            // nothing listens on the path.
            socket = server?.accept() ?: LocalSocket().apply { connect(LocalSocketAddress(socketPath)) }
            // The listener is closed after the first peer, so only one link is ever served.
            server?.close()
            // Releases every send waiting for the link.
            linked.countDown()
            val input = DataInputStream(socket.inputStream)
            while (true) {
                // An ordinal outside ActionType, or a negative length, throws and ends the link
                // just like a closed socket.
                val type = ActionType.values()[input.readInt()]
                val data = ByteBuffer.wrap(ByteArray(input.readInt()).also { input.readFully(it) })
                // Types without value letters go to the receiver; replies are queued for the
                // request that is waiting.
                if (type.values.isEmpty()) receiver.receive(this, type, data) else replies.put(type to data)
            }
        } catch (e: Exception) {
        } finally {
            // Counted down again in case the link never came up, so waiting senders fail instead
            // of hanging.
            linked.countDown()
            // The null pair wakes a request blocked in take, and that request then returns null.
            replies.offer(null to null)
            receiver.receive(this, null, null)
        }
    }

    /**
     * The 8 header bytes hold the ordinal and the length; send fills in the length. For the name
     * "mtu", readSetting allocates 5, giving a 13-byte buffer.
     */
    fun allocate(type: ActionType, size: Int): ByteBuffer = ByteBuffer.allocate(8 + size).putInt(type.ordinal).putInt(size)

    /** Sends what was put into the buffer, once the link is up; false when it is not or breaks. */
    fun send(buffer: ByteBuffer): Boolean = try {
        linked.await()
        // The length is the bytes written after the header, not the allocated size. A position of
        // 13 gives a length of 5.
        buffer.putInt(4, buffer.position() - 8)
        // Locked so messages from different threads never interleave on the stream.
        synchronized(this) {
            socket.outputStream.write(buffer.array(), 0, buffer.position())
            socket.outputStream.flush()
        }
        true
    } catch (e: Exception) {
        false
    }

    fun readValues(buffer: ByteBuffer, resultType: ActionType, count: Int): Array<Any?>? {
        // The lock keeps send and take together, so each request receives its own reply;
        // concurrent requests wait their turn.
        val (type, data) = synchronized(replies) {
            if (!send(buffer)) return null
            replies.take()
        }
        // A reply of another type, or the null pair from a closed link, gives null.
        if (type != resultType) return null
        return Array(count) {
            // Values are read in the order of the reply type's letters.
            when (type.values[it]) {
                'B' -> data!!.get() != 0.toByte()
                'I' -> data!!.int
                'Y' -> readBytes(data!!)
                else -> readString(data!!)
            }
        }
    }

    fun readResponse(buffer: ByteBuffer, resultType: ActionType) = readValues(buffer, resultType, resultType.values.length)

    fun disconnect() {
        try {
            // Closing makes the worker's blocked read fail, which runs its finally steps and
            // reports a null type.
            socket.close()
        } catch (e: Exception) {
        }
    }

    companion object {
        @JvmStatic
        fun readSetting(action: ConnectionAction, name: String): ServerAddress? {
            // Two extra bytes for the string's length prefix; the size counts UTF-8 bytes, as
            // writeString does.
            val buffer = action.allocate(ActionType.RESPONSE_SETTING, name.toByteArray().size + 2)
            writeString(buffer, name)
            val value = action.readResponse(buffer, ActionType.RESULT_STRING_INT) ?: return null
            // The string may be null when the reply carried the 0xFFFF length.
            return ServerAddress(value[0] as String?, value[1] as Int)
        }

        @JvmStatic
        fun writeBoolean(buffer: ByteBuffer, value: Boolean) {
            buffer.put((if (value) 1 else 0).toByte())
        }

        @JvmStatic
        fun writeString(buffer: ByteBuffer, value: String?) = writeBytes(buffer, value?.toByteArray())

        @JvmStatic
        fun writeBytes(buffer: ByteBuffer, value: ByteArray?) {
            // 0xFFFF marks null, so an array must be shorter than 65535 bytes to be read back.
            buffer.putShort((value?.size ?: 0xFFFF).toShort())
            value?.let { buffer.put(it) }
        }

        @JvmStatic
        fun readBytes(buffer: ByteBuffer): ByteArray? {
            // The short is read unsigned, so 0xFFFF becomes 65535 rather than -1.
            val size = buffer.short.toInt() and 0xFFFF
            return if (size == 0xFFFF) null else ByteArray(size).also { buffer.get(it) }
        }

        @JvmStatic
        fun readString(buffer: ByteBuffer) = readBytes(buffer)?.let { String(it) }
    }
}
