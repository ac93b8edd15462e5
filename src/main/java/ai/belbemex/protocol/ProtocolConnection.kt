/*
 * Runs a reconnecting TCP client that exchanges length-prefixed JSON frames after a 16-byte
 * signature handshake. start() spawns a thread that connects, swaps and checks the signature,
 * authorizes if a password is set, then loops in receive() until the socket fails and retries with
 * doubling backoff. receive() decodes each frame into a Message, hands commands and events to the
 * handler registered for their command, and completes the future that sendCommand stored under the
 * message id for answers. sendMessage writes through the shared output stream, which is replaced
 * on each reconnect.
 */
package ai.belbemex.protocol

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.slf4j.LoggerFactory

/**
 * Written as two longs at the start of every connection, and the peer must send the same two back.
 */
val PROTOCOL_SIGNATURE: UUID = UUID.fromString("fea6b958-dafb-4f5c-b620-fe0aafbd47e2")

/**
 * Command name of the authorization request, whose answer carries the auth tag.
 */
const val AUTHORIZATION = "fde0eabe-10a7-4531-a5c3-3352afb74ee1"

/**
 * Frame body as serialized; flags packs the type ordinal into the low three bits and the status
 * ordinal into the bits above.
 */
private class Wire(val id: UUID, val command: String, val flags: Int, val content: Any?, val tags: List<Long>?)

/**
 * start() runs a thread that connects, authorizes and reads messages, and after a lost connection
 * connects again. Its future completes once the first connection is authorized.
 */
class ProtocolConnection(private val host: String, private val port: Int, private val properties: ProtocolProperties)
        : Closeable, AuthHolder {
    private val logger = LoggerFactory.getLogger(ProtocolConnection::class.java)
    private val mapper = jacksonObjectMapper().setPropertyNamingStrategy(CustomPropertyNamingStrategy)
    /**
     * Unregistered type and command pairs fall back to JsonNode content.
     */
    private val contentTypes = ConcurrentHashMap<Pair<MessageType, String>, Class<*>>()
    private val handlers = ConcurrentHashMap<String, (Message) -> Unit>()
    /**
     * Entries are removed once their future completes, fails or times out.
     */
    private val answers = ConcurrentHashMap<UUID, AnswerHandler>()
    private val started = CompletableFuture<Void>()
    @Volatile private var closed = false
    /**
     * Stays 0 until the authorization answer arrives, and stays 0 when no password is set.
     */
    @Volatile private var auth = 0L
    @Volatile private var output: DataOutputStream? = null

    fun start(): CompletableFuture<Void> = started.also { thread { run() } }

    private fun run() {
        var timeout = properties.initialConnectTimeout
        // The try covers a whole connection, so any read or parse failure ends it and falls into
        // the backoff below.
        while (!closed) try {
            Socket(host, port).use {
                output = DataOutputStream(it.getOutputStream()).apply {
                    writeLong(PROTOCOL_SIGNATURE.mostSignificantBits)
                    writeLong(PROTOCOL_SIGNATURE.leastSignificantBits)
                }
                val input = DataInputStream(it.getInputStream())
                if (UUID(input.readLong(), input.readLong()) != PROTOCOL_SIGNATURE) {
                    started.completeExceptionally(IllegalStateException("Wrong protocol signature"))
                    // A wrong signature ends the thread for good, with no retry.
                    return
                }
                // Backoff is reset only once the signature has matched.
                timeout = properties.initialConnectTimeout
                if (properties.password == null) started.complete(null) else authorize()
                // Loops until a read or parse throws, such as on end of stream or after close().
                while (true) receive(input)
            }
        } catch (ex: Exception) {
            if (closed) return
            logger.warn("Connection failed, retry in $timeout ms", ex)
            Thread.sleep(timeout)
            // With the defaults the waits go 1000, 2000, 4000 ms and so on, capped at 64000 ms.
            timeout = minOf(timeout * 2, properties.maxConnectTimeout)
        }
    }

    private fun authorize() {
        sendCommand(AUTHORIZATION, mapOf("password" to properties.password)).whenComplete { answer, error ->
            if (error == null) {
                // The answer must carry exactly one tag, which becomes the auth value.
                auth = answer.tags!!.single()
                started.complete(null)
            } else {
                // Closing sets closed, so the read loop fails and run() exits instead of
                // reconnecting.
                close()
                started.completeExceptionally(error)
            }
        }
    }

    private fun receive(input: DataInputStream) {
        val wire = mapper.readValue(input.readNBytes(input.readInt()), Wire::class.java)
        // Example: flags 9 is binary 1001, giving type ordinal 1 and status ordinal 1.
        val type = MessageType.entries[wire.flags and 7]
        val status = MessageStatus.entries[wire.flags shr 3]
        // Any status at or after FAILED in enum order makes the content be read as MessageError.
        val clazz = if (status >= MessageStatus.FAILED) MessageError::class.java
                else contentTypes[type to wire.command] ?: JsonNode::class.java
        val content = mapper.convertValue(wire.content, clazz)
        val message = Message(wire.id, type, wire.command, content, status, wire.tags)
        // Answers with no pending entry, such as those arriving after a timeout, are dropped
        // without notice.
        val answer = answers[wire.id]?.handler
        when {
            // Handlers are looked up by command name alone, whatever the message type.
            type != MessageType.ANSWER -> handlers[wire.command]?.invoke(message)
                    ?: logger.warn("No handler for [${wire.command}]")
            content is MessageError ->
                answer?.completeExceptionally(ProtocolAnswerException(content.code, content.group, content.message))
            else -> answer?.complete(message)
        }
    }

    fun registerContentType(type: MessageType, command: String, clazz: Class<*>) {
        contentTypes[type to command] = clazz
    }

    fun registerCommandHandler(command: String, handler: (Message) -> Unit) {
        handlers[command] = handler
    }

    /**
     * Synchronized so that concurrent senders cannot interleave one frame's length with another's
     * body.
     */
    @Synchronized
    fun sendMessage(message: Message) {
        // Same packing that receive undoes; type ordinal 2 with status ordinal 1 gives 2 or 8 =
        // 10.
        val bytes = mapper.writeValueAsBytes(
                message.run { Wire(id, command, type.ordinal or (status.ordinal shl 3), content, tags) })
        // Throws if no connection has opened the output stream yet.
        output!!.run {
            writeInt(bytes.size)
            write(bytes)
        }
    }

    /**
     * Fails on a failed answer or after readTimeout ms.
     */
    fun sendCommand(command: String, content: Any?): CompletableFuture<Message> {
        val id = UUID.randomUUID()
        val future = CompletableFuture<Message>()
        answers[id] = AnswerHandler(command, future)
        // The entry is stored before sending so a fast answer finds it; orTimeout fails this same
        // future after readTimeout ms, and any outcome removes the entry.
        future.orTimeout(properties.readTimeout, TimeUnit.MILLISECONDS).whenComplete { _, _ -> answers.remove(id) }
        sendMessage(Message(id, MessageType.COMMAND, command, content))
        return future
    }

    override fun getAuth() = auth

    override fun close() {
        // Set before closing the stream so the catch in run() sees it and exits instead of
        // retrying.
        closed = true
        output?.close()
    }
}
