package ai.belbemex.protocol

import java.util.UUID

/**
 * Fixed UUID shared across the protocol as its signature value.
 */
val PROTOCOL_SIGNATURE: UUID = UUID.fromString("fea6b958-dafb-4f5c-b620-fe0aafbd47e2")
