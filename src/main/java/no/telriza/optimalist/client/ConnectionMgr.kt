/*
 * Keeps a line-based text connection to the server on a background thread, handing each received
 * line to msgActions and reporting errors through onException. beginListen starts a thread that
 * connects, reads until the stream ends, releases the streams and reconnects, until stop clears
 * keepConnecting. send queues a message and starts a fresh sender thread that writes the queue
 * through the current writer. The listener and sender threads share socket, socketWriter and the
 * connected flag.
 */
package no.telriza.optimalist.client

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentLinkedQueue

import no.telriza.optimalist.common.Common
import no.telriza.optimalist.common.Event
import no.telriza.optimalist.common.MsgActionMap
import no.telriza.optimalist.common.Signal

/**
 * Keeps a socket connection to the server, and sends and receives messages over it.
 */
class ConnectionMgr {

    val msgActions = MsgActionMap()
    val onConnected = Signal()
    val onException = Event<Exception>()
    val onConnectionFailed = Signal()
    fun isConnected() = _isConnected
    @Volatile private var _isConnected = false

    private var thread = Thread()
    @Volatile private var keepConnecting = true
    @Volatile private var socket = Socket()

    private val msgQueue = ConcurrentLinkedQueue<String>()
    private var msgSendingThread = Thread()
    private var socketWriter: PrintWriter? = null
    private var socketReader: BufferedReader? = null

    fun beginListen(url: String) {
        // Only one listener may run; calling beginListen again while it is alive throws.
        if(thread.isAlive)
            throw Exception("Thread is already started")

        thread = Thread {
            try {
                connectUntilStopped(url)
            } catch (e: Exception) {
                onException.invoke(e)
            }
        }
        thread.start()
    }

    private fun read() {
        // A null line means the server closed the stream; clearing the flag ends the read loop in
        // connectAndListen.
        val line = socketReader!!.readLine() ?: kotlin.run {
            _isConnected = false
            return
        }

        try {
            msgActions.process(line)
        } catch (e: Exception) {
            // A message that fails to parse is reported, but the connection stays open.
            onException.invoke(Exception("Exception thrown when parsing message: $line", e))
        }
    }

    private fun connectAndListen(url: String) {
        // The port is fixed; the timeout is in milliseconds.
        socket.connect(InetSocketAddress(url, Common.PORT), CONNECTION_TIMEOUT)
        socketWriter = PrintWriter(socket.getOutputStream())
        socketReader = BufferedReader(InputStreamReader(socket.getInputStream(), Common.CHARSET))
        _isConnected = true
        onConnected.invoke()

        while(_isConnected)
            read()
    }

    @Synchronized
    fun send(data: String) {
        msgQueue.add(data)

        // A new sender starts only when the previous one has finished, so at most one thread
        // drains the queue. The previous one may have found the queue empty just before this
        // message came, so a new sender always starts.
        msgSendingThread.join()
        msgSendingThread = Thread { sendMessages() }
        msgSendingThread.start()
    }

    /**
     * If disconnected, this closes the socket and waits RECONNECT_DELAY (2000 ms) for the listener
     * to reconnect. If it is still disconnected, it drops every queued message and signals
     * onConnectionFailed.
     */
    private fun sendMessages() {
        if(!isConnected()) {
            socket.close()
            Thread.sleep(RECONNECT_DELAY.toLong())
        }
        if(!isConnected()) {
            msgQueue.clear()
            onConnectionFailed.invoke()
        }

        while(msgQueue.isNotEmpty()) {
            val msg = msgQueue.remove()
            // If the connection dropped, the writer is null and the message is removed without
            // being sent.
            socketWriter?.println(msg)
            socketWriter?.flush()
        }
    }

    private fun connectUntilStopped(url: String) {
        keepConnecting = true

        while(keepConnecting) {
            try {
                // A closed socket cannot connect again, so each attempt needs a new one.
                socket = Socket()
                connectAndListen(url)
            } catch (e: IOException) {
                // Connection lost or refused; try again while keepConnecting is set
            } finally {
                // Runs after every attempt, so the streams and socket are released before the next
                // try. Exceptions other than IOException leave the loop and reach onException.
                _isConnected = false
                socketWriter?.close()
                socketWriter = null
                socketReader?.close()
                socketReader = null
                if (!socket.isClosed)
                    socket.close()
            }
        }
    }

    fun stop() {
        keepConnecting = false
        // Closing the socket makes a blocked readLine or connect throw, so the loop sees
        // keepConnecting is false and exits.
        socket.close()
    }

    fun waitForThread() {
        thread.join()
    }

    companion object {
        const val CONNECTION_TIMEOUT = 5000
        const val RECONNECT_DELAY = 2000
    }
}
