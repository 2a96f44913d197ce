package global.omemo.app.ptt

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import eu.pelnemex.conversations.Config
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.min
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * WebSocket client for the PTT relay. A single instance may carry many
 * channel subscriptions; audio frames and EOS control messages are delivered
 * in order on a dedicated thread. Reconnects with exponential backoff and
 * restores subscriptions and the active publication after auth.
 */
class PttRelayClient(
    private val relayUrl: String,
    private val relayJwt: String,
    private val listener: Listener,
) {
    /**
     * [onConnected], [onDisconnected] and most control messages arrive on the
     * main thread; frames and EOS control messages arrive in order on the
     * frame thread.
     */
    interface Listener {
        fun onConnected()

        fun onDisconnected(reason: String)

        fun onControl(msg: PttRelayProtocol.Msg)

        /** A binary frame received for an active subscription. */
        fun onFrame(frame: ByteArray)
    }

    /**
     * OkHttp pings every 25 s and fails the socket when a pong is missed, which ends in onFailure
     * and a reconnect.
     */
    private val http: OkHttpClient =
        OkHttpClient
            .Builder()
            .pingInterval(PING_SECONDS, TimeUnit.SECONDS)
            .build()

    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread keeps frames and EOS in arrival order; daemon so it never holds the process open.
     */
    private val frameCallbacks =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "ptt-frame-rx").apply { isDaemon = true }
        }

    /** The live relay WebSocket, or `null` while disconnected. */
    @Volatile private var socket: WebSocket? = null

    /** Set once the relay acknowledges `hello`. */
    @Volatile private var authenticated = false

    /** Set once the relay accepts this client as the current speaker. */
    @Volatile private var publisherAccepted = false

    /** Set once the client is closed; stops reconnects and rejects late socket events. */
    @Volatile private var closed = false

    /** Last close reason. */
    @Volatile private var closeReason: String? = "unspecified"

    /** Last measured request/acknowledgement round trip, `-1` until measured. */
    @Volatile private var latencyMs = -1L

    /** Monotonic timestamp of the request currently being timed. */
    @Volatile private var pendingSince = 0L

    /** Subscriptions to (re)bind after connecting. */
    private val subscriptions: MutableSet<String> =
        Collections.synchronizedSet(HashSet())

    /** Current publication, re-sent after reconnecting. */
    @Volatile
    private var publication: Publication? = null

    private var backoffMs = BACKOFF_MIN_MS

    class Publication(
        internal val token: String,
        internal val burstId: String,
        internal val pubSecret: String,
    )

    /** Opens the relay WebSocket; `hello` is sent once it opens. */
    fun connect() {
        closed = false
        openSocket()
    }

    private fun openSocket() {
        if (closed) {
            return
        }
        val request =
            try {
                Request.Builder().url(relayUrl).build()
            } catch (e: IllegalArgumentException) {
                // OkHttp rejects malformed URLs here; report it once instead of reconnecting.
                closed = true
                main.post {
                    listener.onDisconnected("invalid relay URL")
                }
                return
            }
        val ws =
            http.newWebSocket(
                request,
                object : WebSocketListener() {
                    override fun onOpen(
                        webSocket: WebSocket,
                        response: Response,
                    ) {
                        // Events from a socket that has since been replaced are ignored, so a
                        // stale connection can never reset the auth state of the current one.
                        if (socket !== webSocket || closed) {
                            return
                        }
                        authenticated = false
                        publisherAccepted = false
                        // Starts timing the hello; the round trip is taken when the relay answers
                        // OK.
                        pendingSince = SystemClock.elapsedRealtime()
                        webSocket.send(PttRelayProtocol.hello(relayJwt))
                    }

                    override fun onMessage(
                        webSocket: WebSocket,
                        text: String,
                    ) {
                        if (socket !== webSocket || closed) {
                            return
                        }
                        val msg = PttRelayProtocol.parse(text)
                        if (msg.type == PttRelayProtocol.Type.OK ||
                            msg.type == PttRelayProtocol.Type.SUB_OK
                        ) {
                            noteRoundTrip()
                        }
                        if (msg.type == PttRelayProtocol.Type.OK) {
                            authenticated = true
                            // Backoff resets only after auth succeeds, so a relay that accepts
                            // sockets but rejects hello keeps backing off.
                            backoffMs = BACKOFF_MIN_MS
                            // A synchronized set still needs its own lock held while iterating, or
                            // a concurrent subscribe() could break the forEach.
                            synchronized(subscriptions) {
                                if (subscriptions.isNotEmpty()) {
                                    // Times the re-sent subscriptions only when there are any;
                                    // otherwise pendingSince stays 0 and no latency is recorded.
                                    pendingSince = SystemClock.elapsedRealtime()
                                }
                                subscriptions.forEach { webSocket.send(PttRelayProtocol.sub(it)) }
                            }
                            // Re-sends the publication after the subscriptions; publisherAccepted
                            // was cleared in onOpen, so frames stay blocked until a fresh PUB_OK.
                            sendPublication(webSocket)
                            main.post { listener.onConnected() }
                        } else if (msg.type == PttRelayProtocol.Type.PUB_OK) {
                            publisherAccepted = true
                        } else if (msg.type == PttRelayProtocol.Type.BUSY ||
                            msg.type == PttRelayProtocol.Type.ERROR
                        ) {
                            publisherAccepted = false
                        }
                        // EOS stays on the same ordered queue as binary frames
                        // so it never overtakes audio.
                        if (msg.type == PttRelayProtocol.Type.EOS) {
                            dispatchOrdered { listener.onControl(msg) }
                        } else {
                            main.post { listener.onControl(msg) }
                        }
                        if (msg.type == PttRelayProtocol.Type.ERROR && "bad_token" == msg.error) {
                            // Drop the cached relay token and stop reconnecting with the rejected one.
                            PttEnvironmentImpl.invalidateRelayTokenCache()
                            // Set before closing so the resulting onClosed reports the disconnect
                            // but does not schedule a reconnect.
                            closed = true
                            webSocket.close(1000, "relay authorization rejected")
                        }
                    }

                    override fun onMessage(
                        webSocket: WebSocket,
                        bytes: ByteString,
                    ) {
                        if (socket !== webSocket || closed) {
                            return
                        }
                        // Copied here so the frame thread gets its own array.
                        val frame = bytes.toByteArray()
                        dispatchOrdered { listener.onFrame(frame) }
                    }

                    override fun onFailure(
                        webSocket: WebSocket,
                        t: Throwable,
                        response: Response?,
                    ) {
                        // No closed check here, so a failure after close() on the same socket
                        // still reaches onDisconnected.
                        if (socket !== webSocket) {
                            return
                        }
                        Log.w(Config.LOGTAG, "ptt-relay: failure", t)
                        // Clearing the socket makes sendFrame, subscribe and endStream no-ops
                        // until a reconnect authenticates.
                        socket = null
                        authenticated = false
                        publisherAccepted = false
                        scheduleReconnect(t.message ?: "transport failure")
                    }

                    override fun onClosed(
                        webSocket: WebSocket,
                        code: Int,
                        reason: String,
                    ) {
                        if (socket !== webSocket) {
                            return
                        }
                        socket = null
                        authenticated = false
                        publisherAccepted = false
                        scheduleReconnect(reason)
                    }
                },
            )
        socket = ws
    }

    private fun scheduleReconnect(reason: String) {
        val text = reason
        // The disconnect is reported even when closed, before deciding whether to retry.
        main.post { listener.onDisconnected(text) }
        if (closed) {
            return
        }
        val delay = backoffMs
        // Doubles up to the cap: the delays run 500, 1000, 2000, 4000, 8000, 16000, then 30000 ms
        // for every later attempt.
        backoffMs = min(BACKOFF_MAX_MS, backoffMs * 2)
        main.postDelayed({ openSocket() }, delay)
    }

    /** Reserve/start the next burst. Any previous publication is replaced immediately. */
    fun publish(
        token: ByteArray,
        burstId: ByteArray,
        pubSecret: ByteArray,
    ) {
        publication =
            Publication(
                PttRelayProtocol.encodeToken(token),
                PttRelayProtocol.encodeToken(burstId),
                PttRelayProtocol.encodeToken(pubSecret),
            )
        // Each new publication needs its own PUB_OK, so frames sent before it arrives are dropped.
        publisherAccepted = false
        socket?.let {
            // Before auth the publication is only stored; the OK handler sends it.
            if (authenticated) {
                sendPublication(it)
            }
        }
    }

    /** Last measured round trip in milliseconds, `-1` before the first completed request/response pair. */
    fun latencyMs(): Long = latencyMs

    private fun sendPublication(socket: WebSocket) {
        val p = publication ?: return
        socket.send(PttRelayProtocol.pub(p.token, p.burstId, p.pubSecret))
    }

    /** Sends one audio frame as a binary message once the relay accepted this publisher. */
    fun sendFrame(frameLE: ByteArray) {
        val ws = socket
        // Frames are dropped silently while disconnected or not yet accepted as speaker.
        if (ws == null || !authenticated || !publisherAccepted) {
            return
        }
        ws.send(frameLE.toByteString())
    }

    /** Tell the relay the speaker released the mic. */
    fun endStream() {
        val ws = socket
        // EOS is sent only when a burst was published; the local state is cleared either way.
        if (ws != null && authenticated && publication != null) {
            ws.send(PttRelayProtocol.eos())
        }
        publication = null
        publisherAccepted = false
    }

    /** Binds to a channel's fan-out. */
    fun subscribe(topic: ByteArray) {
        val hex = PttRelayProtocol.encodeToken(topic)
        // Recorded even while offline, so it is bound after the next successful hello.
        subscriptions.add(hex)
        val ws = socket
        if (ws != null && authenticated) {
            ws.send(PttRelayProtocol.sub(hex))
        }
    }

    fun unsubscribe(topic: ByteArray) {
        val hex = PttRelayProtocol.encodeToken(topic)
        // Removed locally first so a reconnect does not re-bind it, even if the unsub below is not
        // sent.
        subscriptions.remove(hex)
        val ws = socket
        if (ws != null && authenticated) {
            ws.send(PttRelayProtocol.unsub(hex))
        }
    }

    fun close(reason: String?) {
        closeReason = reason
        closed = true
        authenticated = false
        publisherAccepted = false
        publication = null
        socket?.close(1000, closeReason)
        socket = null
        subscriptions.clear()
        // shutdownNow discards queued frames and EOS; later dispatchOrdered calls hit
        // RejectedExecutionException and are dropped.
        frameCallbacks.shutdownNow()
        (http.dispatcher.executorService as ThreadPoolExecutor).shutdown()
    }

    fun close() {
        close("unspecified")
    }

    val isAlive: Boolean
        get() = !closed

    private fun dispatchOrdered(task: () -> Unit) {
        try {
            frameCallbacks.execute {
                // Tasks queued before close() still run only if the client is open when they are
                // dequeued.
                if (!closed) {
                    task()
                }
            }
        } catch (e: RejectedExecutionException) {
            // The executor was already shut down by close(); the late callback is dropped.
        }
    }

    private fun noteRoundTrip() {
        val started = pendingSince
        // Zero means no timed request is outstanding; resetting it makes a second OK or SUB_OK for
        // the same request a no-op.
        if (started > 0L) {
            pendingSince = 0L
            val elapsed = SystemClock.elapsedRealtime() - started
            // A reply of 30000 ms or more is discarded instead of recorded, leaving the previous
            // value.
            if (elapsed in 0L until PING_TIMEOUT_MS) {
                latencyMs = elapsed
            }
        }
    }

    companion object {
        private const val BACKOFF_MIN_MS = 500L
        private const val BACKOFF_MAX_MS = 30_000L
        private const val PING_SECONDS = 25L
        private const val PING_TIMEOUT_MS = 30_000L
        const val LATENCY_EXCELLENT_MS = 150L
        const val LATENCY_GOOD_MS = 300L
        const val LATENCY_FAIR_MS = 600L
    }
}
