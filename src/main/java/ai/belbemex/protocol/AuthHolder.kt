/*
 * Supplies a Long auth value; ProtocolConnection returns zero until it is authorized.
 */
package ai.belbemex.protocol

interface AuthHolder {
    fun getAuth(): Long
}
