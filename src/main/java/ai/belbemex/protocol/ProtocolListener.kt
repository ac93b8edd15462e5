/*
 * Binds annotated methods of a service object to a ProtocolConnection. connect() finds methods
 * marked CommandHandler or EventHandler, and registerMethod() registers the content class of their
 * parameter, the answer class of a command's return value, and a handler that calls the method by
 * reflection. For commands the handler replies with an ANSWER under the same message id, holding
 * either the result or a FAILED MessageError.
 */
package ai.belbemex.protocol

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import org.slf4j.LoggerFactory

class ProtocolListener(private val connection: ProtocolConnection) {
    private val logger = LoggerFactory.getLogger(ProtocolListener::class.java)

    fun <T : Any> connect(service: T, clazz: Class<T>) {
        logger.info("Processing listener [${clazz.name}]")
        // clazz.methods returns only public methods, inherited ones included.
        val commandMethods = clazz.methods.filter { it.isAnnotationPresent(CommandHandler::class.java) }
        val eventMethods = clazz.methods.filter { it.isAnnotationPresent(EventHandler::class.java) }
        commandMethods.forEach {
            val annotation = it.getAnnotation(CommandHandler::class.java)
            registerMethod(service, it, annotation.type, MessageType.COMMAND)
            logger.info("Command handler registered [$it]")
        }
        eventMethods.forEach {
            val annotation = it.getAnnotation(EventHandler::class.java)
            registerMethod(service, it, annotation.type, MessageType.EVENT)
            logger.info("Event handler registered [$it]")
        }
    }

    private fun registerMethod(bean: Any?, method: Method, commandType: String, messageType: MessageType) {
        val tagIndex: Int? = tagIndex(method)
        val commandIndex: Int? = commandIndex(method)
        if (commandIndex != null) {
            // Incoming content of this message type and command is converted to this parameter's
            // class before the method is called.
            val contentClass = method.parameterTypes[commandIndex]
            connection.registerContentType(messageType, commandType, contentClass)
        }
        // Kotlin functions returning Unit compile to a void return, so they register no answer
        // class.
        if (messageType == MessageType.COMMAND && method.returnType != Void.TYPE) {
            connection.registerContentType(MessageType.ANSWER, commandType, method.returnType)
        }
        // A command and an event with the same type string replace each other's handler here.
        connection.registerCommandHandler(commandType) { message ->
            val args = Array<Any?>(method.parameterCount) { null }
            if (tagIndex != null)
                // Passes null unless the message has exactly one tag.
                args[tagIndex] = message.tags?.singleOrNull()
            if (commandIndex != null)
                args[commandIndex] = message.content
            val (result, error) = try {
                // Only InvocationTargetException is caught, so argument or access errors from
                // invoke propagate out of the handler.
                Pair(method.invoke(bean, *args), null)
            } catch (ex: InvocationTargetException) {
                val inner = ex.targetException
                when (inner) {
                    is ProtocolAnswerException -> Pair(null, inner)
                    else -> {
                        logger.error("Error in command handler", inner)
                        // Unexpected errors are logged and answered with code -1 and an empty
                        // group, so their details are not sent to the peer.
                        Pair(null, ProtocolAnswerException(-1, "", "Unexpected error"))
                    }
                }
            }
            // Only commands are answered; events get no reply
            if (messageType == MessageType.COMMAND) {
                if (error != null) {
                    connection.sendMessage(Message(
                            message.id,
                            MessageType.ANSWER,
                            message.command,
                            MessageError(
                                    error.group,
                                    error.code,
                                    error.message ?: ""
                            ),
                            status = MessageStatus.FAILED
                    ))
                } else {
                    // A Unit result is sent as null content.
                    connection.sendMessage(Message(
                            message.id,
                            MessageType.ANSWER,
                            message.command,
                            if (result == Unit) null else result
                    ))
                }
            }
        }
    }
}

/**
 * type names the command or event the method handles.
 */
annotation class CommandHandler(val type: String)
annotation class EventHandler(val type: String)

/**
 * Marks the Long parameter that takes the message's tag; the first other parameter takes its content.
 */
annotation class Tag

/**
 * Index of the first Tag-annotated parameter, or null when there is none.
 */
private fun tagIndex(method: Method): Int? =
        method.parameters.indexOfFirst { it.isAnnotationPresent(Tag::class.java) }.takeIf { it >= 0 }

/**
 * Index of the first parameter without Tag, or null when there are no parameters or all of them
 * are tagged.
 */
private fun commandIndex(method: Method): Int? =
        method.parameters.indexOfFirst { !it.isAnnotationPresent(Tag::class.java) }.takeIf { it >= 0 }
