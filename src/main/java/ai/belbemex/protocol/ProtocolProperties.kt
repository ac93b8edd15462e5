/*
 * Connection settings in milliseconds; a null password skips authorization entirely.
 */
package ai.belbemex.protocol

class ProtocolProperties {

    var initialConnectTimeout: Long = 1000
    var maxConnectTimeout: Long = 64000

    var readTimeout: Long = 30000
    
    var password: String? = null
}
