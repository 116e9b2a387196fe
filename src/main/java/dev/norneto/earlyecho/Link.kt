package dev.norneto.earlyecho

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface

/**
 * The network between the two phones: UDP on one fixed port, fields joined by '|'.
 * onMessage runs on the receiving thread with the fields and the sender's address.
 */
class Link(private val onMessage: (List<String>, InetAddress) -> Unit) {
    @Volatile private var socket: DatagramSocket? = null
    private var thread: Thread? = null

    fun start() {
        val s = DatagramSocket(null).apply {
            reuseAddress = true
            broadcast = true
            bind(InetSocketAddress(PORT))
        }
        socket = s
        thread = Thread({
            val buf = ByteArray(65536)
            while (!s.isClosed) {
                val packet = DatagramPacket(buf, buf.size)
                try {
                    s.receive(packet)
                } catch (_: Exception) {
                    break
                }
                onMessage(String(packet.data, 0, packet.length).split('|'), packet.address)
            }
        }, "link").also { it.start() }
    }

    fun stop() {
        socket?.close()
        thread?.join(500)
    }

    fun send(to: InetAddress, vararg fields: Any) {
        val data = fields.joinToString("|").toByteArray()
        // Dropped when it can't go: the callers send from the lock and the tick thread.
        try {
            socket?.send(DatagramPacket(data, data.size, to, PORT))
        } catch (_: Exception) {
        }
    }

    fun shout(vararg fields: Any) {
        val to = try {
            InetAddress.getByName(System.getProperty("earlyecho.broadcast", "255.255.255.255"))
        } catch (_: Exception) {
            return
        }
        send(to, *fields)
    }

    companion object {
        const val PORT = 47474

        /** This phone's IPv4 addresses, for the other phone to type. */
        fun addresses(): List<String> = try {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .map { it.hostAddress!! }
        } catch (_: Exception) {
            emptyList()
        }
    }
}
