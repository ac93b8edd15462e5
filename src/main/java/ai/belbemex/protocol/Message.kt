package ai.belbemex.protocol

import java.util.UUID

/**
 * The ordinals of MessageType and MessageStatus are their numbers on the wire.
 */
enum class MessageType { UNKNOWN, COMMAND, ANSWER, EVENT }

enum class MessageStatus { UNKNOWN, SUCCESS, FAILED, ERROR }

/**
 * Without a status, a message counts as SUCCESS.
 */
data class Message(val id: UUID, val type: MessageType, val command: String, val content: Any? = null,
        val status: MessageStatus = MessageStatus.SUCCESS, val tags: List<Long>? = null)

data class MessageError(val group: String, val code: Int, val message: String)

/**
 * Takes code before group, the reverse of MessageError's field order.
 */
class ProtocolAnswerException(val code: Int, val group: String, message: String) : RuntimeException(message)
