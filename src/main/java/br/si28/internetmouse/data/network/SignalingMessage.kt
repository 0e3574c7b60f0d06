/*
 * Holds one relay signaling envelope's type and its JSON payload.
 */
package br.si28.internetmouse.data.network

import org.json.JSONObject

data class SignalingMessage(
    val type: String,
    val payload: JSONObject,
)
