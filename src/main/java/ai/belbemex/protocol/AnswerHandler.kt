/*
 * Pairs a pending command's name with the future that its answer completes.
 */
package ai.belbemex.protocol

import java.util.concurrent.CompletableFuture

internal data class AnswerHandler(val command: String, val handler: CompletableFuture<Message>)
