/*
 * Drives ProtocolConnection against StubServer end to end: a rejected password, then a handshake,
 * server-sent event and commands dispatched to Shop's handlers, and finally a client command
 * answered by hand. Messages are compared as raw JSON text.
 */
package ai.belbemex.protocol

import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * A fixed ID that answers must echo, so expected JSON can be written as literal text.
 */
private const val ID = "0c9d2c4e-8f1a-4f0e-9d55-2b7a3c1e6f10"

class ProtocolTest {
    data class Order(val count: Long)
    data class Receipt(val total: Long, val isPaid: Boolean)

    class Shop {
        val delivered = LinkedBlockingQueue<Order>()

        /**
         * The price comes from the message's tags: tags [5] with count 3 gives a total of 15.
         */
        @CommandHandler("buy")
        fun buy(@Tag price: Long?, order: Order) = Receipt(price!! * order.count, true)

        @CommandHandler("refuse")
        fun refuse(): Receipt = throw ProtocolAnswerException(7, "shop", "Sold out")

        /**
         * The handler queues each order so the test can wait for delivery with a timeout.
         */
        @EventHandler("delivered")
        fun deliver(order: Order) = delivered.put(order)
    }

    @Test
    fun connectionAuthorizesServesAndSendsCommands() {
        // The stub returns 42 on successful auth, and getAuth is checked for it below.
        val server = StubServer("secret", 42)
        val properties = ProtocolProperties()
        properties.password = "wrong"
        ProtocolConnection("localhost", server.port, properties).use {
            // server.accept() runs on the same thread after start() returns, so the handshake
            // cannot finish inside start, and any failure arrives through the future.
            val started = it.start().also { server.accept() }
            val error = assertThrows(ExecutionException::class.java) { started.get() }
            assertEquals("Wrong password", error.cause!!.message)
        }
        properties.password = "secret"
        ProtocolConnection("localhost", server.port, properties).use {
            val shop = Shop()
            ProtocolListener(it).connect(shop, Shop::class.java)
            it.start().also { server.accept() }.get(5, SECONDS)
            assertEquals(42L, it.getAuth())

            server.send("""{"id":"$ID","command":"delivered","flags":11,"content":{"count":3}}""")
            assertEquals(Order(3), shop.delivered.poll(5, SECONDS))
            server.send("""{"id":"$ID","command":"buy","flags":9,"content":{"count":3},"tags":[5]}""")
            // The event got no answer.
            assertEquals("""{"id":"$ID","command":"buy","flags":10,"content":{"total":15,"isPaid":true},"tags":null}""",
                    server.receive().toString())
            server.send("""{"id":"$ID","command":"refuse","flags":9}""")
            assertEquals("""{"group":"shop","code":7,"message":"Sold out"}""", server.receive()["content"].toString())

            val bought = it.sendCommand("buy", Order(3))
            val command = server.receive()
            val total = command["content"]["count"].asLong() * 5
            // command["id"] prints with its quotes, so it drops in as a JSON string.
            server.send("""{"id":${command["id"]},"command":"buy","flags":10,"content":{"total":$total,"isPaid":true}}""")
            assertEquals(Receipt(15, true), bought.get(5, SECONDS).content)
        }
    }
}
