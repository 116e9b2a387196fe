package dev.norneto.earlyecho

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

/** The other phone in tests: a socket on 127.0.0.2 at Link's port, talking to the Session on 127.0.0.1. */
class OtherPhone : AutoCloseable {
    private val socket = DatagramSocket(null).apply {
        reuseAddress = true
        soTimeout = 5000
        bind(InetSocketAddress("127.0.0.2", Link.PORT))
    }

    fun send(vararg fields: Any) {
        val data = fields.joinToString("|").toByteArray()
        socket.send(DatagramPacket(data, data.size, InetAddress.getByName("127.0.0.1"), Link.PORT))
    }

    /** The next message that the Session sends here of that type (and with that field 3, if given). */
    fun receive(type: String, third: String? = null): List<String> {
        while (true) {
            val packet = DatagramPacket(ByteArray(65536), 65536)
            socket.receive(packet)
            val fields = String(packet.data, 0, packet.length).split('|')
            if (fields[0] == type && (third == null || fields[3] == third)) return fields
        }
    }

    override fun close() = socket.close()

    companion object {
        /** Higher than any Session's id, so the Session is the first phone. */
        const val ID = Long.MAX_VALUE
    }
}
