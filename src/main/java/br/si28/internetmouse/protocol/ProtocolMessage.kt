/*
 * Base of every message: type, sequence number and timestamp, the three fields encoded first in
 * each array.
 */
package br.si28.internetmouse.protocol

sealed class ProtocolMessage(
    open val type: MessageType,
    open val sequenceNumber: Long,
    open val timestampMs: Long
)
