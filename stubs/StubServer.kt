/*
 * Frames each message as a four-byte big-endian length followed by the JSON bytes, and the
 * handshake first echoes the client's first 16 bytes unchanged.
 */
package ai.belbemex.protocol

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Stand-in for the protocol server, for tests: raw JSON on a loopback port. [accept] takes one client,
 * sends its signature back and answers its authorization.
 */
class StubServer(private val password: String, private val auth: Long) {
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    private lateinit var socket: Socket
    val port = server.localPort

    fun accept() {
        socket = server.accept()
        socket.soTimeout = 5000
        socket.getOutputStream().write(socket.getInputStream().readNBytes(16))
        val message = receive()
        val answer = """{"id":${message["id"]},"command":"$AUTHORIZATION","""
        if (message["command"].asText() == AUTHORIZATION && message["content"]["password"].asText() == password)
            send(answer + """"flags":10,"tags":[$auth]}""")
        else send(answer + """"flags":18,"content":{"group":"auth","code":1,"message":"Wrong password"}}""")
    }

    fun send(json: String) = DataOutputStream(socket.getOutputStream()).run {
        writeInt(json.toByteArray().size)
        write(json.toByteArray())
    }

    fun receive(): JsonNode =
            DataInputStream(socket.getInputStream()).run { ObjectMapper().readTree(readNBytes(readInt())) }
}
